/*
 * Binds a section header row of the care team list. The String item becomes both the text and the
 * content description, and the theme's primary header text color is applied when an organization
 * and a theme exist.
 */
package com.brivitra.patientengagement.careteam.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * A {@link CareTeamViewHolder} which provides a view for section headers.
 */

public class SectionHeaderHolder extends CareTeamViewHolder {

    private final TextView headerText;

    public SectionHeaderHolder(final View headerView) {
        super(headerView);
        headerText = (TextView)headerView.findViewById(R.id.wp_careteam_sectionheader_textview);
    }

    @Override
    public void bind(@NonNull Object item, @NonNull final PatientContext patientContext) {
        // Items that are not Strings return before any view is changed.
        String headerText2 = null;
        if (item instanceof String) {
            headerText2 = (String)item;
        }

        if (headerText2 == null) {
            return;
        }

        headerText.setText(headerText2);
        headerText.setContentDescription(headerText2);

        IPEOrganization organization = patientContext.getOrganization();
        IPETheme theme = organization != null ? organization.getTheme() : null;

        // Without a theme the text color is not touched, so the color from the layout or an
        // earlier bind remains.
        if(theme != null) {
            headerText.setTextColor(theme.getPrimaryHeaderTextColor());
        }
    }
}
