/*
 * Builds web-service objects for the inpatient schedule and for five kinds of schedule event
 * details, all through one lazily created shared implementation. Each builder method resolves a
 * base URL from the encounter, then the patient, then the global URL provider, adds a fixed suffix
 * and a patient-index endpoint path, and then sets the user agent, authorization, locale and
 * device headers, JSON request and response processors, and request parameters. The schedule
 * request carries a start and end date, while each detail request carries an event ID. Each method
 * returns its configured object to the caller.
 */
package com.brivitra.patientengagement.happeningsoon;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatient;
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
import com.brivitra.patientengagement.happeningsoon.model.AppointmentEventDetails;
import com.brivitra.patientengagement.happeningsoon.model.AppointmentEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.model.MedicationEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.model.NursingEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.model.ScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.model.SurgeryEventDetailsResponse;

import java.util.Date;

/**
 * In charge of providing all the Web Services required by HappeningSoon
 */
public class HappeningSoonWebServiceFactory {
    /**
     * Holds the one implementation handed out by getInstance; it stays null until the first call.
     */
    private static InpatientScheduleWebService instance;

    /**
     * Creates the implementation on the first call and returns that same object on every later
     * call, so the implementation holds no per-request state.
     */
    public static InpatientScheduleWebService getInstance() {
        if (instance == null) {
            instance = new HappeningSoonWebServiceImpl();
        }
        return instance;
    }

    /**
     * Six builder methods share the same sequence of steps and differ only in endpoint path,
     * response class and parameter set, so a change to URL resolution or headers has to be
     * repeated in every one of them.
     */
    private static class HappeningSoonWebServiceImpl implements InpatientScheduleWebService {
        @Override
        public IWebService<ScheduleResponse> getInpatientSchedule(EncounterContext encounterContext, String encounterCSN,
                                                                  String encounterUCI, Date start, Date end) {
            // A new object is created on each call, so two requests built here never share URL,
            // headers or parameters.
            IWebService<ScheduleResponse> inpatientScheduleWebService = new WebService<>();

            Uri.Builder builder = new Uri.Builder();

            // Starts as null so that, if every source below is missing or blank, the global
            // provider always gets the last word.
            String baseUrl = null;

            // Source order is encounter first, then patient; for example an encounter URL of only
            // spaces falls through, and a non-blank patient URL is then used.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                // Whitespace-only counts the same as null here, so a blank encounter URL never
                // blocks the patient URL.
                if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                    if (encounterContext.getPatient() != null) {
                        baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            // This fallback also covers a null encounterContext, since neither source above is
            // read in that case.
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The suffix is glued straight onto the base string with no separator, so a base
            // ending in /api becomes /api_2018; encodedPath keeps the base unescaped.
            builder.encodedPath(baseUrl + "_2018");

            if (encounterContext != null) {
                IPEPatient patient = encounterContext.getPatient();
                // Only patients that implement IPEPatientIndex add the index and endpoint path;
                // for any other patient, or a null context, the URL is just the base plus suffix
                // with no endpoint name.
                if (patient instanceof IPEPatientIndex) {
                    // appendEncodedPath adds a slash before the new text and does not escape it,
                    // so base /svc with index 12 gives
                    // /svc_2018/12/EncounterSchedule/GetInpatientSchedule.
                    builder.appendEncodedPath(((IPEPatientIndex) patient).getPatientIndex() +
                            "/EncounterSchedule/GetInpatientSchedule");
                }
            }

            // The builder has no scheme or authority set, so the resulting string is the path as
            // assembled; any scheme and host must already be part of the base URL.
            inpatientScheduleWebService.setUrl(builder.build().toString());
            inpatientScheduleWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Unlike the URL steps above, this line and the two headers below call
            // encounterContext.getUser() directly, so they need a non-null context and user; the
            // value is the token type word, a space, then the user's token.
            inpatientScheduleWebService.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            // Locale and device ID are sent as custom headers taken from the same user as the
            // token.
            inpatientScheduleWebService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            inpatientScheduleWebService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());
            // JSON is used in both directions; the response processor receives the target class
            // and the encounter context, and decodes replies as ScheduleResponse.
            inpatientScheduleWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            inpatientScheduleWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    ScheduleResponse.class, encounterContext));
            // CSN and UCI are passed through as given, with no blank or null check here.
            inpatientScheduleWebService.addParameter("NowEncounterCSN", encounterCSN);
            inpatientScheduleWebService.addParameter("NowEncounterUCI", encounterUCI);
            // Start and End are added as Date objects, so their wire format is decided by the JSON
            // request processor, not by this method.
            inpatientScheduleWebService.addParameter("Start", start);
            inpatientScheduleWebService.addParameter("End", end);

            return inpatientScheduleWebService;
        }

        /**
         * Follows the schedule builder's steps for the appointment event endpoint, decoding
         * replies as AppointmentEventDetails and sending EventID in place of the date range.
         */
        @Override
        public IWebService<AppointmentEventDetails> getInpatientAppointmentEventDetails(EncounterContext encounterContext, String encounterCSN, String encounterUCI, String eventID) {
            IWebService<AppointmentEventDetails> inpatientApptEventDetailsService = new WebService<>();

            Uri.Builder builder = new Uri.Builder();

            String baseUrl = null;

            // Same encounter-then-patient-then-provider base URL order as the schedule builder,
            // with blank values treated as missing.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                    if (encounterContext.getPatient() != null) {
                        baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2018");

            if (encounterContext != null) {
                IPEPatient patient = encounterContext.getPatient();
                // As above, the endpoint path is only added when the patient carries an index.
                if (patient instanceof IPEPatientIndex) {
                    builder.appendEncodedPath(((IPEPatientIndex) patient).getPatientIndex() +
                            "/EncounterSchedule/GetInpatientAppointmentEventDetails");
                }
            }

            inpatientApptEventDetailsService.setUrl(builder.build().toString());
            inpatientApptEventDetailsService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Requires a non-null context and user, as in the schedule builder.
            inpatientApptEventDetailsService.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            inpatientApptEventDetailsService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            inpatientApptEventDetailsService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());
            inpatientApptEventDetailsService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            inpatientApptEventDetailsService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    AppointmentEventDetails.class, encounterContext));
            inpatientApptEventDetailsService.addParameter("NowEncounterCSN", encounterCSN);
            inpatientApptEventDetailsService.addParameter("NowEncounterUCI", encounterUCI);
            // The event ID picks which event's details are fetched; it is passed through
            // unchecked.
            inpatientApptEventDetailsService.addParameter("EventID", eventID);

            return inpatientApptEventDetailsService;
        }

        /**
         * Follows the same steps for the medication administration event endpoint, decoding
         * replies as MedicationEventDetailsResponse.
         */
        @Override
        public IWebService<MedicationEventDetailsResponse> getInpatientMedAdminEventDetails(EncounterContext encounterContext, String encounterCSN, String encounterUCI, String eventID) {
            IWebService<MedicationEventDetailsResponse> inpatientMedAdminDetailsService = new WebService<>();

            Uri.Builder builder = new Uri.Builder();

            String baseUrl = null;

            // Base URL resolution repeats the schedule builder's order and blank handling.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                    if (encounterContext.getPatient() != null) {
                        baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2018");

            if (encounterContext != null) {
                IPEPatient patient = encounterContext.getPatient();
                if (patient instanceof IPEPatientIndex) {
                    builder.appendEncodedPath(((IPEPatientIndex) patient).getPatientIndex() +
                            "/EncounterSchedule/GetInpatientMedAdminEventDetails");
                }
            }

            inpatientMedAdminDetailsService.setUrl(builder.build().toString());
            inpatientMedAdminDetailsService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Same authorization and header requirements as the other builders.
            inpatientMedAdminDetailsService.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            inpatientMedAdminDetailsService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            inpatientMedAdminDetailsService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());
            inpatientMedAdminDetailsService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            inpatientMedAdminDetailsService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    MedicationEventDetailsResponse.class, encounterContext));
            inpatientMedAdminDetailsService.addParameter("NowEncounterCSN", encounterCSN);
            inpatientMedAdminDetailsService.addParameter("NowEncounterUCI", encounterUCI);
            // The event ID is sent with the encounter CSN and UCI and no date range.
            inpatientMedAdminDetailsService.addParameter("EventID", eventID);

            return inpatientMedAdminDetailsService;
        }

        /**
         * Follows the same steps for the surgery event endpoint; replies are decoded as
         * NursingEventDetailsResponse, the class passed to the response processor below.
         */
        @Override
        public IWebService<NursingEventDetailsResponse> getInpatientSurgeryEventDetails(EncounterContext encounterContext, String encounterCSN, String encounterUCI, String eventID) {
            IWebService<NursingEventDetailsResponse> inpatientSurgeryDetailsService = new WebService<>();

            Uri.Builder builder = new Uri.Builder();

            String baseUrl = null;

            // Base URL resolution repeats the schedule builder's order and blank handling.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                    if (encounterContext.getPatient() != null) {
                        baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2018");

            if (encounterContext != null) {
                IPEPatient patient = encounterContext.getPatient();
                if (patient instanceof IPEPatientIndex) {
                    builder.appendEncodedPath(((IPEPatientIndex) patient).getPatientIndex() +
                            "/EncounterSchedule/GetInpatientSurgeryEventDetails");
                }
            }

            inpatientSurgeryDetailsService.setUrl(builder.build().toString());
            inpatientSurgeryDetailsService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            inpatientSurgeryDetailsService.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            inpatientSurgeryDetailsService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            inpatientSurgeryDetailsService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());
            inpatientSurgeryDetailsService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The class given here sets the declared result type of the returned service.
            inpatientSurgeryDetailsService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    NursingEventDetailsResponse.class, encounterContext));
            inpatientSurgeryDetailsService.addParameter("NowEncounterCSN", encounterCSN);
            inpatientSurgeryDetailsService.addParameter("NowEncounterUCI", encounterUCI);
            inpatientSurgeryDetailsService.addParameter("EventID", eventID);

            return inpatientSurgeryDetailsService;
        }

        /**
         * Follows the same steps for the task event endpoint; replies are decoded as
         * SurgeryEventDetailsResponse, the class passed to the response processor below.
         */
        @Override
        public IWebService<SurgeryEventDetailsResponse> getInpatientTaskEventDetails(EncounterContext encounterContext, String encounterCSN, String encounterUCI, String eventID) {
            IWebService<SurgeryEventDetailsResponse> inpatientTaskDetailsService = new WebService<>();

            Uri.Builder builder = new Uri.Builder();

            String baseUrl = null;

            // Base URL resolution repeats the schedule builder's order and blank handling.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                    if (encounterContext.getPatient() != null) {
                        baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2018");

            if (encounterContext != null) {
                IPEPatient patient = encounterContext.getPatient();
                if (patient instanceof IPEPatientIndex) {
                    builder.appendEncodedPath(((IPEPatientIndex) patient).getPatientIndex() +
                            "/EncounterSchedule/GetInpatientTaskEventDetails");
                }
            }

            inpatientTaskDetailsService.setUrl(builder.build().toString());
            inpatientTaskDetailsService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Same authorization and header requirements as the other builders.
            inpatientTaskDetailsService.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            inpatientTaskDetailsService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            inpatientTaskDetailsService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());
            inpatientTaskDetailsService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            inpatientTaskDetailsService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    SurgeryEventDetailsResponse.class, encounterContext));
            inpatientTaskDetailsService.addParameter("NowEncounterCSN", encounterCSN);
            inpatientTaskDetailsService.addParameter("NowEncounterUCI", encounterUCI);
            inpatientTaskDetailsService.addParameter("EventID", eventID);

            return inpatientTaskDetailsService;
        }

        /**
         * Follows the same steps for the user event endpoint, decoding replies as
         * AppointmentEventDetailsResponse and sending the event ID with the encounter CSN and UCI.
         */
        @Override
        public IWebService<AppointmentEventDetailsResponse> getInpatientUserEventDetails(EncounterContext encounterContext, String encounterCSN, String encounterUCI, String eventID) {
            IWebService<AppointmentEventDetailsResponse> inpatientUserEventDetailsService = new WebService<>();

            Uri.Builder builder = new Uri.Builder();

            String baseUrl = null;

            // Base URL resolution repeats the schedule builder's order and blank handling.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                    if (encounterContext.getPatient() != null) {
                        baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2018");

            if (encounterContext != null) {
                IPEPatient patient = encounterContext.getPatient();
                if (patient instanceof IPEPatientIndex) {
                    // With an indexed patient the path ends in GetInpatientUserEventDetails after
                    // the index; otherwise it stops at the suffixed base.
                    builder.appendEncodedPath(((IPEPatientIndex) patient).getPatientIndex() +
                            "/EncounterSchedule/GetInpatientUserEventDetails");
                }
            }

            inpatientUserEventDetailsService.setUrl(builder.build().toString());
            inpatientUserEventDetailsService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Requires a non-null context and user, as in the other builders.
            inpatientUserEventDetailsService.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            inpatientUserEventDetailsService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocaleString());
            inpatientUserEventDetailsService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());
            inpatientUserEventDetailsService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            inpatientUserEventDetailsService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    AppointmentEventDetailsResponse.class, encounterContext));
            inpatientUserEventDetailsService.addParameter("NowEncounterCSN", encounterCSN);
            inpatientUserEventDetailsService.addParameter("NowEncounterUCI", encounterUCI);
            inpatientUserEventDetailsService.addParameter("EventID", eventID);

            return inpatientUserEventDetailsService;
        }
    }
}
