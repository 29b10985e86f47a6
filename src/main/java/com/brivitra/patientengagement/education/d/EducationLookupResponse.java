package com.brivitra.patientengagement.education.d;

import com.google.gson.annotations.SerializedName;

/**
 * A wrapper class that holds the list of education titles.
 */

public class EducationLookupResponse {
    @SerializedName("PatientEducationList")
    private ElementList patientEducationList;

    /**
     * Null when the JSON has no PatientEducationList field.
     */
    public ElementList getPatientEducationList()
    {
        return patientEducationList;
    }
}
