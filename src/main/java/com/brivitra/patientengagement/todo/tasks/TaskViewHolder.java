/*
 * Shows one patient-created task in a list row and turns taps into position callbacks. The
 * constructor finds the row's text fields and wires the edit icon, the delete icon and the whole
 * row to this holder. bind fills the fields from a task, and onClick reports the delete icon as a
 * delete and the edit icon or the row as an item click, using the holder's current adapter
 * position.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

import java.util.Date;

/**
 * View Holder for TaskListAdapter
 */
public class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    interface TaskCellListener {
        void onCellClick(int pos);
        void onCellDelete(int pos);
    }

    private final TextView titleText;
    private final TextView timeText;
    private final TextView repText;
    private final TextView dueDateText;
    private final TextView descriptionText;
    private final TaskCellListener listener;
    /**
     * Id of the row's root view, kept so onClick can recognise taps on the row itself.
     */
    private final int rowId;

    TaskViewHolder(View v, TaskCellListener l){
        super(v);

        listener = l;
        rowId = v.getId();

        titleText = (TextView)v.findViewById(R.id.pctTitle);
        timeText = (TextView)v.findViewById(R.id.pctTime);
        repText = (TextView)v.findViewById(R.id.pctRepetition);
        dueDateText = (TextView)v.findViewById(R.id.pctDate);
        descriptionText = (TextView)v.findViewById(R.id.pctDescription);

        ImageView editButton = (ImageView)v.findViewById(R.id.pctEdit);
        ImageView deleteButton = (ImageView)v.findViewById(R.id.pctDelete);

        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        v.setOnClickListener(this);
    }

    public void bind(PatientCreatedTask task){
        titleText.setText(task.getTitle());
        if(task.getSchedule() != null) {
            Date date = TodoDisplayHelper.dateFromSecondsOfDay(task.getSchedule().getDueTimeInSeconds());
            timeText.setText(DateUtil.dateToString(itemView.getContext(), date, DateUtil.DateFormatType.TIME));
            // One-time tasks show no repetition text.
            String dateString = (task.isOneTime() ? "" : TodoDisplayHelper.getRecurrenceText(itemView.getContext(), task));
            repText.setText(dateString);
        }
        // A null next due date shows the done string instead of a date.
        if(task.getNextDueDate() != null){
            String dateString = DateUtil.dateToString(itemView.getContext(), task.getNextDueDate(), DateUtil.DateFormatType.MEDIUM);
            dueDateText.setText(itemView.getContext().getString(R.string.wp_todo_patientcreatedtask_nextduedate, dateString));
        }else{
            dueDateText.setText(R.string.wp_todo_patientcreatedtask_done);
        }
        descriptionText.setText(task.getDescription());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pctDelete) {
            if(listener != null) {
                // getAdapterPosition gives the row's position at tap time, not at bind time, so it
                // stays right after earlier rows are removed; the adapter's getTask returns null
                // for -1.
                listener.onCellDelete(getAdapterPosition());
            }
        }else if(view.getId() == R.id.pctEdit || view.getId() == rowId){
            if(listener != null){
                listener.onCellClick(getAdapterPosition());
            }
        }
    }
}
