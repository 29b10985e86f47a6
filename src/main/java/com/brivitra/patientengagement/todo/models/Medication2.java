/*
 * Holds one medication's names, dosage text, instructions, id, anticoagulant flag and
 * patient-friendly names. Gson fills it from JSON by the annotated field names, and Android passes
 * it between components as a Parcel. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them: eight strings, a one-element boolean array, then the friendly-name
 * list. Equality and hashing use only the id, so two instances with the same id are equal even
 * when their names or instructions differ.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Medication2 implements Parcelable {
    @SerializedName("ProductName")
    private String productName;
    @SerializedName("CommonBrandName")
    private String commonBrandName;
    @SerializedName("ShortName")
    private String shortName;
    @SerializedName("MdlName")
    private String mdlName;
    @SerializedName("DosageInfo")
    private String dosageInfo;
    @SerializedName("Instructions")
    private String instructions;
    @SerializedName("ID")
    private String id;
    @SerializedName("IsAnticoagOrder")
    private boolean isAnticoag;
    @SerializedName("Name")
    private String name;
    /**
     * Starts as an empty list so the Parcel constructor can read into this existing list rather
     * than replacing it.
     */
    @SerializedName("PatientFriendlyName")
    private ArrayList<FriendlyName> patientFriendlyNames = new ArrayList<>();

    public Medication2() {
    }

    public Medication2(Parcel in) {
        productName = in.readString();
        commonBrandName = in.readString();
        shortName = in.readString();
        mdlName = in.readString();
        dosageInfo = in.readString();
        instructions = in.readString();
        id = in.readString();
        name = in.readString();
        // The flag travels as a one-element boolean array, so this array must be sized to match
        // the single value written by writeToParcel.
        boolean[] bools = new boolean[1];
        in.readBooleanArray(bools);
        isAnticoag = bools[0];
        // FriendlyName's class loader is passed so the list elements can be rebuilt from the
        // Parcel.
        in.readList(patientFriendlyNames, FriendlyName.class.getClassLoader());
    }

    public String getProductName() {
        return productName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getMdlName() {
        return mdlName;
    }

    public String getInstructions() {
        return instructions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    /**
     * Hashes only the id, in step with equals; a null id gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Compares only ids, and only between objects of exactly this runtime class; two null ids
     * count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Medication2 other = (Medication2) obj;
        if (id == null) {
            if (other.getId() != null)
                return false;
        } else if (!id.equals(other.getId()))
            return false;
        return true;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the Name field, which may be null, so any string display of an instance shows that
     * name.
     */
    @Override
    public String toString() {
        return name;
    }

    public ArrayList<FriendlyName> getPatientFriendlyNames() {
        return patientFriendlyNames;
    }

    public boolean isAnticoagOrder() {
        return isAnticoag;
    }

    /**
     * The write order must stay in step with the Parcel constructor; changing one side only shifts
     * every later read onto the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productName);
        dest.writeString(commonBrandName);
        dest.writeString(shortName);
        dest.writeString(mdlName);
        dest.writeString(dosageInfo);
        dest.writeString(instructions);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeBooleanArray(new boolean[] {isAnticoag});
        dest.writeList(patientFriendlyNames);
    }

    public static final Parcelable.Creator<Medication2> CREATOR = new Parcelable.Creator<Medication2>() {
        @Override
        public Medication2 createFromParcel(Parcel source) {
            return new Medication2(source);
        }
        @Override
        public Medication2[] newArray(int size) {
            return new Medication2[size];
        }
    };
}
