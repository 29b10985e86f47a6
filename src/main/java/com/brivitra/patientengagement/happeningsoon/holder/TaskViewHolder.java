/*
 * Shows a task's comments in a single label. The holder gets its data through the
 * EventDetailsListener callback, not through a bind method.
 */
package com.brivitra.patientengagement.happeningsoon.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.listener.EventDetailsListener;
import com.brivitra.patientengagement.happeningsoon.model.Task;

public class TaskViewHolder extends RecyclerView.ViewHolder implements EventDetailsListener{

    private View itemView;
    private TextView labelView;


    public TaskViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        findViews();
    }

    private void findViews() {
        labelView = itemView.findViewById(R.id.event_details_task_label);
    }

    @Override
    public void onEventDetailsSelected(Task task, EncounterContext encounterContext) {
        // Only the task's comments reach the view; a null comment leaves the label empty.
        labelView.setText(task.getComments());
    }


}
