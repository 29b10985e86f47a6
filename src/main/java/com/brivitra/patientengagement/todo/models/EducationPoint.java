/*
 * Holds an education point's id and completion status, read from JSON and passed between screens
 * as a Parcelable. The status stays a raw integer, both in the field and in the parcel. It becomes
 * an EducationStatus only when read through getStatus.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The education point linked to an education task, with the way the patient completed it.
 */
public class EducationPoint implements Parcelable {

    /**
     * How the patient finished the education: with questions left, with understanding, or
     * generically.
     */
    public enum EducationStatus {
        GENERIC(0),
        QUESTIONS(1),
        UNDERSTAND(2);

        private final int value;

        EducationStatus(int value) {
            this.value = value;
        }

        /**
         * An unknown value gives GENERIC.
         */
        public static EducationStatus fromValue(int value) {
            // Linear scan of the three constants: 2 returns UNDERSTAND, while 5 or -1 falls
            // through to the default.
            for (EducationStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return GENERIC;
        }
    }

    @SerializedName("ID")
    private String id;

    /**
     * Kept as the raw code, so an unknown value such as 5 is parceled unchanged even though
     * getStatus reports it as GENERIC.
     */
    @SerializedName("Status")
    private int status;

    public EducationPoint() {
    }

    /**
     * Reads in the order writeToParcel writes: id, then status.
     */
    protected EducationPoint(Parcel in) {
        id = in.readString();
        status = in.readInt();
    }

    public String getId() {
        return id;
    }

    public EducationStatus getStatus() {
        return EducationStatus.fromValue(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(status);
    }

    public static final Creator<EducationPoint> CREATOR = new Creator<EducationPoint>() {
        @Override
        public EducationPoint createFromParcel(Parcel in) {
            return new EducationPoint(in);
        }

        @Override
        public EducationPoint[] newArray(int size) {
            return new EducationPoint[size];
        }
    };
}
