package com.brivitra.patientengagement.problemlist.viewholder;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * An abstract class used to specify bind actions to be done for section headers (titles) or problem card cells(rows).
 * **/
public abstract class BaseProblemViewHolder extends RecyclerView.ViewHolder {

    private View rootView;

    /**
     * Package-private, so only view holders in this package can extend it.
     */
    BaseProblemViewHolder(View rootView){
        super(rootView);
        this.rootView = rootView;
    }

    /**
     * The adapter calls this only for problem rows whose item has an education source, and always
     * before bindText.
     */
    public abstract void bindEducationSource(IInlineEducationSource problem, IComponentHost host, EncounterContext encounterContext, Fragment fragment);
    /**
     * Called for every row, whether header text or a problem name.
     */
    public abstract void bindText(String textToDisplay);
}
