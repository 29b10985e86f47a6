/*
 * Holds the views for one completed-title row. The constructor tints the checkmark icon with the
 * theme color and looks up both labels once. Each later bind call fills those labels from an
 * EducationTitle and routes row clicks to the adapter's listener.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.d.EducationTitle;

class CompletedTitleViewHolder extends RecyclerView.ViewHolder {

    private TextView titleLabel;
    private TextView completedDateLabel;

    CompletedTitleViewHolder(View itemView, IPETheme theme) {
        super(itemView);
        ImageView iconView = itemView.findViewById(R.id.checkmark);
        // The theme is dereferenced here, so this holder can only be built with a non-null theme.
        // The tint does not depend on the title, so it is set once per holder rather than on every
        // bind.
        iconView.setColorFilter(theme.getPositiveButtonColor());
        titleLabel = itemView.findViewById(R.id.title_label);
        completedDateLabel = itemView.findViewById(R.id.completed_date_label);
    }

    void bind(final EducationTitle title, final EducationTitlesAdapter.OnTitleClickListener listener) {
        Context context = itemView.getContext();
        if (titleLabel != null) {
            titleLabel.setText(title.getDisplayName());
        }
        if (completedDateLabel != null) {
            // The date shown is the title's assigned-at date in the LONG format. It is inserted
            // into the assigned-date string resource.
            String dateString = DateUtil.dateToString(context, title.getTitleAssignedAt(), DateUtil.DateFormatType.LONG);
            completedDateLabel.setText(context.getString(R.string.wp_education_title_assigned_date_label, dateString));
        }
        // Holders are recycled across rows, so each bind installs a new listener that captures the
        // current title. With a null listener, whatever listener an earlier bind set stays on the
        // view.
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTitleClick(title);
                }
            });
        }
    }
}
