/*
 * Binds one timeline row, sized and colored per call: an event icon, a title and subtitle, an
 * optional section header and divider, and a connector line. The static getScaledRowHeight
 * supplies a base size of 120 that grows with the system font scale; bind converts it and sets it
 * as the row's width, while the height comes from the caller. Rows for past events get a faint
 * gray background, a solid faded connector and gray text, and other rows get transparent, dashed
 * and black styling.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonItem;

/**
 * Component for displaying the event information in the event timeline.
 */
public class TimelineViewHolder extends RecyclerView.ViewHolder {
    private ImageView icon;
    private TextView nameLabel;
    private TextView timeLabel;
    private TextView sectionHeaderLabel;
    private ImageView dottedLine;
    private View timelineSeparator;

    private View rootView;

    public TimelineViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        findViews();
    }

    /**
     * Only enlarges, never shrinks: fontScale 1.3 gives 156, while 0.85 or an unreadable
     * configuration keeps 120.
     */
    public static float getScaledRowHeight(Context context) {
        float rowHeight = 120.0f;
        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null) {
            float scalar = context.getResources().getConfiguration().fontScale;
            if (scalar > 1.0f) {
                rowHeight = scalar * rowHeight;
            }
        }

        return rowHeight;
    }

    private void findViews() {
        icon = rootView.findViewById(R.id.event_icon);
        nameLabel = rootView.findViewById(R.id.name_label);
        timeLabel = rootView.findViewById(R.id.time_label);
        sectionHeaderLabel = rootView.findViewById(R.id.section_header_label);
        dottedLine = rootView.findViewById(R.id.dotted_line);
        timelineSeparator = rootView.findViewById(R.id.timeline_separator);
    }

    /**
     * theme and the three Boolean flags must be non-null, since theme is dereferenced and the
     * flags are unboxed without checks. Every view property set in one branch below is also set in
     * the other, so a recycled holder carries no styling over from its previous item.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public void bind(HappeningSoonItem item, Boolean showPastAppearance, IPETheme theme, Boolean yearHeader, Boolean divider, String headerText, int rowHeight) {
        Context context = rootView.getContext();
        float rowHeightDP = UiUtil.convertPXtoDP(context, getScaledRowHeight(context));
        // The scaled base size becomes the width and the caller's rowHeight the height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)rowHeightDP, rowHeight);
        rootView.setLayoutParams(params);

        if (divider) {
            timelineSeparator.setVisibility(View.VISIBLE);
            timelineSeparator.setBackgroundColor(theme.getSecondaryHeaderTextColor());
            // Background alpha 51 of 255 draws the separator at about 20% opacity.
            timelineSeparator.getBackground().setAlpha(51);
        } else {
            timelineSeparator.setVisibility(View.GONE);
        }

        sectionHeaderLabel.setText(headerText);
        sectionHeaderLabel.setTextColor(theme.getSecondaryHeaderTextColor());
        if (yearHeader) {
            sectionHeaderLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the header's space, so the row's layout is the same
            // whether or not the header shows.
            sectionHeaderLabel.setVisibility(View.INVISIBLE);
        }

        icon.setImageDrawable(item.getIcon(context));
        nameLabel.setText(item.getTitle(context));
        timeLabel.setText(item.getSubtitle(context));
        dottedLine.setColorFilter(theme.getTintColor());

        if (showPastAppearance) {
            int grayColor = rootView.getResources().getColor(R.color.wp_Grey69);
            rootView.setBackgroundColor(grayColor);
            // Alpha 25 of 255 makes the gray background roughly 10% opaque.
            rootView.getBackground().setAlpha(25);
            // The dashed drawable is removed and the view's background is tinted instead, which
            // turns the connector into a solid line at half opacity.
            dottedLine.setImageDrawable(null);
            dottedLine.setBackgroundColor(theme.getTintColor());
            dottedLine.setAlpha(0.5f);
            nameLabel.setTextColor(grayColor);
            timeLabel.setTextColor(grayColor);
        } else {
            int transparent = rootView.getResources().getColor(R.color.wp_Transparent);
            rootView.setBackgroundColor(transparent);
            dottedLine.setImageDrawable(rootView.getResources().getDrawable(R.drawable.dashed_line));
            dottedLine.setBackgroundColor(transparent);
            dottedLine.setAlpha(1.0f);
            nameLabel.setTextColor(rootView.getResources().getColor(R.color.wp_Black));
            timeLabel.setTextColor(rootView.getResources().getColor(R.color.wp_Black));
        }
    }
}
