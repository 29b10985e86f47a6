/*
 * Hands out one lazily created EncounterMedicationsService, whose only method builds a JSON web
 * request for a patient's encounter-specific medications. The request URL starts from the first
 * non-blank service base URL among the encounter, the patient and the app-wide UrlProvider, and
 * the patient index completes it. Authorization, locale and device headers come from the context's
 * user.
 */
package com.brivitra.patientengagement.medications;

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
import com.brivitra.patientengagement.medications.encounter.EncounterMedications;

/**
 * Provides the shared EncounterMedicationsService instance, which creates the backing web
 * requests for encounter-specific medications.
 */
public class EncounterMedicationsServiceProvider {
    private static EncounterMedicationsService instance;

    public static EncounterMedicationsService getInstance() {
        // The instance is created on first use and then kept in the static field, so every caller
        // shares the same one.
        if (instance == null) {
            instance = new DefaultEncounterMedicationsService();
        }

        return instance;
    }

    @SuppressWarnings("WeakerAccess")
    private static class DefaultEncounterMedicationsService implements EncounterMedicationsService {
        /**
         * Returns a new IWebService that when executed will call the web method to retrieve
         * encounter-specific medications.
         *
         * @return A new IWebService which will get the encounter-specific medications.
         */
        @Override
        public IWebService<EncounterMedications> createEncounterSpecificMedicationsRequest(EncounterContext encounterContext) {
            IWebService service = new WebService<EncounterMedications>();

            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUrl = null;

            // Precedence is the encounter's Interconnect URL, then the patient's when that is
            // blank, then the global one below; a null context skips straight to the global URL.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The suffix is joined to the base path with no separator, e.g. base "svc" becomes
            // "svc_2018".
            uriBuilder.encodedPath(baseUrl + "_2018");

            // appendEncodedPath inserts a slash when needed, so index 3 yields
            // "svc_2018/3/ClinicalInfo/GetEncounterSpecificMedications". A patient that is not an
            // IPEPatientIndex leaves only the base path.
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                uriBuilder.appendEncodedPath(((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "/ClinicalInfo/GetEncounterSpecificMedications");
            }

            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // From here on encounterContext and its user must be non-null, since both are
            // dereferenced without checks.
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor gets both the EncounterMedications class and the encounter
            // context alongside the JSON format.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(
                    ResponseFormat.JSON, EncounterMedications.class, encounterContext));

            return service;
        }
    }
}
