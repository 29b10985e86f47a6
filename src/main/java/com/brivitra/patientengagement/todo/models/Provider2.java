/*
 * Holds a care-team provider as read from JSON, with display strings and flags, and is passed
 * between screens as a Parcelable. The parcel holds the eight strings first, then the four
 * booleans packed into one array. The parcel constructor must read them in exactly that order.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A provider of the patient's care team, as named in a message-sent change.
 */
public class Provider2 implements Parcelable {

    /**
     * The SerializedName annotations tie the fields to the JSON keys, so renaming a Java field
     * leaves the JSON mapping unchanged.
     */
    @SerializedName("ObjectID")
    private String objectId;
    @SerializedName("Name")
    private String name;
    @SerializedName("PhotoURL")
    private String photoUrl;
    @SerializedName("SecondaryInfo")
    private String secondaryInfo;
    @SerializedName("OOCEndDate")
    private String oocEndDate;
    @SerializedName("CanMessage")
    private boolean canMessage;
    @SerializedName("HasPhoto")
    private boolean hasPhoto;
    @SerializedName("IsPCP")
    private boolean isPcp;
    @SerializedName("PCPType")
    private String pcpType;
    @SerializedName("IsPrimary")
    private boolean isPrimary;
    @SerializedName("RoleDescription")
    private String roleDescription;
    @SerializedName("SpecialtyName")
    private String specialtyName;

    public Provider2() {
    }

    protected Provider2(Parcel in) {
        objectId = in.readString();
        name = in.readString();
        photoUrl = in.readString();
        secondaryInfo = in.readString();
        oocEndDate = in.readString();
        pcpType = in.readString();
        roleDescription = in.readString();
        specialtyName = in.readString();
        // The array length must match the four written by writeToParcel, since
        // Parcel.readBooleanArray throws when the stored length differs.
        boolean[] flags = new boolean[4];
        in.readBooleanArray(flags);
        // Index order matches writeToParcel: canMessage, hasPhoto, isPcp, isPrimary; reordering
        // one side swaps the flags.
        canMessage = flags[0];
        hasPhoto = flags[1];
        isPcp = flags[2];
        isPrimary = flags[3];
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getSecondaryInfo() {
        return secondaryInfo;
    }

    /**
     * Returned as the raw string from JSON; nothing here parses it as a date.
     */
    public String getOocEndDate() {
        return oocEndDate;
    }

    public boolean canMessage() {
        return canMessage;
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    public boolean isPcp() {
        return isPcp;
    }

    public String getPcpType() {
        return pcpType;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    /**
     * Never null; a missing description reads as "".
     */
    public CharSequence getRoleDescription(Context context) {
        return roleDescription != null ? roleDescription : "";
    }

    /**
     * Never null; a missing specialty reads as "".
     */
    public CharSequence getSpecialtyName() {
        return specialtyName != null ? specialtyName : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written in the order the parcel constructor reads them, so a new field must
        // go in at the same place on both sides.
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(photoUrl);
        dest.writeString(secondaryInfo);
        dest.writeString(oocEndDate);
        dest.writeString(pcpType);
        dest.writeString(roleDescription);
        dest.writeString(specialtyName);
        // A new flag means growing both this array and the one in the parcel constructor, keeping
        // the same positions.
        dest.writeBooleanArray(new boolean[]{canMessage, hasPhoto, isPcp, isPrimary});
    }

    public static final Creator<Provider2> CREATOR = new Creator<Provider2>() {
        @Override
        public Provider2 createFromParcel(Parcel in) {
            return new Provider2(in);
        }

        @Override
        public Provider2[] newArray(int size) {
            return new Provider2[size];
        }
    };
}
