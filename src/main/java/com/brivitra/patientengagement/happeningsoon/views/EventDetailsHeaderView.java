/*
 * Shows an event's title, day and optional time at the top of the event details page, inflating
 * its own layout when constructed. Callers either use bind, which looks up the current
 * organization's theme from the shared ContextProvider, or pass a theme directly to bindWithTheme.
 * Both paths end in bindWithTheme, which fills the labels and applies theme colors only when a
 * theme is present.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonItem;

/**
 * Component for displaying the event information in the header on the full event details page.
 */
public class EventDetailsHeaderView extends ConstraintLayout {

    private TextView titleLabel;
    private TextView dayLabel;
    private TextView timeLabel;

    public EventDetailsHeaderView(Context context) {
        super(context);
        // Inflation must come before the lookups below; otherwise findViewById finds no child
        // views and the label fields stay null.
        inflateLayout();
        getViews();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.event_details_header, this);
    }

    private void getViews() {
        titleLabel = findViewById(R.id.event_details_title_label);
        dayLabel = findViewById(R.id.event_details_day_label);
        timeLabel = findViewById(R.id.event_details_time_label);
    }

    public void bind(HappeningSoonItem item) {
        OrganizationContext organizationContext = ContextProvider.get().getContext();
        // Any link in the context, organization and theme chain may be absent, and a missing link
        // leaves theme null, so the item is shown with the layout's default colors.
        IPETheme theme = null;
        if (organizationContext != null) {
            IPEOrganization organization = organizationContext.getOrganization();
            if (organization != null) {
                theme = organization.getTheme();
            }
        }
        bindWithTheme(item, theme);
    }

    public void bindWithTheme(HappeningSoonItem item, IPETheme theme) {
        if (theme != null) {
            this.setBackgroundColor(theme.getBackgroundColor());
            titleLabel.setTextColor(theme.getPrimaryHeaderTextColor());
        }

        Context context = getContext();
        titleLabel.setText(item.getTitle(context));
        dayLabel.setText(item.getFooter(context));
        if (theme != null) {
            dayLabel.setTextColor(theme.getSubtitleColor());
            timeLabel.setTextColor(theme.getSubtitleColor());
        }

        // Blank detail text hides the time label entirely rather than leaving an empty row.
        String detail = item.getDetail(context);
        if (!StringUtils.isNullOrWhiteSpace(detail)) {
            timeLabel.setVisibility(View.VISIBLE);
            timeLabel.setText(detail);
        } else {
            timeLabel.setVisibility(View.GONE);
        }

        // The time is also hidden when it repeats the day text, e.g. footer "Today" and detail
        // "Today" appear only once.
        if (StringUtils.isEqual(dayLabel.getText().toString(), timeLabel.getText().toString())) {
            timeLabel.setVisibility(View.GONE);
        }
    }

}
