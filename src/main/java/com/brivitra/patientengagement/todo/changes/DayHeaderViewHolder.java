/*
 * Binds a day label string to a header row and recolors it with the theme's secondary header text
 * color when the patient context supplies an organization theme.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;

public class DayHeaderViewHolder extends BaseViewHolder<String> {

    private TextView headerText;
    private PatientContext patientContext;

    /**
     * Creates a new view holder with the given view.
     *
     * @param itemView The view associated with this view holder.
     */
    public DayHeaderViewHolder(View itemView, PatientContext context) {
        super(itemView);
        patientContext = context;
        headerText = itemView.findViewById(R.id.wp_header_text);
    }

    @Override
    public void bind(String headerTitle) {

        headerText.setText(headerTitle);

        // If any link in the context, organization or theme chain is missing, the text keeps its
        // current color instead of throwing.
        if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            headerText.setTextColor(patientContext.getOrganization().getTheme().getSecondaryHeaderTextColor());
        }
    }
}
