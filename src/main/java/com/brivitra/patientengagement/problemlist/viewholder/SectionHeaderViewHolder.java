/*
 * Shows a section header title in a TextView, coloured with the theme's primary header text colour
 * when a theme is supplied. The root view and context are kept so that applyTopPadding can later
 * enlarge the header's top padding. The adapter uses this to separate the second header from the
 * principal problem card above it.
 */
package com.brivitra.patientengagement.problemlist.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.problemlist.R;

/**
 * Used for displaying section headers as TextViews.
 **/
public class SectionHeaderViewHolder extends BaseProblemViewHolder {

    private final TextView titleView;
    private final IPETheme theme;
    private final Context context;
    private final View headerView;

    public SectionHeaderViewHolder(View itemView, IPETheme theme, Context context) {
        super(itemView);
        headerView = itemView;
        titleView = itemView.findViewById(R.id.wp_problemlist_sectionheader_textview);
        this.theme = theme;
        this.context = context;
    }

    @Override
    public void bindEducationSource(IInlineEducationSource problem, IComponentHost host, EncounterContext encounterContext, Fragment fragment){
        //do nothing; there is no education source on headers
    }

    @Override
    public void bindText(String textToDisplay) {
        titleView.setText(textToDisplay);
        if (theme != null) {
           titleView.setTextColor(theme.getPrimaryHeaderTextColor());
        }
    }

    /**
     * Replaces only the top padding with the double general padding dimension in pixels, keeping
     * left, right and bottom as they are; with a null view, context or resources it does nothing.
     */
    public void applyTopPadding(){
        if(headerView != null && context != null && context.getResources() != null){
            int topPadding = context.getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);

            headerView.setPadding(
                    headerView.getPaddingLeft(),
                    topPadding,
                    headerView.getPaddingRight(),
                    headerView.getPaddingBottom());
        }


    }
}
