/*
 * Carries the target value and unit of a flowsheet row, filled from JSON and passed between
 * screens as a Parcelable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A flowsheet row of a flowsheet threshold task: the target value and its unit.
 */
public class FlowsheetThreshold implements Parcelable {

    /**
     * Kept as text, as the JSON supplies it; nothing here parses it into a number.
     */
    @SerializedName("Value")
    private String value;

    @SerializedName("Unit")
    private String unit;

    public FlowsheetThreshold() {
    }

    /**
     * Reads value, then unit, the same order writeToParcel writes them; swapping either side would
     * swap the two strings.
     */
    protected FlowsheetThreshold(Parcel in) {
        value = in.readString();
        unit = in.readString();
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(unit);
    }

    public static final Creator<FlowsheetThreshold> CREATOR = new Creator<FlowsheetThreshold>() {
        @Override
        public FlowsheetThreshold createFromParcel(Parcel in) {
            return new FlowsheetThreshold(in);
        }

        @Override
        public FlowsheetThreshold[] newArray(int size) {
            return new FlowsheetThreshold[size];
        }
    };
}
