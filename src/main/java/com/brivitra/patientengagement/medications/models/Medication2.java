/*
 * Gson model of one medication with its name, dose, units, route and frequency. It also serves as
 * an inline-education source that always reports the MEDICATIONS type and uses its ID as the key.
 */
package com.brivitra.patientengagement.medications.models;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.google.gson.annotations.SerializedName;

public class Medication2 implements IInlineEducationSource {
    /**
     * String fields start as "" so their getters return an empty string, not null, when the JSON
     * omits the key.
     */
    @SerializedName("Name")
    private String name = "";

    @SerializedName("ID")
    private String id = "";

    @SerializedName("IsPRN")
    private boolean isPrn = false;

    @SerializedName("LinkedOrdersInfo")
    private LinkedOrdersInfo linkedOrdersInfo = null;

    @SerializedName("Dose")
    private String dose = "";

    @SerializedName("DoseUnits")
    private String doseUnits = "";

    @SerializedName("Route")
    private String route = "";

    @SerializedName("Frequency")
    private String frequency = "";

    /**
     * Only Gson sets this field, by reflection, because the constructor fixes it to false.
     */
    @SerializedName("HasEducationSource")
    private final boolean educationSource;

    public Medication2() {
        // Assigned here rather than inline so the value set by Gson is not constant-folded
        educationSource = false;
    }

    public String getName() {
        return name;
    }

    public String getDose() { return dose; }
    public String getDoseUnits() { return doseUnits; }
    public String getRoute() { return route; }
    public String getFrequency() { return frequency; }

    @NonNull
    @Override
    public InlineEducationType getInlineEducationContext() { return InlineEducationType.MEDICATIONS; }

    @NonNull
    @Override
    public String getInlineEducationContextID() { return id; }

    /**
     * True only when the response sent HasEducationSource as true.
     */
    @Override
    public boolean hasEducationSource() { return educationSource; }
}
