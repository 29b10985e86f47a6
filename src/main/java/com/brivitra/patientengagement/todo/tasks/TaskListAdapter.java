/*
 * Backs the task RecyclerView: it holds the current task list, creates a TaskViewHolder for each
 * row and binds tasks to them. Taps come in from the view holders as positions and are passed
 * unchanged to the TaskActionListener, which looks the task up again through getTask.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

import java.util.List;

//Adapter for the recycler list.
public class TaskListAdapter extends RecyclerView.Adapter implements TaskViewHolder.TaskCellListener {
    interface TaskActionListener {
        void onItemClick(int pos);
        void onItemDelete(int pos);
    }

    private final TaskActionListener listener;
    /**
     * The list instance given to setTasks; it is null until the first load, which lets hasTasks
     * tell "not loaded" from "loaded but empty".
     */
    private List<PatientCreatedTask> tasks;

    TaskListAdapter(TaskActionListener actionListener){
        listener = actionListener;
    }

    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate the view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_pct_cell, parent, false);
        return new TaskViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TaskViewHolder taskHolder = (TaskViewHolder)holder;
        // Positions outside the list bind nothing.
        if(tasks != null && position >= 0 && position < tasks.size()) {
            taskHolder.bind(tasks.get(position));
        }
    }

    @Override
    public int getItemCount() {
        if(tasks != null){
            return tasks.size();
        }
        return 0;
    }

    public void setTasks(List<PatientCreatedTask> taskList){
        this.tasks = taskList;
        notifyDataSetChanged();
    }

    @Nullable
    public PatientCreatedTask getTask(int pos){
        // Positions such as -1 from a holder without a position return null; a list must have been
        // set before this is called.
        if(pos >= 0 && pos < tasks.size()){
            return tasks.get(pos);
        }
        return null;
    }

    public boolean hasTasks(){
        return tasks != null;
    }

    //Removes a task directly by position.
    public void removeTask(int pos){
        // Changes the list passed to setTasks in place, and notifyItemRemoved moves later rows up
        // so their positions stay consistent.
        tasks.remove(pos);
        notifyItemRemoved(pos);
    }

    ///TaskViewHolder.TaskCellListener
    @Override
    public void onCellClick(int pos) {
        if(listener != null){
            listener.onItemClick(pos);
        }
    }

    ///TaskViewHolder.TaskCellListener
    @Override
    public void onCellDelete(int pos) {
        if(listener != null){
            listener.onItemDelete(pos);
        }
    }
}
