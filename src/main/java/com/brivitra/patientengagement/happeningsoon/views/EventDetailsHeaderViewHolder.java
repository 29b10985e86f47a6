/*
 * Hosts an EventDetailsHeaderView as a RecyclerView row. The constructor creates the header view
 * and adds it to a container in the row's layout, and bind resolves the current organization's
 * theme before passing the item on.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonItem;

/**
 * A class that manages a view instance for EventDetailsHeaderView, passing an HappeningSoonItem to
 * the view for binding and display.
 */
public class EventDetailsHeaderViewHolder extends RecyclerView.ViewHolder {

    private View rootView;
    private EventDetailsHeaderView headerView;

    public EventDetailsHeaderViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;

        // The row layout must contain this LinearLayout. The header view is created in code and
        // added once per holder, so recycling reuses the same header.
        LinearLayout flowSheetViewHolder = itemView.findViewById(R.id.event_details_header_view_holder);
        headerView = new EventDetailsHeaderView(itemView.getContext());
        flowSheetViewHolder.addView(headerView);
    }

    public void bind(HappeningSoonItem item) {
        OrganizationContext organizationContext = ContextProvider.get().getContext();
        IPETheme theme = null;
        if (organizationContext != null) {
            IPEOrganization organization = organizationContext.getOrganization();
            if (organization != null) {
                theme = organization.getTheme();
            }
        }
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBackgroundColor());
        }
        // Passing the already resolved theme avoids a second lookup inside the header view; a null
        // theme leaves both the row and header colors untouched.
        headerView.bindWithTheme(item, theme);
    }

}
