/*
 * Pairs a zone id with a moment, so the offset and short name reflect daylight time at that moment
 * rather than now. Equality and hashing go by the id alone. The parcel carries the id and the
 * moment as epoch milliseconds.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;

import java.util.Date;
import java.util.TimeZone;

/**
 * A time zone, named by the title the server uses (a zone id such as "America/Chicago"), with its
 * offset taken at a given moment.
 */
public class TimeZoneOption implements Parcelable {

    private final String title;
    private final Date date;

    /**
     * The zone with its offset taken now.
     */
    public TimeZoneOption(String title) {
        this(title, new Date());
    }

    /**
     * The zone with its offset taken at the given date.
     */
    public TimeZoneOption(String title, Date date) {
        this.title = title;
        // A null date falls back to the current moment, so the date field is never null.
        this.date = date != null ? date : new Date();
    }

    protected TimeZoneOption(Parcel in) {
        title = in.readString();
        date = new Date(in.readLong());
    }

    public String getTitle() {
        return title;
    }

    public TimeZone getTimeZone() {
        // An id that Java's TimeZone does not recognize yields the GMT zone, whose offset is 0.
        return TimeZone.getTimeZone(title);
    }

    /**
     * The offset from UTC in milliseconds at this option's date.
     */
    public int getOffset() {
        // Includes daylight saving at the stored date: "America/Chicago" gives -18000000 (minus 5
        // hours) on a July date and -21600000 (minus 6 hours) on a January date.
        return getTimeZone().getOffset(date.getTime());
    }

    public long getOffsetMillis() {
        return getOffset();
    }

    /**
     * The short display name of the zone, the daylight one when the date falls in daylight time.
     */
    public String getDaylightName() {
        TimeZone tz = getTimeZone();
        // Zones without daylight time always get their standard name, whatever the date.
        return tz.getDisplayName(tz.useDaylightTime() && tz.inDaylightTime(date), TimeZone.SHORT, LocaleUtil.getFormatterLocale());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimeZoneOption)) {
            return false;
        }
        TimeZoneOption other = (TimeZoneOption) obj;
        // The date is ignored, so the same zone taken at two moments counts as one option.
        return title != null && title.equals(other.title);
    }

    @Override
    public int hashCode() {
        return title != null ? title.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(date.getTime());
    }

    public static final Creator<TimeZoneOption> CREATOR = new Creator<TimeZoneOption>() {
        @Override
        public TimeZoneOption createFromParcel(Parcel in) {
            return new TimeZoneOption(in);
        }

        @Override
        public TimeZoneOption[] newArray(int size) {
            return new TimeZoneOption[size];
        }
    };
}
