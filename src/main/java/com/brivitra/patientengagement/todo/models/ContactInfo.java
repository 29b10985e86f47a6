/*
 * Names a contact of an appointment, reusing the name field and parcel layout of NamedItem.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;

/**
 * A provider or contact of an appointment.
 */
public class ContactInfo extends NamedItem {

    public ContactInfo() {
    }

    protected ContactInfo(Parcel in) {
        super(in);
    }

    /**
     * Builds a ContactInfo rather than a NamedItem, so the subclass type survives a parcel round
     * trip.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
