package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.CodeRequestResult;
import com.google.gson.annotations.SerializedName;

/**
 * Internal model class representing the response to a SendCode web service request.
 */
public class SendCodeResponse {
    /**
     * Gson reads this from the "SendCodeStatus" key. It is null when the response omits that key.
     */
    @SerializedName("SendCodeStatus")
    private CodeRequestResult sendCodeStatus;

    public CodeRequestResult getSendCodeStatus() {
        return sendCodeStatus;
    }
}
