/*
 * Builds the configured request for the encounter-specific problem list and hands out one shared
 * implementation. The base URL is taken from the encounter, then from the patient, then from the
 * app-wide UrlProvider, and each source is used only when the one before gave null or whitespace.
 * A namespace suffix and the patient index path are then added, followed by the user agent, the
 * authorization token, the locale and device headers, and the JSON processors. The caller adds the
 * request parameters and runs the service.
 */
package com.brivitra.patientengagement.problemlist;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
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
import com.brivitra.patientengagement.problemlist.model.ProblemListResponse;

/**
 * A singleton provider for [ProblemListWebService]
 */
public class ProblemListWebServiceProvider {
    private static ProblemListWebService instance;

    /**
     * Get the singleton instance of [ProblemListWebService]
     */
    public static ProblemListWebService getInstance() {
        // Created on the first call and reused on every later call.
        if (instance == null) {
            instance = new DefaultProblemListWebService();
        }
        return instance;
    }

    private static class DefaultProblemListWebService implements ProblemListWebService {
        @Override
        public IWebService<ProblemListResponse> getEncounterSpecificProblemList(EncounterContext context) {
            IWebService<ProblemListResponse> service = new WebService<>();
            Uri.Builder uri = new Uri.Builder();
            String baseUrl = null;

            if (context != null) {
                if (context.getEncounter() != null) {
                    // The encounter-level URL takes precedence over the patient-level one.
                    baseUrl = context.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                // The patient URL is consulted only when the encounter gave none or gave a blank
                // string.
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && context.getPatient() != null) {
                    baseUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The suffix is joined with no separator, so a base ending in "/Api" becomes
            // "/Api_2018". This matches Namespace_2018 on the interface annotation.
            uri.encodedPath(baseUrl + "_2018");
            // The patient index path is added only for patients that implement IPEPatientIndex.
            // Otherwise the URL stays at the suffixed base, mirroring the "{PatientIndex}/..."
            // template on the interface.
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                uri.appendEncodedPath(((IPEPatientIndex) context.getPatient()).getPatientIndex() + "/" +
                        "ClinicalInfo/GetEncounterSpecificProblemList");
            }

            service.setUrl(uri.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Unlike the URL steps above, these lines read context.getUser() with no null check,
            // so a non-null context with a user is required from here on.
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor is given the context and decodes the JSON into
            // ProblemListResponse.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ProblemListResponse.class, context));

            return service;
        }
    }
}
