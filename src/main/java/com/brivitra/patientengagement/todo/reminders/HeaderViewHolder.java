/*
 * Holds the header row of the reminder schedule list. The constructor finds its single text view.
 * When the session context, its organization and that organization's theme are all present, it
 * colors the view's background and text from the theme; otherwise the layout's own colors stay.
 * setHeaderText then fills in whatever help text the adapter has chosen.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.todo.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView headerView;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        headerView = itemView.findViewById(R.id.wp_reminder_schedule_info_header);

        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
            headerView.setBackgroundColor(organization.getTheme().getBackgroundColor());
            headerView.setTextColor(organization.getTheme().getSecondaryHeaderTextColor());
        }
    }

    public void setHeaderText(String txt) {
        headerView.setText(txt);
    }
}
