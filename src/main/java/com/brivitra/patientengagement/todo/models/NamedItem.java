/*
 * Holds a single name read from the JSON Name field and parcels it as one string. ContactInfo and
 * Department extend it and reuse its parcel constructor.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An item with a name, such as a visit type, a department or a provider.
 */
public class NamedItem implements Parcelable {

    @SerializedName("Name")
    private String name;

    public NamedItem() {
    }

    /**
     * Protected so subclasses can restore the shared name; a subclass with more fields would read
     * them after this call, in the order it writes them.
     */
    protected NamedItem(Parcel in) {
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Creator<NamedItem> CREATOR = new Creator<NamedItem>() {
        @Override
        public NamedItem createFromParcel(Parcel in) {
            return new NamedItem(in);
        }

        @Override
        public NamedItem[] newArray(int size) {
            return new NamedItem[size];
        }
    };
}
