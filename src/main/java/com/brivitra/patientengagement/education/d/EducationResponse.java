package com.brivitra.patientengagement.education.d;

import com.google.gson.annotations.SerializedName;

/**
 * The class that wraps a patient education chapter.
 */

public class EducationResponse {

    @SerializedName("PatientEducationList")
    private EducationChapter patientEducationList;

    /**
     * Null when the JSON has no PatientEducationList field.
     */
    public EducationChapter getPatientEducationList()
    {
        return patientEducationList;
    }
}
