/*
 * Builds configured web service requests for provider data and returns them to the caller.
 * getInstance lazily creates one shared implementation. Each of its five methods follows the same
 * steps: resolve a base URL, add the namespace year as a suffix, and append the patient index and
 * endpoint path. It then sets the user agent, authorization, locale and device headers, the JSON
 * request and response processors, and the request parameters. The encounter methods try the
 * encounter URL, then the patient URL, then the app-wide URL from UrlProvider; the patient method
 * skips the encounter step.
 */
package com.brivitra.patientengagement.careteam;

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

/**
 * Provides the provider web services, both in the context of a given encounter
 * and outside the context of an encounter.
 */
public class ProviderWebServices {

    /** The single instance of the api class */
    private static ProviderWebService instance;

    /** @return The provider web service instance */
    public static ProviderWebService getInstance() {

        // Created on first use, so nothing is built until a provider request is needed; every
        // later call returns this same object.
        if(instance == null) {

            // This private nested class is the only implementation here, so callers reach it only
            // through getInstance and the interface type.
            instance = new ProviderWebServicesImpl();
        }

        return instance;
    }

    /**
     * Implementation class for the provider web service
     */
    private static class ProviderWebServicesImpl implements ProviderWebService {

        @Override
        public IWebService<ProviderBioResponse> getProviderBioDetails(EncounterContext encounterContext, String nowEncounterCsn, String nowEncounterUci, String providerId) {
            //Initiate API call
            IWebService<ProviderBioResponse> service = new WebService<>();

            //Build URL from url, and append API endpoint
            Uri.Builder webServiceEndpoint = new Uri.Builder();

            // Stays null until a source supplies a URL; each fallback below runs only while the
            // value is null or whitespace.
            String url = null;

            if (encounterContext != null) {
                // First choice is the URL stored on the encounter itself.
                if (encounterContext.getEncounter() != null) {
                    url = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                // A blank encounter URL counts as missing, so whitespace never reaches the path.
                if (StringUtils.isNullOrWhiteSpace(url)) {
                    if (encounterContext.getPatient() != null) {
                        url = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            // Last resort, also taken when encounterContext is null: the app-wide URL from
            // UrlProvider.
            if (StringUtils.isNullOrWhiteSpace(url)) {
                url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The year is joined straight onto the base with no separator, so a base ending in
            // Service becomes Service_2019; encodedPath keeps the string as given, without
            // escaping.
            webServiceEndpoint.encodedPath(url+"_2019");

            // The patient index and endpoint are appended only for patients that implement
            // IPEPatientIndex; otherwise the URL is just the suffixed base. For patient index 3,
            // appendEncodedPath adds a slash, giving the suffixed base followed by
            // /3/ClinicalInfo/GetEncounterSpecificProviderBioDetails.
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                webServiceEndpoint.appendEncodedPath(((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "/ClinicalInfo/GetEncounterSpecificProviderBioDetails");
            }

            //Set URL endpoint
            service.setUrl(webServiceEndpoint.build().toString());

            //Set standard headers
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The token gets a fixed scheme word and a space in front of it, forming the
            // Authorization value.
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            // The locale and device ID come from the context's user rather than from the patient.
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());

            //Set encoding mechanisms for request and response
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response class tells the processor what to build from the JSON, and the context
            // is handed along with it.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ProviderBioResponse.class, encounterContext));

            //Add parameters for API
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            // These parameter names match the @Parameter names declared on the interface method.
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            // Each value is passed exactly as the caller gave it; no check is made for null or
            // blank IDs.
            service.addParameter("ProviderID", providerId);

            // No call in this method executes the request; it is returned configured.
            return service;
        }

        /**
         * Built exactly like getProviderBioDetails with the 2019 suffix. Only the endpoint path,
         * the response class and the third parameter differ, so a change to the URL or header
         * rules must be made in all five methods.
         */
        @Override
        public IWebService<EncounterProvidersResponse> getEncounterProviders(EncounterContext encounterContext, String nowEncounterCsn, String nowEncounterUci, boolean shouldGetRtlsProviders) {
            //Initiate API call
            IWebService<EncounterProvidersResponse> service = new WebService<>();

            //Build URL from url, and append API endpoint
            Uri.Builder webServiceEndpoint = new Uri.Builder();

            String url = null;

            // Same URL order as the bio request: encounter, then patient, then app-wide.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    url = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(url)) {
                    if (encounterContext.getPatient() != null) {
                        url = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrWhiteSpace(url)) {
                url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // Same 2019 suffix as the bio request, matching the interface's Namespace_2019.
            webServiceEndpoint.encodedPath(url+"_2019");

            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                // With patient index 7, the path becomes the suffixed base followed by
                // /7/ClinicalInfo/GetEncounterSpecificProviders.
                webServiceEndpoint.appendEncodedPath(((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "/ClinicalInfo/GetEncounterSpecificProviders");
            }

            //Set URL endpoint
            service.setUrl(webServiceEndpoint.build().toString());

            //Set standard headers
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());

            //Set encoding mechanisms for request and response
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Parses into EncounterProvidersResponse, whose entries are CareTeamMember objects.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EncounterProvidersResponse.class, encounterContext));

            //Add parameters for API
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            // The boolean is added as-is; how it is encoded is left to the JSON request processor.
            service.addParameter("ShouldGetRTLSProviders", shouldGetRtlsProviders);

            return service;
        }

        /**
         * A patient-level request with no encounter step: only the patient's URL or the app-wide
         * URL is used, with the 2016 suffix.
         */
        @Override
        public IWebService<ProvidersResponse> getProviders(PatientContext patientContext, String[] sources, String[] actions, boolean showExternal) {
            //Initiate API call
            IWebService<ProvidersResponse> service = new WebService<>();

            //Build URL from url, and append API endpoint
            Uri.Builder webServiceEndpoint = new Uri.Builder();

            String url = null;

            // A null context or patient leaves url null, so the request falls through to the
            // app-wide URL.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    url = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrWhiteSpace(url)) {
                url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The 2016 suffix here matches Namespace_2016 on the interface and differs from the
            // 2019 and 2018 suffixes that the encounter requests use.
            webServiceEndpoint.encodedPath(url+"_2016");

            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                // Appends /ClinicalInfo/GetProviders after the index; without IPEPatientIndex, the
                // path stops at the suffixed base.
                webServiceEndpoint.appendEncodedPath(((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "/ClinicalInfo/GetProviders");
            }

            //Set URL endpoint
            service.setUrl(webServiceEndpoint.build().toString());

            //Set standard headers
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The headers come from the patient context's user, as in the encounter requests.
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());

            //Set encoding mechanisms for request and response
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ProvidersResponse.class, patientContext));

            //Add parameters for API
            service.addParameter("Sources", sources);
            // Sources and Actions are added even when null, as the interface permits both to be
            // null.
            service.addParameter("Actions", actions);
            // The key is lowercase showExternal, unlike the capitalized keys elsewhere, matching
            // the interface.
            service.addParameter("showExternal", showExternal);

            return service;
        }

        //2018
        @Override
        public IWebService<ProviderBioResponse> getProviderBioDetails2018(EncounterContext encounterContext, String nowEncounterCsn, String nowEncounterUci, String providerId) {
            //Initiate API call
            IWebService<ProviderBioResponse> service = new WebService<>();

            //Build URL from url, and append API endpoint
            Uri.Builder webServiceEndpoint = new Uri.Builder();

            // The 2018 bio request repeats getProviderBioDetails line for line except for the
            // _2018 suffix below, so both produce the same ProviderBioResponse shape.
            String url = null;

            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    url = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(url)) {
                    if (encounterContext.getPatient() != null) {
                        url = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrWhiteSpace(url)) {
                url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // A base ending in Service becomes Service_2018 here instead of Service_2019.
            webServiceEndpoint.encodedPath(url+"_2018");

            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                webServiceEndpoint.appendEncodedPath(((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "/ClinicalInfo/GetEncounterSpecificProviderBioDetails");
            }

            //Set URL endpoint
            service.setUrl(webServiceEndpoint.build().toString());

            //Set standard headers
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());

            //Set encoding mechanisms for request and response
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Reuses ProviderBioResponse, so callers handle the 2018 and 2019 bio results the same
            // way.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ProviderBioResponse.class, encounterContext));

            //Add parameters for API
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            // Uses the same NowEncounterCSN, NowEncounterUCI and ProviderID keys as the 2019
            // request.
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            service.addParameter("ProviderID", providerId);

            return service;
        }

        /**
         * Mirrors getEncounterProviders with the _2018 suffix and EncounterProvidersResponse2018,
         * so the result holds AboutMeProfile entries instead of CareTeamMember entries.
         */
        @Override
        public IWebService<EncounterProvidersResponse2018> getEncounterProviders2018(EncounterContext encounterContext, String nowEncounterCsn, String nowEncounterUci, boolean shouldGetRtlsProviders) {
            //Initiate API call
            IWebService<EncounterProvidersResponse2018> service = new WebService<>();

            //Build URL from url, and append API endpoint
            Uri.Builder webServiceEndpoint = new Uri.Builder();

            String url = null;

            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    url = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(url)) {
                    if (encounterContext.getPatient() != null) {
                        url = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrWhiteSpace(url)) {
                url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            webServiceEndpoint.encodedPath(url+"_2018");

            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                webServiceEndpoint.appendEncodedPath(((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "/ClinicalInfo/GetEncounterSpecificProviders");
            }

            //Set URL endpoint
            service.setUrl(webServiceEndpoint.build().toString());

            //Set standard headers
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());

            //Set encoding mechanisms for request and response
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Must match the IWebService type parameter declared above, or the processor's output
            // would not be the type that callers read.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EncounterProvidersResponse2018.class, encounterContext));

            //Add parameters for API
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            // The same flag as the 2019 provider list request.
            service.addParameter("ShouldGetRTLSProviders", shouldGetRtlsProviders);

            return service;
        }
    }
}
