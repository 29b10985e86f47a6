/*
 * Supplies the service that builds share-token web requests. getProvider lazily creates a single
 * ShareTokenWebService and then returns that same instance. buildShareTokenRequest assembles a
 * configured but unstarted request: URL, authorization, headers, JSON processors and the
 * accessor-name parameter. The caller attaches completion and error listeners and calls run(), and
 * the JSON response is parsed into ShareTokenResponse.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * Provider class for getting a web service to request ShareEverywhere tokens.
 *
 * An instance to the provider can be retrieved by referencing {@code getProvider()}.
 */
public class ShareTokenServiceLocator {

    /**
     * Cached instance shared by every caller after the first getProvider call.
     */
    private static ShareTokenService provider;

    /**
     * Retrieve a ShareTokenService.
     */
    public static ShareTokenService getProvider() {
        if(provider==null) {
            provider = new ShareTokenWebService();
        }
        return provider;
    }

    private static class ShareTokenWebService implements ShareTokenService {

        @Override
        public IWebService<ShareTokenResponse> buildShareTokenRequest(
                PatientContext patientContext, String accessorName) {

            IWebService<ShareTokenResponse> webService = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();
            // Prefers the patient's own Interconnect URL and is null when there is no context or
            // patient.
            String baseUrl = patientContext != null && patientContext.getPatient() != null ?
                    patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect) : null;

            // A null or whitespace-only patient URL falls back to the global Interconnect URL.
            String interconnectUrl = StringUtils.isNullOrWhiteSpace(baseUrl) ?
                    UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl;
            // The whole URL goes in as an already-encoded path, so Uri.Builder adds no escaping.
            // For example, a base ending in "/svc" becomes "/svc_2017" here.
            uriBuilder.encodedPath(interconnectUrl + "_2017");

            // Append the patient index
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patientIdentifiers = (IPEPatientIndex) patientContext.getPatient();
                uriBuilder.appendEncodedPath(patientIdentifiers.getPatientIndex() + "/ShareEverywhere/GetShareToken");
            }

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The authorization header is a fixed scheme prefix followed by the user's token. The
            // next two headers carry the user's locale string and device ID.
            webService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor is given ShareTokenResponse.class, so JSON fields map through
            // its SerializedName annotations, along with the patient context.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(
                    ResponseFormat.JSON, ShareTokenResponse.class, patientContext));
            // The accessor name typed in the dialog is sent as the request's only parameter.
            webService.addParameter("AccessorName", accessorName);

            return webService;
        }
    }
}
