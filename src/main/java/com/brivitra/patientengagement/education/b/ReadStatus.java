/*
 * Maps each reading status to its server code. The SerializedName values and the codes in the
 * constructors must match, or a status that is read in would be sent back as a different code.
 */
package com.brivitra.patientengagement.education.b;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The reading status of an education page. Gson maps the numeric codes in the JSON to these
 * constants, and the same codes are sent back when a status is updated or a page is opened.
 */
public enum ReadStatus {
    /**
     * Gson leaves the field null when the JSON holds a code not listed here.
     */
    @SerializedName("0") Unread("0"),
    @SerializedName("1") Read("1"),
    @SerializedName("2") Question("2"),
    @SerializedName("3") Done("3");

    private final String _code;

    ReadStatus(String code) {
        _code = code;
    }

    /**
     * Gets the code the server uses for a status.
     *
     * @param status the status; null counts as Unread
     * @return the status code
     */
    @NonNull
    public static String getStatusCode(@Nullable ReadStatus status) {
        // A null status is sent as "0", the same as Unread.
        return status == null ? Unread._code : status._code;
    }
}
