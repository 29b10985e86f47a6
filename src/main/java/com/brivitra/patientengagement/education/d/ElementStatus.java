/*
 * One Gson-mapped status entry: a read status with the time it was entered. EducationElement takes
 * the last entry of its list as its current status.
 */
package com.brivitra.patientengagement.education.d;

import com.brivitra.patientengagement.education.b.ReadStatus;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ElementStatus {

    @SerializedName("Status")
    private ReadStatus status;

    @SerializedName("EnteredAt")
    private Date enteredAt;

    public ElementStatus(ReadStatus status, Date enteredAt) {
        this.status = status;
        this.enteredAt = enteredAt;
    }

    public ReadStatus getStatus() {
        return status;
    }

}
