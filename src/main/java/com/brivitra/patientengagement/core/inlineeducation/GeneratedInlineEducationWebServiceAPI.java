/*
 * Builds ready-to-send web service requests that fetch an inline education link as a WebUrl,
 * either for a patient or for an encounter. getApi creates one shared implementation on its first
 * call and returns that same instance on every later call. Each method first resolves a base
 * service URL from the context, falling back to the app-wide URL provider. It then appends a fixed
 * suffix and, when available, the patient-index endpoint path. Finally it sets the user agent,
 * authorization, locale and device headers and the JSON request and response processors, and
 * returns the configured service to the caller to run.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import android.net.Uri;

import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.session.EncounterContext;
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

public class GeneratedInlineEducationWebServiceAPI {

    /**
     * Created on the first getApi call and then shared by all later callers.
     */
    private static IInlineEducationWebServiceAPI _instance;

    public static IInlineEducationWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new InlineEducationWebServiceAPIImpl();
        }
        return _instance;
    }

    private static class InlineEducationWebServiceAPIImpl implements IInlineEducationWebServiceAPI {

        @Override
        public IWebService<WebUrl> getInlineEducationLinkPatientContext(PatientContext patientContext) {
            IWebService<WebUrl> webService = new WebService<>();
            Uri.Builder builder = new Uri.Builder();

            // The patient's own service URL is preferred; a null context or patient, or a blank
            // URL, falls through to the global provider on the next line.
            String dlaPath = null;

            if (patientContext != null && patientContext.getPatient() != null) {
                dlaPath = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }
            dlaPath = StringUtils.isNullOrWhiteSpace(dlaPath) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : dlaPath;
            // The whole base URL is stored as the encoded path; since the builder gets no scheme
            // or authority, toString later returns it unchanged apart from the appended segments.
            builder.encodedPath(dlaPath + "_2016");

            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                builder.appendEncodedPath(((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "/Extensibility/GetExtensibleLink");
            }

            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The header steps read the user from the context without a null check, so callers
            // must pass a non-null context that has a user.
            webService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor is told to parse JSON into WebUrl, and it also receives the
            // context.
            webService.setResponseProcessor(WebProcessorProvider.<WebUrl>getResponseProcessor(ResponseFormat.JSON, WebUrl.class, patientContext));

            return webService;
        }

        @Override
        public IWebService<WebUrl> getInlineEducationLinkEncounterContext(EncounterContext encounterContext) {
            IWebService<WebUrl> webService = new WebService<>();
            Uri.Builder builder = new Uri.Builder();

            // Resolution order is the encounter's URL, then the encounter patient's URL, then the
            // global provider; each later source is used only when the earlier result is null or
            // blank.
            String dlaPath = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    dlaPath = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrWhiteSpace(dlaPath)) {
                    if (encounterContext.getPatient() != null) {
                        dlaPath = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }
            dlaPath = StringUtils.isNullOrWhiteSpace(dlaPath) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : dlaPath;
            builder.encodedPath(dlaPath + "_2016");

            // As in the patient variant, the index comes from the encounter's patient rather than
            // from the encounter itself.
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                builder.appendEncodedPath(((IPEPatientIndex)encounterContext.getPatient()).getPatientIndex() + "/Extensibility/GetExtensibleLink");
            }

            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Same precondition as the patient variant: the encounter context and its user must be
            // non-null.
            webService.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.<WebUrl>getResponseProcessor(ResponseFormat.JSON, WebUrl.class, encounterContext));

            return webService;
        }
    }
}
