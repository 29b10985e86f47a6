/*
 * Gson fills this from the problem list response; the array starts empty so a missing Problems key
 * still gives callers an empty array.
 */
package com.brivitra.patientengagement.problemlist.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound response of the encounter specific problem list request.
 */
public class ProblemListResponse {

    /**
     * Empty default stays in place when the key is absent from the JSON, so the getter does not
     * return null in that case.
     */
    @SerializedName("Problems")
    private ProblemItem[] problems = new ProblemItem[0];

    /**
     * Get the problems treated during the encounter.
     * @return problems
     */
    public ProblemItem[] getProblems() {
        return problems;
    }
}
