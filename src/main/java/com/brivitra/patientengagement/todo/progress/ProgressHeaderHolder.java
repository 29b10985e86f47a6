/*
 * Binds the header row of the progress list: a segmented range selector and an arc showing the
 * overall completion percentage. The constructor themes both controls with CompanionTheme colours
 * for the current time of day and adds the three range labels in ProgressRange value order. Only
 * OVERALL items change the arc; bind ignores any other category.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.CompanionTheme;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskProgress;
import com.brivitra.patientengagement.todo.progress.ProgressFragment.ProgressRange;
import com.brivitra.patientengagement.todo.shared.ArcProgress;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;

import java.util.ArrayList;

/**
 * Displays the range selector and the arc progress bar for the overall progress
 */
public class ProgressHeaderHolder extends BaseProgressViewHolder<TaskProgress> {

    /**
     * summary holds the last OVERALL item shown on the arc.
     */
    private ArcProgress arc;
    private SegmentedControl rangeControl;
    private TaskProgress summary;

    public ProgressHeaderHolder(View itemView, Context context, ViewGroup parent) {
        super(itemView);
        this.rangeControl = itemView.findViewById(R.id.wp_header_segmented_control_id);
        setupRangeControl(context);
        this.arc = itemView.findViewById(R.id.wp_todo_progress_header_arc);
        arc.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay())); // custom color for value text on progress bar
        arc.setFinishedStrokeColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay())); // custom color for finished progress
        arc.setUnfinishedStrokeColor(CompanionTheme.getHeaderBackgroundColor(CompanionTheme.getCurrentTimeOfDay())); // custom color for unfinished progress
        arc.setBottomText(itemView.getContext().getString(R.string.wp_todo_complete));  // custom text in center bottom of progress view
    }

    private void setupRangeControl(Context context) {
        rangeControl.setTintColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
        rangeControl.setOffColor(CompanionTheme.getBackgroundColor(CompanionTheme.getCurrentTimeOfDay()));
        ArrayList<String> segments = new ArrayList<>();
        segments.add(context.getString(R.string.wp_todo_progress_range_last_week));
        segments.add(context.getString(R.string.wp_todo_progress_range_last_month));
        // Labels are added in value order 0, 1, 2, so a selected segment index maps back through
        // ProgressRange.fromInt and selectRange can use getValue directly.
        segments.add(context.getString(R.string.wp_todo_progress_range_last_three_months));
        rangeControl.setSegments(segments);
    }

    private void bindSummary(TaskProgress tile) {
        if (tile.getContentType() == Task.TaskCategory.OVERALL) {
            summary = tile;
            // Example: a fraction of 0.756 becomes 75.6 and rounds to 76, which sets the arc and
            // is inserted into the accessibility text.
            int percentage = Math.round(summary.getProgressFraction() * 100);
            arc.setProgress(percentage);
            String accessibilityText = itemView.getContext().getString(R.string.wp_todo_progressArc_accessibilityText,
                    String.valueOf(percentage));
            arc.setContentDescription(accessibilityText); // custom content description (for accessibility)
        } else { // set empty summary
            // Any other category leaves the arc showing the fraction of a new empty OVERALL
            // summary.
            summary = new TaskProgress(Task.TaskCategory.OVERALL);
            arc.setProgress(summary.getProgressFraction());
        }
    }

    public void selectRange(ProgressRange range) {
        // The segment index is the range value, so LAST_THREE_MONTHS selects segment 2 and UNKNOWN
        // passes -1.
        rangeControl.setSelection(range.getValue());
    }

    @Override
    public void bind(TaskProgress item) {
        if (item.getContentType() == Task.TaskCategory.OVERALL) {
            summary = null;
            summary = item;
            bindSummary(summary);
        }
    }

    /**
     * The listener receives the selected segment index, which ProgressFragment turns into a range.
     */
    public void setRangeListener(SegmentedControl.SegmentedControlListener listener) {
        rangeControl.setHandler(listener);
    }

    public void setRangeEnabled(boolean enabled) {
        if (enabled) {
            rangeControl.enable();
        } else {
            rangeControl.disable();
        }
    }
}
