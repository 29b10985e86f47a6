/*
 * Names a department of an appointment, holding only the name inherited from NamedItem and its
 * parcel layout.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;

/**
 * A department of an appointment.
 */
public class Department extends NamedItem {

    public Department() {
    }

    protected Department(Parcel in) {
        super(in);
    }

    /**
     * Reading through this creator gives back a Department, not a plain NamedItem.
     */
    public static final Creator<Department> CREATOR = new Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };
}
