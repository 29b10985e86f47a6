package com.brivitra.patientengagement.happeningsoon.contract;

import android.content.Context;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.happeningsoon.model2.HappeningSoonGroup;

import java.util.ArrayList;

/**
 * A section of Happening Soon.
 */
public interface HappeningSoonSection extends Parcelable {

    /**
     * Determines whether the section should show for the given item.
     * @param item the item that will be bound to the section
     * @return whether the section should show
     */
    Boolean shouldShow(HappeningSoonItem item) ;

    /**
     * Gets the collection of items on the section
     * @return The collection of items that need to be rendered
     */
    @Nullable ArrayList<HappeningSoonGroup> getItems();

    /**
     * Initializes the section with the model.
     * @param componentHost the component host that this section lives on
     * @param item the model that will power the section
     */
    void initialize(HappeningSoonItem item, IComponentHost componentHost);

    /**
     * Asks the user to confirm an action.
     * @param onConfirm what to do when the user confirms the action
     * @param onCancel what to do when the user cancels the action
     * @param context the android context
     */
    void confirmAction(Runnable onConfirm, Runnable onCancel, Context context);
}
