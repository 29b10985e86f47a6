/*
 * Stores a patient-created task's schedule as three values, read from JSON and passed between
 * screens as a Parcelable. PatientCreatedTask holds one and changes its interval through
 * setIntervalDays.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * When a patient-created task is due: the time of day, in seconds after midnight, and how many
 * days pass between repetitions. A one-time task does not repeat.
 */
public class ReminderSchedule implements Parcelable {

    /**
     * Seconds after midnight, so 8:30 in the morning is 8 × 3600 + 30 × 60 = 30600.
     */
    @SerializedName("DueTimeInSeconds")
    private int dueTimeInSeconds;

    /**
     * Defaults to 1, which also applies when the JSON has no IntervalDays, because the no-argument
     * constructor runs before Gson fills fields.
     */
    @SerializedName("IntervalDays")
    private int intervalDays = 1;

    @SerializedName("IsOneTime")
    private boolean oneTime;

    public ReminderSchedule() {
    }

    /**
     * Reads in the order writeToParcel writes: due time, interval, then the one-time flag.
     */
    protected ReminderSchedule(Parcel in) {
        dueTimeInSeconds = in.readInt();
        intervalDays = in.readInt();
        // Any nonzero int reads as true; writeToParcel only writes 1 or 0.
        oneTime = in.readInt() != 0;
    }

    public int getDueTimeInSeconds() {
        return dueTimeInSeconds;
    }

    public void setDueTimeInSeconds(int dueTimeInSeconds) {
        this.dueTimeInSeconds = dueTimeInSeconds;
    }

    public int getIntervalDays() {
        return intervalDays;
    }

    public void setIntervalDays(int intervalDays) {
        this.intervalDays = intervalDays;
    }

    public boolean isOneTime() {
        return oneTime;
    }

    public void setOneTime(boolean oneTime) {
        this.oneTime = oneTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dueTimeInSeconds);
        dest.writeInt(intervalDays);
        dest.writeInt(oneTime ? 1 : 0);
    }

    public static final Creator<ReminderSchedule> CREATOR = new Creator<ReminderSchedule>() {
        @Override
        public ReminderSchedule createFromParcel(Parcel in) {
            return new ReminderSchedule(in);
        }

        @Override
        public ReminderSchedule[] newArray(int size) {
            return new ReminderSchedule[size];
        }
    };
}
