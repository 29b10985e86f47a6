/*
 * Builds ready-to-run web service objects for the education endpoints: titles and details for an
 * encounter or a patient alone, and status updates for an encounter. getInstance lazily creates
 * one shared default implementation. Each builder follows the same steps. It resolves a base url
 * from the encounter, then the patient, then the global UrlProvider, and adds the "_2018" suffix
 * and, for an indexed patient, the patient index and endpoint path. It sets user agent,
 * authorization, locale and device headers from the context's user, attaches JSON request and
 * response processors, and adds the call's parameters. The service is returned unsent, for the
 * caller to execute.
 */
package com.brivitra.patientengagement.education;

import android.net.Uri;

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
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.education.d.EducationLookupResponse;
import com.brivitra.patientengagement.education.d.EducationResponse;
import com.brivitra.patientengagement.education.d.KeyStatus;

import java.util.List;

public class EducationWebServiceFactory {
    /**
     * Created on the first getInstance call and reused afterwards; nothing here replaces it.
     */
    private static EducationWebServices instance;

    public static EducationWebServices getInstance() {
        if (instance == null) {
            instance = new DefaultEducationWebServices();
        }
        return instance;
    }

    /**
     * Has no fields, so each call builds an independent service from its arguments alone.
     */
    private static class DefaultEducationWebServices implements EducationWebServices {

        @Override
        public IWebService<EducationLookupResponse> createEducationTitlesService(EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI) {
            // A fresh WebService per call; nothing is cached between calls.
            IWebService<EducationLookupResponse> service = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();
            // Base url priority: the encounter's url, then the patient's when the first is null or
            // whitespace, then UrlProvider's default for the same url type.
            String webServiceUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    webServiceUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(webServiceUrl) && encounterContext.getPatient() != null) {
                    webServiceUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            String baseUrl = StringUtils.isNullOrWhiteSpace(webServiceUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : webServiceUrl;
            // encodedPath takes the base as already encoded, and the suffix is joined onto its
            // last segment rather than added as a new one: a base ending in /api gives /api_2018.
            uriBuilder.encodedPath(baseUrl + "_2018");

            // Only a patient that implements IPEPatientIndex adds the index and endpoint path;
            // otherwise the url is the suffixed base alone.
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                // For index 7 the path grows by /7/Education/GetEducationTitles; appendEncodedPath
                // does not re-encode the index.
                uriBuilder.appendEncodedPath(((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "/Education/GetEducationTitles");
            }
            service.setUrl(uriBuilder.build().toString());

            // User agent comes from the shared provider, the same for every education call.
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());

            // These lines dereference encounterContext and its user, so the caller must pass a
            // non-null context with a signed-in user; the token is sent after a scheme word and a
            // space.
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The context is handed to the response processor along with the expected class
            // EducationLookupResponse.
            IWebResponseProcessor<EducationLookupResponse> responseProcessor = WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EducationLookupResponse.class, encounterContext);
            service.setResponseProcessor(responseProcessor);

            // Both encounter identifiers are added even when null; how null values are sent is up
            // to the request processor.
            service.addParameter("NowEncounterCSN", nowEncounterCSN);
            service.addParameter("NowEncounterUCI", nowEncounterUCI);
            return service;
        }

        /**
         * Builds the details call for an encounter; url, headers and processors are set up as in
         * createEducationTitlesService, with EducationResponse as the result class.
         */
        @Override
        public IWebService<EducationResponse> createEducationDetailsService(String titleIdsString, EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI) {
            IWebService<EducationResponse> service = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    webServiceUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(webServiceUrl) && encounterContext.getPatient() != null) {
                    webServiceUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            String baseUrl = StringUtils.isNullOrWhiteSpace(webServiceUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : webServiceUrl;
            uriBuilder.encodedPath(baseUrl + "_2018");

            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                uriBuilder.appendEncodedPath(((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "/Education/GetEducationTitles");
            }
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());

            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            IWebResponseProcessor<EducationResponse> responseProcessor = WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EducationResponse.class, encounterContext);
            service.setResponseProcessor(responseProcessor);

            // The title ids arrive as one string and are sent as a single TitleId value, unsplit.
            service.addParameter("TitleId", titleIdsString);
            service.addParameter("NowEncounterCSN", nowEncounterCSN);
            service.addParameter("NowEncounterUCI", nowEncounterUCI);
            return service;
        }

        /**
         * Patient-only variant: no encounter is consulted, so the url comes from the patient or
         * the global default.
         */
        @Override
        public IWebService<EducationLookupResponse> createEducationTitlesByPatientService(String titleId, PatientContext patientContext) {
            IWebService<EducationLookupResponse> service = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceUrl = null;
            if (patientContext != null && patientContext.getPatient() != null) {
                webServiceUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }

            // A null patient context, a null patient or a blank patient url all fall back to
            // UrlProvider.
            String baseUrl = StringUtils.isNullOrWhiteSpace(webServiceUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : webServiceUrl;
            uriBuilder.encodedPath(baseUrl + "_2018");

            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                uriBuilder.appendEncodedPath(((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "/Education/GetEducationTitles");
            }
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());

            // Requires a non-null patientContext with a user, since it is dereferenced without a
            // check.
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            IWebResponseProcessor<EducationLookupResponse> responseProcessor = WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EducationLookupResponse.class, patientContext);
            service.setResponseProcessor(responseProcessor);

            // Only TitleId is sent; no encounter identifiers exist for this call.
            service.addParameter("TitleId", titleId);
            return service;
        }

        /**
         * Builds the status update call for an encounter; it differs from the titles call in its
         * endpoint path, its Void result and its Statuses parameter.
         */
        @Override
        public IWebService<Void> createUpdateEducationStatusService(List<KeyStatus> statuses, EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI) {
            IWebService<Void> service = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    webServiceUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(webServiceUrl) && encounterContext.getPatient() != null) {
                    webServiceUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            String baseUrl = StringUtils.isNullOrWhiteSpace(webServiceUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : webServiceUrl;
            uriBuilder.encodedPath(baseUrl + "_2018");

            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                // Same index rule as the other builders, with the UpdateEducationStatus endpoint.
                uriBuilder.appendEncodedPath(((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "/Education/UpdateEducationStatus");
            }

            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());

            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Void.class marks that no result object is expected from this call.
            IWebResponseProcessor<Void> responseProcessor = WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, Void.class, encounterContext);
            service.setResponseProcessor(responseProcessor);

            // The whole status list goes in as one parameter value, not one entry per status.
            service.addParameter("Statuses", statuses);
            service.addParameter("NowEncounterCSN", nowEncounterCSN);
            service.addParameter("NowEncounterUCI", nowEncounterUCI);
            return service;
        }

        /**
         * Patient-only details call: url from the patient or the global default, result class
         * EducationResponse and a single TitleId parameter.
         */
        @Override
        public IWebService<EducationResponse> createEducationDetailsByPatientService(String titleIdsString, PatientContext patientContext) {
            IWebService<EducationResponse> service = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceUrl = null;
            if (patientContext != null && patientContext.getPatient() != null) {
                webServiceUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }

            String baseUrl = StringUtils.isNullOrWhiteSpace(webServiceUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : webServiceUrl;
            uriBuilder.encodedPath(baseUrl + "_2018");

            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                uriBuilder.appendEncodedPath(((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "/Education/GetEducationTitles");
            }
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());

            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The patient context goes to the response processor here, where the encounter
            // builders pass the encounter context.
            IWebResponseProcessor<EducationResponse> responseProcessor = WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EducationResponse.class, patientContext);
            service.setResponseProcessor(responseProcessor);

            service.addParameter("TitleId", titleIdsString);
            return service;
        }
    }
}
