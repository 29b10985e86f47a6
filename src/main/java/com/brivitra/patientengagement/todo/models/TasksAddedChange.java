/*
 * Models a care-plan change that added tasks, with its kind fixed to TASKS_ADDED by both
 * constructors. Only the task list goes into the parcel; the parcel constructor sets the kind
 * again instead of reading it.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A change that added tasks to the patient's care plan.
 */
public class TasksAddedChange extends Change implements Parcelable {

    @SerializedName("Tasks")
    private List<Task> tasks = new ArrayList<>();

    public TasksAddedChange() {
        super(ChangeType.TASKS_ADDED);
    }

    protected TasksAddedChange(Parcel in) {
        super(ChangeType.TASKS_ADDED);
        // Fills the list created by the field initializer, using Task's creator for each element.
        in.readTypedList(tasks, Task.CREATOR);
    }

    public List<Task> getTasks() {
        return tasks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(tasks);
    }

    public static final Creator<TasksAddedChange> CREATOR = new Creator<TasksAddedChange>() {
        @Override
        public TasksAddedChange createFromParcel(Parcel in) {
            return new TasksAddedChange(in);
        }

        @Override
        public TasksAddedChange[] newArray(int size) {
            return new TasksAddedChange[size];
        }
    };
}
