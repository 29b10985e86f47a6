/*
 * Lists the JSON codes 0, 1 and 2 for BLANK, AND and OR in that order.
 */
package com.brivitra.patientengagement.medications.models;

import com.google.gson.annotations.SerializedName;

/**
 * How the orders of a MedicationLinks group relate. Gson maps the numeric codes in the JSON to
 * these constants; BLANK is the default when the key is absent.
 */
public enum LinkOperator {
    @SerializedName("0") BLANK,
    @SerializedName("1") AND,
    @SerializedName("2") OR
}
