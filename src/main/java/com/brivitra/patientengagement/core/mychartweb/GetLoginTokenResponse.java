/*
 * Holds a login-token reply that Gson fills from the JSON names on each field: a redirect URL,
 * whether sign-on data is posted, the sign-on parameters and the allowed hosts.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetLoginTokenResponse {

    @SerializedName("RedirectURL")
    private String _redirectURL;

    @SerializedName("IsSSOPost")
    private boolean _isSSOPost;

    @SerializedName("SSOParams")
    private List<Parameter> _ssoParams;

    @SerializedName("AllowedHosts")
    private List<String> _allowedHosts;

    String getRedirectURL() {
        return _redirectURL;
    }

    boolean isSSOPost() {
        return _isSSOPost;
    }

    public List<String> getAllowedHosts() { return _allowedHosts;}

    /**
     * Encodes the parameters as a form-style query such as a=1&b=x%20y, percent-encoding names and
     * values; with no parameters it returns an empty string, never null.
     */
    String getUriEncodedSsoPostData() {
        String ssoPostData = "";

        if (_ssoParams != null && !_ssoParams.isEmpty()) {
            Uri.Builder ssoParamsBuilder = new Uri.Builder();
            for (Parameter param: _ssoParams) {
                ssoParamsBuilder.appendQueryParameter(param.getName(), param.getValue());
            }

            ssoPostData = ssoParamsBuilder.build().getEncodedQuery();
        }

        return ssoPostData;
    }
}
