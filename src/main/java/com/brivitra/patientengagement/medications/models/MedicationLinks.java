/*
 * Gson model pairing a link operator with the medications it joins; missing keys leave BLANK and
 * an empty list.
 */
package com.brivitra.patientengagement.medications.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MedicationLinks {

    @SerializedName("OrderLinkType")
    private LinkOperator orderLinkType = LinkOperator.BLANK;

    @SerializedName("LinkedMedications")
    private ArrayList<Medication2> linkedMedications = new ArrayList<>();

    public LinkOperator getOrderLinkType() {
        return orderLinkType;
    }

    /**
     * Returns the held list itself, so changes made by callers alter this object.
     */
    public ArrayList<Medication2> getLinkedMedications() {
        return linkedMedications;
    }
}
