/*
 * Binds the header text for a medication section, taken either from a linked medication group's
 * order link type or from a title the caller supplies. When a theme is given, both paths apply its
 * background color and secondary header text color.
 */
package com.brivitra.patientengagement.happeningsoon.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;

/**
 * ViewHolder for a medication section header. Can also bind to a provided title.
 */

public class MedicationHeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView headerText;
    private View itemView;

    public MedicationHeaderViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        findViews();
    }

    private void findViews() {
        headerText = itemView.findViewById(R.id.event_details_med_admin_section_header_text);
    }

    public void bindHeader(EventDetails.LinkedMedication linkedMed, IPETheme theme) {
       // A missing group, a null medication list or an empty list hides the header and returns
       // early. Theme colors are left untouched in that case.
       if (linkedMed == null || linkedMed.getMedications() == null || linkedMed.getMedications().size() <= 0) {
            headerText.setVisibility(View.GONE);
            return;
       }

       // The visible text is the order link type's name, resolved against the item's context.
       headerText.setText(linkedMed.getOrderLinkType().getName(itemView.getContext()));
       headerText.setVisibility(View.VISIBLE);
        if (theme != null) {
            headerText.setBackgroundColor(theme.getBackgroundColor());
            headerText.setTextColor(theme.getSecondaryHeaderTextColor());
        }
    }

    /**
     * Upper-cases the given title, so "Morning doses" shows as "MORNING DOSES". Unlike bindHeader,
     * this path sets no visibility, so the header keeps whatever visibility it already had.
     */
    public void bindTitle(String title, IPETheme theme) {
        headerText.setText(title.toUpperCase());
        if (theme != null) {
            headerText.setBackgroundColor(theme.getBackgroundColor());
            headerText.setTextColor(theme.getSecondaryHeaderTextColor());
        }
    }

}
