/*
 * Holds a URL reply that Gson fills with a redirect URL and the allowed hosts.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetMyChartUrlResponse {

    @SerializedName("AllowedHosts")
    private final List<String> _allowedHosts;

    @SerializedName("RedirectURL")
    private String _redirectURL;

    /**
     * Gson uses this no-argument constructor, so fields absent from the JSON stay empty instead of
     * null.
     */
    public GetMyChartUrlResponse() {
        _allowedHosts = new ArrayList<>();
        _redirectURL = "";
    }

    public List<String> getAllowedHosts() {
        return _allowedHosts;
    }

    public String getRedirectURL() {
        return _redirectURL;
    }

}
