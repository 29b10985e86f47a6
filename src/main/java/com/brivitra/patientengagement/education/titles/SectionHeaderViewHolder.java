/*
 * Wraps a header TextView that takes the theme's header text color once, and whose text is set
 * from a string resource id on each bind.
 */
package com.brivitra.patientengagement.education.titles;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;

class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    SectionHeaderViewHolder(TextView textView, IPETheme theme) {
        super(textView);
        titleView = textView;
        // The theme is dereferenced here, so header holders need a non-null theme.
        titleView.setTextColor(theme.getPrimaryHeaderTextColor());
    }

    void setTitle(int titleId) {
        titleView.setText(titleId);
    }
}
