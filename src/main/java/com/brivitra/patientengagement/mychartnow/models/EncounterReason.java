package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A reason given for an encounter.
 */

public class EncounterReason implements Parcelable {

    @SerializedName("IsPrincipal")
    private boolean principal;

    @SerializedName("Name")
    private String name;

    EncounterReason() {
    }

    private EncounterReason(Parcel parcel) {
        // Read order must match writeToParcel: name first, then the principal flag.
        name = parcel.readString();
        // The flag is stored as a byte, 1 for true and 0 for false; any non-zero byte reads as
        // true.
        principal = parcel.readByte() != 0;
    }

    /**
     * Indicates whether this is the principal reason for the encounter.
     *
     * @return Whether or not this is the principal reason for the encounter.
     */
    public boolean isPrincipal() {
        return principal;
    }

    /**
     * Get the display name of this reason.
     *
     * @return The display name of this reason.
     */
    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Returns the display name, possibly null, so the reason shows by name wherever it is
        // rendered through toString.
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte(principal ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<EncounterReason> CREATOR = new Parcelable.Creator<EncounterReason>() {
        @Override
        public EncounterReason createFromParcel(Parcel source) {
            return new EncounterReason(source);
        }

        @Override
        public EncounterReason[] newArray(int size) {
            return new EncounterReason[size];
        }
    };
}
