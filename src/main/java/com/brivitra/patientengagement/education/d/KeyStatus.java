package com.brivitra.patientengagement.education.d;

import com.google.gson.annotations.SerializedName;

/**
 * A class to send a title key along with its status.
 */
public class KeyStatus {

    @SerializedName("TitleKey")
    private String titleKey;

    @SerializedName("Status")
    private String status;

    /**
     * Pairs a title key with a status string; both are stored as given.
     */
    public KeyStatus(String key, String status) {
        this.titleKey = key;
        this.status = status;
    }

}
