package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.ValidateCodeStatus;
import com.google.gson.annotations.SerializedName;

/**
 * Internal model class representing the response to a ValidateCode web service request.
 */
public class ValidateCodeResponse {
    /**
     * Gson fills this from the "ValidateCodeStatus" key. It stays null when the response lacks
     * that key.
     */
    @SerializedName("ValidateCodeStatus")
    private ValidateCodeStatus validateCodeStatus;

    public ValidateCodeStatus getValidateCodeStatus() {
        return validateCodeStatus;
    }
}
