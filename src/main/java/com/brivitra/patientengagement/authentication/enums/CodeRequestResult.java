/*
 * Constants only; a JSON code with no matching constant leaves the field null after Gson parsing.
 */
package com.brivitra.patientengagement.authentication.enums;

import com.google.gson.annotations.SerializedName;

/**
 * The outcome of a request to send a two-factor code. Gson maps the numeric codes in the JSON to
 * these constants.
 */
public enum CodeRequestResult {
    @SerializedName("0") Unknown,
    @SerializedName("1") CodeDelivered
}
