/*
 * Holds one category number that Gson reads from the JSON field Number, and that can travel
 * between Android components in a Parcel.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A value of a category list on the server, sent by its number.
 */
public class Category implements Parcelable {

    @SerializedName("Number")
    private int _value;

    /**
     * The number stays 0 until it is set.
     */
    public Category() {
    }

    /**
     * Reads the single int that writeToParcel writes; the two must stay in step if fields are
     * added.
     */
    protected Category(Parcel in) {
        _value = in.readInt();
    }

    /**
     * @return The number of the category value.
     */
    public int getValue() {
        return _value;
    }

    /**
     * @param value The number of the category value.
     */
    public void setValue(int value) {
        _value = value;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_value);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
