/*
 * Four ways to show a time, read by Gson from the JSON values "1" to "4".
 */
package com.brivitra.patientengagement.happeningsoon.model2;

import com.google.gson.annotations.SerializedName;

public enum TimeDisplayType {
    @SerializedName("1") EXACT,
    @SerializedName("2") NEARBY,
    @SerializedName("3") TIME_OF_DAY,
    @SerializedName("4") DAY_ONLY
}
