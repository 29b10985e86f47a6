/*
 * Renders one change record as a list row. bind clears the container, adds one task summary view
 * covering all of the record's task-added entries, then adds one message view for each schedule
 * entry. It then tints the unread marker from the organization theme and shows the marker only
 * while the record is unviewed. The adapter calls setClickListener after bind, so taps land on the
 * container that holds the generated views.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ChangeRecord;
import com.brivitra.patientengagement.todo.models.ScheduleEntry;
import com.brivitra.patientengagement.todo.models.TasksAddedChange;

import java.util.List;

public class ChangeItemViewHolder extends BaseViewHolder<ChangeRecord> {
    private LinearLayout changeContainer;
    private View unreadView;
    private PatientContext patientContext;

    /**
     * Creates a new view holder with the given view.
     *
     * @param itemView The view associated with this view holder.
     */
    public ChangeItemViewHolder(View itemView, PatientContext context) {
        super(itemView);
        changeContainer = itemView.findViewById(R.id.wp_todo_change_container);
        unreadView = itemView.findViewById(R.id.wp_unread_view);
        patientContext = context;
    }

    @Override
    public void setClickListener(View.OnClickListener listener) {
        changeContainer.setOnClickListener(listener);
    }

    @Override
    public void bind(ChangeRecord record) {
        // Holders are recycled, so the container is emptied first; otherwise views from the
        // previously bound record would pile up under the new ones.
        changeContainer.removeAllViews();
        List<TasksAddedChange> taskChange = record.getChangesOfType(TasksAddedChange.class);
        List<ScheduleEntry> messageChanges = record.getChangesOfType(ScheduleEntry.class);
        //Add the task info
        if (taskChange.size() > 0) {
            // All task-added entries share one item. For example, three task-added entries and two
            // schedule entries give three child views: one task view, then two message views.
            TasksAddedChangeItem taskItem = new TasksAddedChangeItem(changeContainer.getContext());
            taskItem.bind(taskChange);
            changeContainer.addView(taskItem.getView());
        }

        //add the message info
        for (ScheduleEntry scheduleEntry : messageChanges) {
            MessageSentChangeItem messageItem = new MessageSentChangeItem(changeContainer.getContext());
            messageItem.bind(scheduleEntry);
            changeContainer.addView(messageItem.getView());
        }

        // A missing organization or theme leaves the marker's current background. The visibility
        // is still set afterwards.
        if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            unreadView.setBackgroundColor(patientContext.getOrganization().getTheme().getTintColor());
        }

        //set the unread indicator
        unreadView.setVisibility(record.isViewedByUser() ? View.INVISIBLE : View.VISIBLE);
    }
}
