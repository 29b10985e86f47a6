/*
 * Binds a TaskProgressItem to a header row that shows one of three states. With tasks outstanding
 * it shows a percentage arc, with every task completed it shows a thumbs-up message, and with a
 * total of zero or less it shows a "no tasks" message. Colors come from the theme's current time
 * of day; the constructor sets those of fixed parts once, and bind reapplies the text and icon
 * colors each time.
 */
package com.brivitra.patientengagement.todo.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.CompanionTheme;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.shared.ArcProgress;

public class WorkProgressViewHolder extends BucketViewHolder<TaskProgressItem> {
    private LinearLayout thumbContainer;
    private TextView headerText;
    private TextView detailsText;
    private TextView noTasksText;
    private ImageView thumbsUpIcon;
    private LinearLayout progressContainer;
    private ArcProgress progressArc;

    /**
     * Views are looked up once here and reused across every bind of this holder.
     */
    public WorkProgressViewHolder(View itemView) {
        super(itemView);

        thumbContainer = (LinearLayout) itemView.findViewById(R.id.thumbContainer);
        headerText = (TextView) itemView.findViewById(R.id.wp_header_text);
        detailsText = (TextView) itemView.findViewById(R.id.wp_details_text);
        noTasksText = (TextView) itemView.findViewById(R.id.wp_no_tasks_text);
        thumbsUpIcon = (ImageView) itemView.findViewById(R.id.wp_thumbs_up);
        progressContainer = (LinearLayout) itemView.findViewById(R.id.progressContainer);

        TextView progressTitle = (TextView) itemView.findViewById(R.id.progressTitle);
        progressTitle.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));

        progressArc = (ArcProgress) itemView.findViewById(R.id.progressArc);
        progressArc.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
        progressArc.setFinishedStrokeColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
        progressArc.setUnfinishedStrokeColor(CompanionTheme.getHeaderBackgroundColor(CompanionTheme.getCurrentTimeOfDay()));
        progressArc.setBottomText(itemView.getContext().getString(R.string.wp_todo_complete));
    }

    @Override
    public void bind(TaskProgressItem taskProgress, BindOptions taskList) {
        int totalCount = taskProgress.getTotalCount();
        int completedCount = taskProgress.getCompletedCount();
        int remainingCount = taskProgress.getRemainingCount();

        // A zero or negative total falls to the "no tasks" branch, which also keeps the division
        // below from dividing by zero.
        if (totalCount > 0) {
            // Show the summary description and hide that "no tasks" message
            noTasksText.setVisibility(View.GONE);

            // Show the progress arc if there are tasks remaining, else the thumbs up
            if (completedCount != totalCount) {
                progressContainer.setVisibility(View.VISIBLE);

                // The fraction is scaled to a whole percent, for example 1 of 3 completed gives
                // 0.333 × 100 = 33.3, which rounds to 33.
                float progressPercent = Math.round(((float) completedCount / (float) totalCount) * 100);
                progressArc.setProgress(progressPercent);

                thumbContainer.setVisibility(View.GONE);

                // The accessibility text uses the same rounded percent as the arc, so 1 of 3 is
                // read as 33.
                String content = itemView.getContext().getString(R.string.wp_todo_progressArc_accessibilityText, String.valueOf((int) progressPercent));
                progressArc.setContentDescription(content);

            } else {
                progressContainer.setVisibility(View.GONE);

                thumbContainer.setVisibility(View.VISIBLE);
                thumbsUpIcon.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.VISIBLE);
                detailsText.setVisibility(View.VISIBLE);

                // All completed with nothing remaining shows "nice work"; completed equal to the
                // total but a non-zero remaining count shows the "thanks" and "no more tasks"
                // texts.
                if (remainingCount == 0) {
                    headerText.setText(R.string.wp_todo_nice_work);
                    detailsText.setText(R.string.wp_todo_tasks_completed);
                } else {
                    headerText.setText(R.string.wp_todo_thanks);
                    detailsText.setText(R.string.wp_todo_no_more_tasks);
                }
            }
        } else {
            // No tasks, so hide the progress arc and the thumbs.
            // Show the "no tasks" message.
            progressContainer.setVisibility(View.GONE);
            // The thumb container is hidden as a whole, so its header and details texts are not
            // shown in this state.
            thumbContainer.setVisibility(View.GONE);

            noTasksText.setVisibility(View.VISIBLE);
            noTasksText.setText(R.string.wp_todo_no_tasks_today);
        }

        // Text and icon colors are reapplied on every bind, so a reused holder picks up the theme
        // for the time of day when it is bound.
        headerText.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
        detailsText.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
        noTasksText.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
        UiUtil.colorifyDrawable(thumbsUpIcon.getDrawable(), CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
    }
}
