/*
 * Shows one problem's name in a card. When bound to an education source, it reveals an inline
 * education view and makes a tap anywhere on the card act as a tap on that view. The three child
 * views are looked up once by ID in the inflated card layout.
 */
package com.brivitra.patientengagement.problemlist.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.problemlist.R;

/**
 * Used for displaying a problem within a card.
 **/
public class ProblemCardViewHolder extends BaseProblemViewHolder {

    private final TextView problemText;
    private final InlineEducationView educationView;
    private final ConstraintLayout cellLayout;

    public ProblemCardViewHolder(View rootView) {
        super(rootView);
        problemText = rootView.findViewById(R.id.wp_problemlist_encounterspecific_problemtext);
        educationView = rootView.findViewById(R.id.wp_problemlist_inlineeducation);
        cellLayout = rootView.findViewById(R.id.wp_problemlist_cell);
    }

    @Override
    public void bindEducationSource(IInlineEducationSource problem, IComponentHost host, EncounterContext encounterContext, Fragment fragment){
        educationView.setInlineEducationSource(problem, host, encounterContext, encounterContext, fragment);
        cellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                educationView.onInlineEducationViewClick();
            }
        });
        educationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindText(String textToDisplay) {
        problemText.setText(textToDisplay);
    }
}
