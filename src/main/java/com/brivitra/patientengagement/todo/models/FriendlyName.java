/*
 * Holds a medication's display name and its type code, read from JSON and passed between screens
 * as a Parcelable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A patient-friendly medication name; type "1" is a common name and "2" a generic name.
 */
public class FriendlyName implements Parcelable {

    @SerializedName("Name")
    private String name;

    /**
     * The "" initializer covers JSON without a Type field, since the no-argument constructor runs
     * before Gson fills fields. A parceled null still reads back as null, which getType then maps
     * to "".
     */
    @SerializedName("Type")
    private String type = "";

    public FriendlyName() {
    }

    /**
     * Order matches writeToParcel: name, then type.
     */
    protected FriendlyName(Parcel in) {
        name = in.readString();
        type = in.readString();
    }

    public String getName() {
        return name;
    }

    /**
     * Never null; a missing type reads as "".
     */
    public String getType() {
        return type != null ? type : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
    }

    public static final Creator<FriendlyName> CREATOR = new Creator<FriendlyName>() {
        @Override
        public FriendlyName createFromParcel(Parcel in) {
            return new FriendlyName(in);
        }

        @Override
        public FriendlyName[] newArray(int size) {
            return new FriendlyName[size];
        }
    };
}
