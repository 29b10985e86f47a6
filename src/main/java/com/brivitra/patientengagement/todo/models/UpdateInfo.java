package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UpdateInfo {
    @SerializedName("CanMarkAsComplete")
    private boolean canMarkAsComplete;
    @SerializedName("EnteredDateISO")
    private Date enteredDate;
    @SerializedName("IsUpdatePending")
    private boolean updatePending;

    public boolean isCanMarkAsComplete() {
        return canMarkAsComplete;
    }

    public Date getEnteredDate() {
        return enteredDate;
    }

    public boolean isUpdatePending() {
        return updatePending;
    }
}
