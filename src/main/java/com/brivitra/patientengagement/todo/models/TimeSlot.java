/*
 * Describes a numbered time slot with a title, abbreviation, tasks, and default and personalized
 * times, filled from JSON by Gson names and passed as a Parcel. Two slots are equal when their
 * numbers match, whatever else differs. The nested TimeOfDay enum maps numeric ids to named
 * periods of the day.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSlot implements Parcelable {
    @SerializedName("Number")
    private long number;

    @SerializedName("Title")
    private String title;

    @SerializedName("Abbreviation")
    private String abbreviation;

    @SerializedName("Tasks") private List<Task> tasks = new ArrayList<>();

    @SerializedName("DefaultTime")
    private Date defaultTime;

    @SerializedName("PersonalizedTime")
    private Date personalizedTime;

    public TimeSlot() {}

    public TimeSlot(Parcel in) {
        number = in.readLong();
        title = in.readString();
        abbreviation = in.readString();
        in.readTypedList(tasks, Task.CREATOR);
        // defaultTime travels as epoch milliseconds and is rebuilt as a new Date, while
        // personalizedTime goes through readSerializable instead.
        defaultTime = new Date(in.readLong());
        personalizedTime = (Date) in.readSerializable();
    }

    public long getNumber() {
        return number;
    }

    /**
     * The only setter; it lets the personalized time be changed while the default time stays as
     * loaded.
     */
    public void setPersonalizedTime(Date personalizedTime) {
        this.personalizedTime = personalizedTime;
    }

    public String getTitle() {
        return title;
    }

    public Date getPersonalizedTime() {
        return personalizedTime;
    }

    public Date getDefaultTime() {
        return defaultTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the slot number is compared, so slots with different titles or times but the same
     * number are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        } else if (!(obj instanceof TimeSlot)) {
            return false;
        } else {
            TimeSlot timeSlotObj = (TimeSlot)obj;
            return getNumber() == timeSlotObj.getNumber();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(number);
        dest.writeString(title);
        dest.writeString(abbreviation);
        dest.writeTypedList(tasks);
        // Calls getTime on defaultTime, so a slot can only be written to a Parcel once that date
        // is set.
        dest.writeLong(defaultTime.getTime());
        dest.writeSerializable(personalizedTime);
    }

    public static final Parcelable.Creator<TimeSlot> CREATOR = new Parcelable.Creator<TimeSlot>() {
        @Override
        public TimeSlot createFromParcel(Parcel source) {
            return new TimeSlot(source);
        }

        @Override
        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };

    public enum TimeOfDay {
        /**
         * Each period carries a fixed numeric id; OTHER uses 99 and also serves as the fallback in
         * fromId.
         */
        MORNING(1), MIDDAY(2), AFTERNOON(3), EVENING(4), BEDTIME(5), AS_NEEDED(6), ANYTIME(7), OTHER(99);

        private final long _id;

        TimeOfDay(long id) {
            _id = id;
        }

        public long getId(){
            return _id;
        }

        /**
         * Unmatched ids fall back to OTHER; for example, 3 gives AFTERNOON and 8 gives OTHER.
         */
        public static TimeOfDay fromId(long time) {
            TimeOfDay result = OTHER;
            for (TimeOfDay timeOfDay : values()) {
                if (timeOfDay.getId() == time) {
                    result = timeOfDay;
                    break;
                }
            }
            return result;
        }
    }
}
