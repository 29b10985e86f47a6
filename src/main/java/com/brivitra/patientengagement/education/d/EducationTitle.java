/*
 * Gson-mapped summary of one assigned education title: its id, display name, completion flag and
 * assignment time, with missing strings starting empty. Position is not read from the JSON; it
 * stays -1 until setPosition is called, and setTitleComplete lets the flag change locally.
 */
package com.brivitra.patientengagement.education.d;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EducationTitle {

    @SerializedName("ElementId")
    @NonNull
    private String elementId = "";

    @SerializedName("DisplayName")
    @NonNull
    private String displayName = "";

    @SerializedName("IsTitleComplete")
    private boolean titleComplete;

    @SerializedName("TitleAssignedAt")
    @Nullable
    private Date titleAssignedAt;

    private int position = -1;

    @NonNull
    public String getElementId() {
        return elementId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitleComplete(boolean titleComplete) {
        this.titleComplete = titleComplete;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    public boolean isTitleComplete() {
        return titleComplete;
    }

    @Nullable
    public Date getTitleAssignedAt() {
        return titleAssignedAt;
    }

    public int getPosition() {
        return position;
    }
}
