/*
 * Adds no fields to Appointment; its extra getters only forward to inherited accessors, so each
 * alias returns exactly what the original returns. Parceling goes straight through Appointment's
 * constructor, while its own CREATOR makes unparceled objects of this subtype.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import epic.mychart.android.library.sharedmodel.Provider;

import java.util.Date;

/**
 * An appointment of the auto wait list: the appointment a patient is wait-listed with, or the
 * earlier appointment an offer holds. It is read like any appointment.
 */
public class AutoWaitListAppointment extends Appointment {

    /**
     * Without this CREATOR, a parceled wait-list appointment could not be rebuilt as this
     * subclass.
     */
    public static final Parcelable.Creator<AutoWaitListAppointment> CREATOR = new Parcelable.Creator<AutoWaitListAppointment>() {
        @Override
        public AutoWaitListAppointment createFromParcel(Parcel source) {
            return new AutoWaitListAppointment(source);
        }

        @Override
        public AutoWaitListAppointment[] newArray(int size) {
            return new AutoWaitListAppointment[size];
        }
    };

    public AutoWaitListAppointment() {
        super();
    }

    public AutoWaitListAppointment(Parcel source) {
        // Reads no extra fields, so it consumes exactly what Appointment wrote.
        super(source);
    }

    /**
     * Same as {@link #getDateTime()}.
     */
    public Date getDate() {
        return getDateTime();
    }

    /**
     * Same as {@link #getDateTime()}.
     */
    public Date getStartDateTime() {
        // getDate and getStartDateTime return the same value; neither separates the date from the
        // time.
        return getDateTime();
    }

    /**
     * Same as {@link #getPrimaryProvider()}.
     */
    @Nullable
    public Provider getProvider() {
        // Passes along whatever getPrimaryProvider returns, including null.
        return getPrimaryProvider();
    }

    /**
     * @return The visit type's name, the main line shown for the appointment.
     */
    public String getPrimaryText() {
        // Forwards to getVisitTypeName without changing the result or adding a fallback.
        return getVisitTypeName();
    }
}
