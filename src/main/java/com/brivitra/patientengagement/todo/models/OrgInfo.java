/*
 * Holds the organization id of an appointment, read from the JSON field OrganizationID.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * The organization an appointment belongs to.
 */
public class OrgInfo {

    @SerializedName("OrganizationID")
    private String orgId;

    public String getOrgId() {
        return orgId;
    }
}
