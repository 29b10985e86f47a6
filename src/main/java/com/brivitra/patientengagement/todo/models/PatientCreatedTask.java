/*
 * Models a task the patient creates, read from JSON and passed between screens as a Parcelable.
 * Edits go through the setters and setRepetition, usually on a copy made by copy(), which
 * round-trips the task through a Parcel. Identity rests on the server task id, so equals and
 * hashCode treat a copy and its original as the same task.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A task the patient created: its title and description, its schedule and when it is next due.
 */
public class PatientCreatedTask implements Parcelable {

    @SerializedName("TaskID")
    private String taskId;

    @SerializedName("Title")
    private String title;

    @SerializedName("Description")
    private String description;

    @SerializedName("Schedule")
    private ReminderSchedule schedule;

    @SerializedName("NextDueDate")
    private Date nextDueDate;

    /**
     * A new task with the given schedule and no id yet.
     */
    public PatientCreatedTask(ReminderSchedule schedule) {
        this.schedule = schedule;
    }

    /**
     * Fields are read in the order writeToParcel writes them, and the schedule may come back null.
     */
    protected PatientCreatedTask(Parcel in) {
        taskId = in.readString();
        title = in.readString();
        description = in.readString();
        schedule = in.readParcelable(ReminderSchedule.class.getClassLoader());
        long due = in.readLong();
        nextDueDate = due != -1 ? new Date(due) : null;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sets how many days pass between repetitions of the task.
     */
    public void setRepetition(int days) {
        // A task built without a schedule gets one with the defaults of ReminderSchedule: due at
        // second 0, a one-day interval, and repeating.
        if (schedule == null) {
            schedule = new ReminderSchedule();
        }
        schedule.setIntervalDays(days);
    }

    /**
     * A separate copy of the task, so that edits to it leave this task unchanged until saved.
     */
    public PatientCreatedTask copy() {
        // Writes the task, rewinds to position 0 so reading starts at the first field, then reads
        // a new task; recycle runs even if reading throws. The copy keeps the id and gets its own
        // schedule object.
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public ReminderSchedule getSchedule() {
        return schedule;
    }

    public Date getNextDueDate() {
        return nextDueDate;
    }

    /**
     * True when the task does not repeat.
     */
    public boolean isOneTime() {
        // A missing schedule counts as repeating, so this returns false.
        return schedule != null && schedule.isOneTime();
    }

    /**
     * Two tasks are the same task when their ids match; unsaved tasks (no id) match only
     * themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PatientCreatedTask) || taskId == null) {
            return false;
        }
        return taskId.equals(((PatientCreatedTask) obj).taskId);
    }

    @Override
    public int hashCode() {
        // Tasks without an id fall back to identity, consistent with equals matching them only to
        // themselves.
        return taskId != null ? taskId.hashCode() : System.identityHashCode(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeParcelable(schedule, flags);
        // A null due date is written as -1, which the parcel constructor maps back to null.
        dest.writeLong(nextDueDate != null ? nextDueDate.getTime() : -1);
    }

    public static final Creator<PatientCreatedTask> CREATOR = new Creator<PatientCreatedTask>() {
        @Override
        public PatientCreatedTask createFromParcel(Parcel in) {
            return new PatientCreatedTask(in);
        }

        @Override
        public PatientCreatedTask[] newArray(int size) {
            return new PatientCreatedTask[size];
        }
    };
}
