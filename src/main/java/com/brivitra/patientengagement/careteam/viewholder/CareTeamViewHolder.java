package com.brivitra.patientengagement.careteam.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Base class for item holders of the CareTeamAdapter.
 */

public abstract class CareTeamViewHolder extends RecyclerView.ViewHolder {
    /**
     * Package-private, so only holders in this package can extend it.
     */
    CareTeamViewHolder(final View itemView) {
        super(itemView);
    }

    /**
     * Sets data into the view to display on the screen.
     * @param providerItem Object to display on screen.
     * @param patientContext Current patient context.
     */
    public abstract void bind(@NonNull Object providerItem, @NonNull final PatientContext patientContext);
}
