package com.brivitra.patientengagement.shareeverywhere;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Data class containing response information from a share token request.
 */
public class ShareTokenResponse {
    /**
     * Gson maps these fields from the JSON keys of the response.
     */
    @SerializedName("ShareEverywhereToken")
    private String shareToken;

    /**
     * ShareTokenFragment counts down to this time.
     */
    @SerializedName("Expiration")
    private Date expiration;

    public String getShareToken() {
        return shareToken;
    }

    public Date getExpiration() {
        return expiration;
    }
}
