/*
 * Records a change of a given ChangeType together with an enabled flag and a Provider2 value. It
 * passes through a Parcel as an int type code, a one-element boolean array and the Provider2
 * parcelable, in that order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ScheduleEntry extends Change implements Parcelable {
    private boolean enabled;
    Provider2 schedule;

    public ScheduleEntry() {}

    public ScheduleEntry(Parcel in) {
        // Sets the inherited type field directly from its int code, matching the first value
        // written by writeToParcel.
        type = ChangeType.fromInt(in.readInt());
        boolean[] arr = new boolean[1];
        in.readBooleanArray(arr);
        enabled = arr[0];
        // Provider2's class loader is passed so the nested parcelable can be rebuilt.
        schedule = in.readParcelable(Provider2.class.getClassLoader());
    }

    public ScheduleEntry(ChangeType type, boolean enabled, Provider2 schedule) {
        super(type);
        this.enabled = enabled;
        this.schedule = schedule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Provider2 getSchedule() {
        return schedule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the numeric code that ChangeType.fromInt turns back into a type in the Parcel
        // constructor.
        dest.writeInt(type.getValue());
        dest.writeBooleanArray(new boolean[]{enabled});
        dest.writeParcelable(schedule, flags);
    }

    public static final Parcelable.Creator<ScheduleEntry> CREATOR = new Creator<ScheduleEntry>() {
        @Override
        public ScheduleEntry createFromParcel(Parcel source) {
            return new ScheduleEntry(source);
        }

        @Override
        public ScheduleEntry[] newArray(int size) {
            return new ScheduleEntry[size];
        }
    };
}
