/*
 * Holds the views for one in-progress title row. bind shows the title's display name and its
 * assigned date, and forwards row clicks to the adapter's listener.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.d.EducationTitle;

class IncompleteTitleViewHolder extends RecyclerView.ViewHolder {

    private TextView titleLabel;
    private TextView assignedDateLabel;

    IncompleteTitleViewHolder(View itemView) {
        super(itemView);
        titleLabel = itemView.findViewById(R.id.title_label);
        // The labels are looked up once per holder. bind null-checks them, so a layout without one
        // of these ids still binds.
        assignedDateLabel = itemView.findViewById(R.id.assigned_date_label);
    }

    void bind(final EducationTitle title, final EducationTitlesAdapter.OnTitleClickListener listener) {
        Context context = itemView.getContext();
        if (titleLabel != null) {
            titleLabel.setText(title.getDisplayName());
        }
        if (assignedDateLabel != null) {
            // The date is shown in the LONG format inside the assigned-date string resource.
            String dateString = DateUtil.dateToString(context, title.getTitleAssignedAt(), DateUtil.DateFormatType.LONG);
            assignedDateLabel.setText(context.getString(R.string.wp_education_title_assigned_date_label, dateString));
        }
        if (listener != null) {
            // Holders are recycled, so each bind replaces the click listener with one that
            // captures the current title.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTitleClick(title);
                }
            });
        }
    }
}
