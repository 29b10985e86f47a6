/*
 * Builds the test result web requests by hand: a lazily created singleton implements
 * TestResultsService. Each method assembles a WebService with a URL, user agent, authorization and
 * locale and device headers, then attaches processors that parse a JSON TestResultList. The base
 * URL comes from the context's own Interconnect URL, falling back to the app-wide one from
 * UrlProvider, and the patient index and a path are appended to it. The list request is a GET with
 * no parameters, while the other two send JSON with named parameters matching the interface
 * annotations.
 */
package com.brivitra.patientengagement.testresults;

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
import com.brivitra.patientengagement.testresults.model.LabMap;
import com.brivitra.patientengagement.testresults.model.TestResultList;

public class TestResultsServiceProvider {

    private static TestResultsService instance;

    /**
     * Creates the implementation on the first call and returns that same object on every later
     * call; nothing resets it.
     */
    public static TestResultsService getInstance() {
        if (instance == null) {
            instance = new TestResultsServiceImpl();
        }
        return instance;
    }

    private static class TestResultsServiceImpl implements TestResultsService {

        @Override
        public IWebService<TestResultList> buildPatientListRequest(PatientContext patientContext) {
            IWebService<TestResultList> webService = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();

            // The patient's own Interconnect URL is preferred; a null or whitespace-only value
            // falls through to the app-wide URL below.
            String baseUri = null;
            if (patientContext != null && patientContext.getPatient() != null) {
                baseUri = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }

            if (StringUtils.isNullOrWhiteSpace(baseUri)) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // Only the path is set on the builder, with no scheme or authority, so the built
            // string is the base value followed by whatever segment is appended.
            uriBuilder.encodedPath("" + baseUri);
            // When the patient does not implement IPEPatientIndex, no segment is appended and the
            // request goes to the base URL itself.
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                uriBuilder.appendEncodedPath(((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "/testList/");
            }
            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Unlike the URL steps, these lines read the user straight from patientContext, so the
            // context and its user must be non-null by this point.
            webService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());

            // A GET processor and no added parameters, matching the RequestFormat.Get annotation
            // on the interface.
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TestResultList.class, patientContext));

            return webService;
        }

        @Override
        public IWebService<TestResultList> buildPatientTestResultsRequest(PatientContext patientContext, LabMap[] nextLabMaps, boolean showExternal, boolean loadCachedH2GData) {
            IWebService<TestResultList> webService = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();

            String baseUri = null;
            if (patientContext != null && patientContext.getPatient() != null) {
                baseUri = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }

            if (StringUtils.isNullOrWhiteSpace(baseUri)) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The _2017 suffix goes on the base before the patient segment, matching the
            // Namespace_2017 annotation. For example, base B with patient index P gives
            // B_2017/P/TestResults/List.
            uriBuilder.encodedPath(baseUri + "_2017");
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                uriBuilder.appendEncodedPath(((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "/TestResults/List");
            }

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TestResultList.class, patientContext));

            // request parameters
            webService.addParameter("nextLabMaps", nextLabMaps);
            // These names match the @Parameter names on the interface, and each value is added
            // exactly as passed, with no defaulting.
            webService.addParameter("showExternal", showExternal);
            webService.addParameter("loadCachedH2GData", loadCachedH2GData);

            return webService;
        }

        /**
         * Same request as the patient variant, except that the base URL and patient index come
         * from an encounter context and two encounter identifiers are added.
         */
        @Override
        public IWebService<TestResultList> buildEncounterRequest(EncounterContext encounterContext, LabMap[] nextLabMaps, boolean showExternal, String nowEncounterCsn, String nowEncounterUci, boolean loadCachedH2GData) {
            IWebService<TestResultList> webService = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();

            // Base URL precedence is the encounter's own Interconnect URL, then the patient's if
            // the encounter's is null or blank, then the app-wide URL. For example, an encounter
            // with no URL and a patient with one uses the patient's.
            String baseUri = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUri = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrWhiteSpace(baseUri) && encounterContext.getPatient() != null) {
                    baseUri = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrWhiteSpace(baseUri)) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            uriBuilder.encodedPath(baseUri + "_2017");
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                uriBuilder.appendEncodedPath(((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "/TestResults/List");
            }

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // As in the patient variant, encounterContext and its user must be non-null here even
            // though the URL steps tolerated a null context.
            webService.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TestResultList.class, encounterContext));

            // request parameters
            webService.addParameter("nextLabMaps", nextLabMaps);
            webService.addParameter("showExternal", showExternal);
            // The CSN and UCI strings are added as passed, alongside the same parameters the
            // patient request sends.
            webService.addParameter("NowEncounterCSN", nowEncounterCsn);
            webService.addParameter("NowEncounterUCI", nowEncounterUci);
            webService.addParameter("loadCachedH2GData", loadCachedH2GData);

            return webService;
        }
    }
}
