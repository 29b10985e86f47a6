/*
 * Shows an event header above a task's frequency line. The constructor builds an
 * EventDetailsHeaderView in code and adds it to a container from the layout. bind then passes the
 * event to that header, applies the theme colors and sets the frequency text.
 */
package com.brivitra.patientengagement.happeningsoon.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.model.HappeningSoonEvent;
import com.brivitra.patientengagement.happeningsoon.model.Task;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderView;

public class TaskFrequencyViewHolder extends RecyclerView.ViewHolder {

    private View itemView;
    private EventDetailsHeaderView headerView;
    private TextView frequencyView;

    public TaskFrequencyViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        LinearLayout headerViewContainer = itemView.findViewById(R.id.event_details_header_view_container);
        // The header is created once per holder, so later binds reuse it rather than stacking more
        // headers into the container.
        headerView = new EventDetailsHeaderView(itemView.getContext());
        headerViewContainer.addView(headerView);
        findViews();
    }

    private void findViews() {
        frequencyView = itemView.findViewById(R.id.event_details_task_frequency);
    }

    public void bind(HappeningSoonEvent event, Task task, IPETheme theme) {
        headerView.bind(event);

        // With a null theme, neither the row nor the frequency line is recolored, and both keep
        // their layout or earlier colors.
        if (theme != null) {
            itemView.setBackgroundColor(theme.getBackgroundColor());
        }

        if (theme != null) {
            frequencyView.setBackgroundColor(theme.getBackgroundColor());
            frequencyView.setTextColor(theme.getSubtitleColor());
        }
        // A null or whitespace frequency yields empty text, so the line is blank but still takes
        // part in the layout.
        frequencyView.setText(task.getFrequencyText(itemView.getContext()));
    }
}
