/*
 * Decides which appointment actions the session's feature flags allow, and sends appointment,
 * visit-guide, wait-list, offer and confirmation requests. Each loader builds a ServiceRequest
 * around an anonymous ResponseCallback, picks a service version and endpoint from SessionStore
 * feature checks, and sends an XML body from one of the private build*Request helpers. It then
 * forwards the parsed model, or a ServiceError, to a caller-supplied callback interface declared
 * at the bottom. Most requests pass SessionStore.getLocalUserIndex(); the detail and cached-string
 * loaders accept a patient index, where a negative value means that user. The cancel and
 * reschedule options come from combining canReschedule with getContactMethod.
 */
package epic.mychart.android.library.appointments.Services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.SchedulingMode;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.ServiceResponse;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * AppointmentRequests
 * Service requests for appointments
 */
public final class AppointmentRequests
{
    /**
     * Returns true if appointment details are supported
     *
     * @return true if appointment details are supported
     */
    public static boolean isApptDetailsEnabled()
    {
        // Only the APPTDETAILS session feature is consulted, so the answer changes with the
        // logged-in session and no server call is made.
        return (SessionStore.hasFeature("APPTDETAILS"));
    }

    /**
     * Returns whether scheduling is enabled.
     */
    public static boolean isSchedulingEnabled()
    {
        // Either path counts here; getSchedulingMode decides which one wins when both are on.
        return isWebSchedulingEnabled() || isNativeSchedulingEnabled();
    }

    /**
     * Returns scheduling mode currently enabled
     *
     * @return enum representing the scheduling mode
     */
    public static SchedulingMode getSchedulingMode()
    {
        // Native is checked first, so a session with both MOBSCHED and a web scheduling feature
        // gets NATIVE; UNALLOWED is returned only when neither check passes.
        if (isNativeSchedulingEnabled())
        {
            return SchedulingMode.NATIVE;
        }
        if (isWebSchedulingEnabled())
        {
            return SchedulingMode.WEB;
        }
        return SchedulingMode.UNALLOWED;
    }

    /**
     * Returns whether native scheduling is enabled.
     * Returns true if native scheduling is enabled.
     */
    private static boolean isNativeSchedulingEnabled()
    {
        return SessionStore.hasFeature("MOBSCHED");
    }

    /**
     * Returns whether web scheduling is enabled.
     * Returns true if web scheduling is enabled.
     */
    public static boolean isWebSchedulingEnabled()
    {
        // Any one of the three scheduling features is enough, but only together with
        // mobile-optimized web; without it, web scheduling is off even when all three features are
        // present.
        return (SessionStore.hasFeature("APPTSCHEDULE") ||
                SessionStore.hasFeature("MAKEAPPT") ||
                SessionStore.hasFeature("TKTSCHED")) &&
                WebRequestHelper.isMobileOptimizedWebEnabled();
    }

    /**
     * The guards run in this order and each returns false at once: a cancel request already sent,
     * no RESCHEDULEAPPT feature, no mobile-optimized web, component appointments present, or an
     * appointment reporting isOrganizationActive while the session disallows external reschedules.
     * Only when every guard passes does the appointment's own canReschedule decide the result.
     */
    private static boolean canReschedule(@NonNull Appointment appt)
    {
        if (appt.isCancelRequestSent())
        {
            return false;
        }
        // check feature
        if (!SessionStore.hasFeature("RESCHEDULEAPPT"))
        {
            return false;
        }

        // check optimized web enabled
        if (!WebRequestHelper.isMobileOptimizedWebEnabled())
        {
            return false;
        }

        if (appt.hasComponentAppointments())
        {
            return false;
        }

        if (appt.isOrganizationActive() && !SessionStore.isExternalRescheduleAllowed())
        {
            return false;
        }

        return appt.canReschedule();
    }

    /**
     * True for DIRECT, REQUEST or CALL, so it follows every branch of getContactMethod.
     */
    public static boolean hasContactMethod(@NonNull Appointment appt)
    {
        return (getContactMethod(appt) != ContactMethod.NONE);
    }

    @NonNull
    public static ContactMethod getContactMethod(@NonNull Appointment appt)
    {
        // hasPhoneNumber is taken from appt.hasLocationName(), and that value alone decides
        // whether CALL can be offered.
        boolean hasPhoneNumber = appt.hasLocationName();
        boolean hasProvider = SessionStore.hasProviderPhotos();
        // For an appointment that does not report isOrganizationActive, this is always true;
        // otherwise it needs the 2018 XORG_TELEHEALTH feature.
        boolean hasXOrg = SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.XORG_TELEHEALTH) ||
                !appt.isOrganizationActive();
        // noProvider holds when either flag above is false.
        boolean noProvider = !hasProvider || !hasXOrg;

        // Once a cancel request is sent or noProvider holds, DIRECT and REQUEST are never
        // returned. Example: canCancelDirect true, provider photos off and a location name present
        // gives CALL; the same case without a location name gives NONE.
        if (appt.isCancelRequestSent() ||
                noProvider)
        {
            if (hasPhoneNumber)
            {
                return ContactMethod.CALL;
            }
            else
            {
                return ContactMethod.NONE;
            }
        }
        // Otherwise the precedence is DIRECT, then REQUEST, then CALL; NONE comes back only when
        // the appointment can't be cancelled in either way and has no location name.
        if (appt.canCancelDirect())
        {
            return ContactMethod.DIRECT;
        }
        else if (appt.canCancel())
        {
            return ContactMethod.REQUEST;
        }
        else if (hasPhoneNumber)
        {
            return ContactMethod.CALL;
        }
        return ContactMethod.NONE;
    }

    @NonNull
    public static CancelOrReschedule getCancelRescheduleOption(@NonNull Appointment appt)
    {
        // Both checks always run, and the pair maps to one of four values. Example: reschedulable
        // with no contact method gives RESCHEDULE; neither gives NONE.
        boolean canReschedule = canReschedule(appt);
        boolean hasContact = hasContactMethod(appt);

        if (canReschedule && hasContact)
        {
            return CancelOrReschedule.CANCEL_RESCHEDULE;
        }
        else if (canReschedule)
        {
            return CancelOrReschedule.RESCHEDULE;
        }
        else if (hasContact)
        {
            return CancelOrReschedule.CANCEL;
        }
        return CancelOrReschedule.NONE;
    }

    /**
     * Gets the time zone display string for the given appointment and timezone
     *
     * @param tz the appointment timezone
     * @return the timezone string (for display)
     */
    public static String getTimeZoneDisplayName(TimeZone tz, Date appointmentTime)
    {
        // A null zone falls back to the device default, so an appointment without its own zone is
        // shown in local time naming.
        if (tz == null)
        {
            tz = TimeZone.getDefault();
        }

        // Daylight naming is used only if the zone observes DST and the appointment instant, not
        // the current time, falls inside it. Example: a January appointment in a northern zone
        // gets the standard short name even when viewed in July.
        boolean isDaylight = tz.useDaylightTime() && tz.inDaylightTime(appointmentTime);
        // The short form is produced in the locale from LocaleUtil rather than the JVM default.
        String result = tz.getDisplayName(isDaylight, TimeZone.SHORT, LocaleUtil.getLocale());

        return result;
    }

    /**
     * Load future appointments
     */
    public static void loadFutureAppointments(@NonNull final FutureAppointmentsCallback callback)
    {
        // With the 2017 H2G feature, the 2017 service returns a raw ServiceResponse, so the body
        // is parsed here and the response's organization list is passed along. Otherwise an older
        // request is used, which ServiceRequest parses itself into AppointmentListResponse.
        if (SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.H2G_ENABLED))
        {
            ServiceRequest<ServiceResponse> request = new ServiceRequest<>(new ResponseCallback<ServiceResponse>() {
                @Override
                public void onSuccess(ServiceResponse value) {
                    AppointmentListResponse response = new AppointmentListResponse();
                    try {
                        // The root element must be GetFutureAppointmentsResponse; a body that
                        // fails to parse reaches the caller as onError with a null error rather
                        // than a ServiceError.
                        response.readFromXml(XmlUtils.createParser(value.getBody()), "GetFutureAppointmentsResponse");
                        callback.onFutureAppointmentsLoaded(response, value.getOrganizationInfoList());
                    } catch (IOException | XmlPullParserException e) {
                        // Error reading the XML.
                        callback.onError(null);
                    }
                }

                @Override
                public void onError(ServiceError value) {
                    callback.onError(value);
                }
            });
            request.setVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);

            // Leave ED visits out of the visit categories unless upcoming ED visits are enabled
            boolean hideUpcomingEDVisits = !SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.UPCOMING_ED_VISITS);

            try
            {
                request.setResultClass(epic.mychart.android.library.sharedmodel.ServiceResponse.class);
                // Arguments: external appointments shown, ED visits filtered per the flag above,
                // and isHelloPatient false.
                request.sendRequest("Visits/FutureAppointments", buildFutureAppointmentsRequest(true,
                        hideUpcomingEDVisits, false), SessionStore.getLocalUserIndex());
            }
            catch (IOException e)
            {
                // Building the body can throw IOException; it is wrapped and reported through the
                // same onError the server errors use.
                callback.onError(new ServiceError(e));
            }
        }
        else
        {
            // Users with auto waitlist enabled use the 2014 service
            boolean loadDetails = SessionStore.hasFeatures2014(AuthenticateResponse.AccessFeature.AutoWaitList);

            // No organization info comes back on this path, so an empty list is passed to keep the
            // callback's @NonNull contract.
            ServiceRequest<AppointmentListResponse> request = new ServiceRequest<>(new ResponseCallback<AppointmentListResponse>()
            {
                @Override
                public void onSuccess(AppointmentListResponse value)
                {
                    callback.onFutureAppointmentsLoaded(value, new ArrayList<OrganizationInfo>());
                }

                @Override
                public void onError(ServiceError e)
                {
                    callback.onError(e);
                }
            });

            // The defaults are the 2012 endpoint and root; the auto-wait-list feature switches all
            // three values to the 2014 Visits endpoint, whose root matches the H2G branch.
            String endpoint = "futureAppointments";
            String rootNode = "AppointmentListResult";
            ServiceRequest.ServiceVersion version = ServiceRequest.ServiceVersion.MyChart_2012_Service;

            if (loadDetails)
            {
                endpoint = "Visits/FutureAppointments";
                rootNode = "GetFutureAppointmentsResponse";
                version = ServiceRequest.ServiceVersion.MyChart_2014_Service;
            }

            request.setVersion(version);
            // Neither older endpoint gets a request body.
            request.sendRequest(endpoint, null, AppointmentListResponse.class, rootNode, SessionStore.getLocalUserIndex());
        }
    }

    /**
     * Loads the cached future appointments response as a string.
     *
     * @param patientIndex The index of the patient, or -1 for the currently selected user.
     * @param callback     A StringCallback that handles a cached or error response for the request.
     */
    public static void loadFutureAppointmentStrings(int patientIndex, final StringCallback callback)
    {
        // The callback may be null; every path checks it before calling.
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                if (callback != null)
                {
                    callback.onStringLoaded(result);
                }
            }

            @Override
            public void onError(ServiceError e)
            {
                // Errors flagged as cached are dropped without any callback, so the caller hears
                // only of errors that are not flagged that way.
                if (callback != null && !e.isCached())
                {
                    callback.onError(e);
                }
            }
        });

        ServiceRequest.ServiceVersion version = ServiceRequest.ServiceVersion.MyChart_2017_Service;
        // Any negative index, not only -1, resolves to the local user.
        if (patientIndex < 0)
        {
            patientIndex = SessionStore.getLocalUserIndex();
        }
        request.setVersion(version);
        request.setCacheOnly(true);
        try
        {
            // The body asks for internal appointments only (showExternal false), with ED visits
            // hidden and isHelloPatient true.
            request.sendRequest("Visits/FutureAppointments", buildFutureAppointmentsRequest(false, true, true), patientIndex);
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onError(new ServiceError(e));
            }
        }
    }

    /**
     * Returns true if recent appointments are supported
     *
     * @return true if recent appointments are supported
     */
    public static boolean isRecentAppointmentsEnabled()
    {
        return SessionStore.hasFeature("RECENTAPPTS") ||
                SessionStore.hasFeature("RECENTVISITS");
    }

    /**
     * Returns true if either appointment review or auto waitlist are supported
     *
     * @return true if either appointment review or auto waitlist are supported
     */
    public static boolean isWaitListOrReviewEnabled()
    {
        return (SessionStore.hasFeature("AUTOWAITLIST") ||
                SessionStore.hasFeature("APPTREVIEW"));
    }

    /**
     * Loads the appointment details from the server
     */
    public static void loadAppointmentDetails(String appointmentId, boolean isEncrypted,
                                              OrganizationInfo organization,
                                              @NonNull final AppointmentCallback callback)
    {
        // Passing -1 makes the detail request resolve to the local user index.
        loadAppointmentDetailsWithTimeout(appointmentId, isEncrypted, -1, organization, callback);
    }

    /**
     * Loads the appointment details from the server
     *
     * @param contactId    contact id of the appointment to load
     * @param encrypted    true if contact ID is encrypted
     * @param patientIndex index of the patient, or -1 for the current user
     * @param organization organization of the appointment, or null
     * @param callback     callback for loading response
     */
    public static void loadAppointmentDetailsWithTimeout(@NonNull String contactId, boolean encrypted, int patientIndex,
                                                         @Nullable OrganizationInfo organization,
                                                         @NonNull final AppointmentCallback callback)
    {
        ServiceRequest<ServiceResponse> request = new ServiceRequest<>(new ResponseCallback<ServiceResponse>()
        {
            @Override
            public void onSuccess(ServiceResponse result)
            {
                Appointment appointment = new Appointment();
                try
                {
                    // The body is read with root element Appointment; a parse failure reaches the
                    // caller as onError(null).
                    appointment.readFromXml(XmlUtils.createParser(result.getBody()), "Appointment");
                    callback.onAppointmentLoaded(appointment);
                }
                catch (XmlPullParserException | IOException e)
                {
                    callback.onError((ServiceError)null);
                }
            }

            @Override
            public void onError(ServiceError error)
            {
                callback.onError(error);
            }
        });

        // Either 2017 feature selects the 2017 service; without both, the 2014 service is used.
        if (SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.APPOINTMENT_FDI_LINKS) ||
                SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.H2G_ENABLED))
        {
            request.setVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        }
        else
        {
            request.setVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
        }

        if (patientIndex < 0)
        {
            patientIndex = SessionStore.getLocalUserIndex();
        }

        try
        {
            request.setResultClass(epic.mychart.android.library.sharedmodel.ServiceResponse.class);
            // The details request is keyed by the CSN with its encryption flag, plus the
            // organization's external flag and ID.
            request.sendRequest("Visits/FutureAppointmentDetails", buildFutureAppointmentDetailsRequest(contactId, encrypted, organization), patientIndex);
        }
        catch (IOException e)
        {
            callback.onError(new ServiceError(e));
        }
    }

    /**
     * Load past appointment details
     *
     * @param contactId appointment DAT
     */
    public static void loadPastAppointmentDetails(String contactId, OrganizationInfo organization,
                                                  @NonNull final PastAppointmentCallback callback)
    {
        // Same H2G split as loadFutureAppointments: the 2017 body-based service, or the older
        // fetchRecords call keyed only by the contact id.
        if (SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.H2G_ENABLED))
        {
            ServiceRequest<ServiceResponse> request = new ServiceRequest<>(new ResponseCallback<ServiceResponse>() {
                @Override
                public void onSuccess(ServiceResponse value) throws Throwable {
                    PastAppointment pastAppointment = new PastAppointment();
                    pastAppointment.readFromXml(XmlUtils.createParser(value.getBody()), "GetPastAppointmentDetailsResponse");
                    callback.onPastAppointmentLoaded(pastAppointment);
                }

                @Override
                public void onError(ServiceError value) {
                    callback.onError(value);
                }
            });
            request.setVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);

            try
            {
                request.setResultClass(ServiceResponse.class);
                // organization must be non-null on this path, because
                // buildPastAppointmentDetailsRequest reads its fields directly.
                request.sendRequest("Visits/PastAppointmentDetails", buildPastAppointmentDetailsRequest(contactId, organization), SessionStore.getLocalUserIndex());
            }
            catch (IOException e)
            {
                callback.onError(new ServiceError(e));
            }
        }
        else
        {
            ServiceRequest<PastAppointment> request = new ServiceRequest<>(new ResponseCallback<PastAppointment>()
            {
                @Override
                public void onSuccess(PastAppointment value)
                {
                    callback.onPastAppointmentLoaded(value);
                }

                @Override
                public void onError(ServiceError e)
                {
                    callback.onError(e);
                }
            });
            String[] parms = {
                    contactId
            };
            // The older path asks for the encounter record with root Encounter; organization is
            // not sent.
            request.fetchRecords("encounter", parms, PastAppointment.class, "Encounter");
        }
    }

    /**
     * Loads the visit guide
     *
     * @param callback response callback
     */
    public static void loadVisitGuide(final VisitGuideCallback callback)
    {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String value) {
                // The raw string is parsed into GetVisitGuideResponse with root
                // GetPatientVisitGuideResponse and handed to the caller exactly as
                // XmlUtils.parseObject returns it.
                GetVisitGuideResponse response = XmlUtils.parseObject(value, "GetPatientVisitGuideResponse", GetVisitGuideResponse.class);
                callback.onVisitGuideLoaded(response);
            }

            @Override
            public void onError(ServiceError value) {
                callback.onError(value);
            }
        });
        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        request.sendRequest("visits/guide", SessionStore.getLocalUserIndex());
    }

    /**
     * Loads the next page(s) of past appointments
     *
     * @param incrementalLoadingTrackers Incremental loading tracker from the past appointments from which to start loading
     */
    public static void loadPastAppointments(@Nullable List<IncrementalLoadingTracker> incrementalLoadingTrackers,
                                            @NonNull final PastAppointmentsCallback callback)
    {
        ServiceRequest<ServiceResponse> request = new ServiceRequest<>(new ResponseCallback<ServiceResponse>() {
            @Override
            public void onSuccess(ServiceResponse value) {
                AppointmentListResponse response = new AppointmentListResponse();

                try {
                    // The appointments, the updated trackers and the organization list go back
                    // together with ServiceResponse.hasMore; the caller feeds those trackers into
                    // the next call to continue paging.
                    response.readFromXml(XmlUtils.createParser(value.getBody()), "GetPastAppointmentsResponse");
                    callback.onPastAppointmentsLoaded(response.getAppointments(), response.getIncrementalLoadingTrackers(),
                            value.getOrganizationInfoList(), value.hasMore());
                } catch (Exception e) {
                    // The catch also covers exceptions thrown by the caller's own
                    // onPastAppointmentsLoaded, which then arrive as a wrapped ServiceError.
                    callback.onError(new ServiceError(e));
                }
            }

            @Override
            public void onError(ServiceError value) {
                callback.onError(value);
            }
        });
        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);

        try
        {
            // Caching is off for every paging request, and the body also asks the server for
            // cached H2G data.
            request.setCacheEnabled(false);
            request.setResultClass(epic.mychart.android.library.sharedmodel.ServiceResponse.class);
            // Null trackers produce an empty nextAppointmentMap element, which is how a first page
            // is requested.
            request.sendRequest("Visits/PastAppointments", buildPastAppointmentsRequest(incrementalLoadingTrackers), SessionStore.getLocalUserIndex());
        }
        catch (Exception e)
        {
            callback.onError(new ServiceError(e));
        }
    }

    /**
     * Loads the next page(s) of past appointments
     *
     * @param dat The encrypted DAT of the last record on the previous page
     */
    public static void loadPastAppointmentsPage(@Nullable String dat, @NonNull final AppointmentPageCallback callback)
    {
        ServiceRequest<PagedResult<Appointment>> request = new ServiceRequest<>(new ResponseCallback<PagedResult<Appointment>>() {
            @Override
            public void onSuccess(PagedResult<Appointment> appointmentPagedResult) {
                HashMap<String, String> metadata = appointmentPagedResult.getMetadata();
                // The next-page token is the LoadMoreDAT metadata entry; it is null when metadata
                // is absent or has no such key.
                String loadMoreDat = (metadata != null ? metadata.get("LoadMoreDAT") : null);
                callback.onPageLoaded(appointmentPagedResult.getItems(), loadMoreDat);
            }

            @Override
            public void onError(ServiceError value) {
                callback.onError(value);
            }
        });

        request.setCacheEnabled(false);
        // The record call gets the filter "past" and the previous page's DAT, which may be null.
        String[] args = { "past", dat };
        request.fetchRecordsPaged("appointments", args, Appointment.class, "Appointment");
    }

    public static void respondToOffer(@NonNull final WaitListEntry waitListEntry, boolean accept,
                                      @NonNull final OfferResponseCallback callback)
    {
        // An entry without an offer returns at once: no request is sent and the callback is never
        // called.
        final Offer offer = waitListEntry.getOffer();
        if (offer == null)
        {
            return;
        }

        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String value) {
                RespondToOfferResponse response = XmlUtils.parseObject(value, "RespondToOfferResponse", RespondToOfferResponse.class);
                // A body that doesn't parse to RespondToOfferResponse is reported as
                // onError(null).
                if(response != null)
                {
                    callback.onOfferResponse(response);
                }
                else
                {
                    callback.onError((ServiceError) null);
                }
            }

            @Override
            public void onError(ServiceError value) {
                callback.onError(value);
            }
        });

        request.setCacheEnabled(true);
        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
        String requestString = buildRespondToOfferRequest(accept, offer);
        // buildRespondToOfferRequest returns an empty string after any builder exception; that
        // case is reported as onError(null) without sending anything.
        if(!TextUtil.isEmpty(requestString))
        {
            request.sendRequest("Visits/RespondToOffer", requestString, SessionStore.getLocalUserIndex());
        }
        else
        {
            callback.onError((ServiceError)null);
        }
    }

    /**
     * Adds or removes the given appointment from the waiting list
     *
     * @param appointment appointment to add/remove
     * @param action      addition or removal action
     * @param callback    request callback
     */
    public static void updateWaitList(@NonNull final Appointment appointment,
                                      @NonNull final WaitListAction action,
                                      @NonNull final WaitListCallback callback)
    {
        // Add and remove share one endpoint and one response root; only the AddRemove value and
        // which callback methods get called differ.
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                AutoWaitListResponse response = new AutoWaitListResponse();
                try
                {
                    response.readFromXml(XmlUtils.createParser(result), "AddAppointmentToWaitListResponse");
                }
                catch(XmlPullParserException | IOException ex)
                {
                    // On a parse failure the error goes to the method matching the action, and the
                    // return keeps isSuccessful from being read off an unfilled response.
                    switch(action)
                    {
                        case ADD:
                            callback.onAddError(null);
                            break;
                        case REMOVE:
                            callback.onRemoveError(null);
                            break;
                    }
                    return;
                }
                // A parsed response whose isSuccessful is false is reported as that action's error
                // with a null ServiceError.
                boolean successful = response.isSuccessful();
                switch (action)
                {
                    case ADD:
                        if (successful)
                        {
                            callback.onAdded();
                        }
                        else
                        {
                            callback.onAddError(null);
                        }
                        break;
                    case REMOVE:
                        if (successful)
                        {
                            callback.onRemoved();
                        }
                        else
                        {
                            callback.onRemoveError(null);
                        }
                        break;
                }
            }

            @Override
            public void onError(ServiceError e)
            {
                switch (action)
                {
                    case ADD:
                        callback.onAddError(e);
                        break;
                    case REMOVE:
                        callback.onRemoveError(e);
                        break;
                }
            }
        });

        request.setCacheEnabled(false);
        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);

        try
        {
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            builder.begin();
            builder.startElement("AddAppointmentToWaitListRequest");
            builder.addValue("CSN", appointment.getContactSerialNumber());
            // ADD sends 1 and REMOVE sends 2, taken from WaitListAction.
            builder.addValue("AddRemove", String.valueOf(action.getValue()));
            builder.addValue("IsExternal", Boolean.toString(appointment.isOrganizationActive()));
            // The primary organization is read inside the try, so an exception from it is reported
            // to the action's error callback instead of escaping.
            builder.addValue("OrgID", appointment.getPrimaryOrganizationInfo().getId());
            builder.endElement("AddAppointmentToWaitListRequest");
            builder.end();

            request.sendRequest("Visits/AddAppointmentToWaitList", builder.toString(), SessionStore.getLocalUserIndex());
        }
        catch (Exception e)
        {
            // Exceptions here come from building the body or sending it; each is wrapped and
            // routed by action like the server errors.
            switch (action)
            {
                case ADD:
                    callback.onAddError(new ServiceError(e));
                    break;
                case REMOVE:
                    callback.onRemoveError(new ServiceError(e));
                    break;
            }
        }
    }

    public static void confirmAppointment(@NonNull Appointment appt, @NonNull final ResultCallback2 callback)
    {
        // The 2019 PANEL_APPOINTMENTS feature selects the CSN-based request; otherwise a non-blank
        // DAT is required, and with neither, nothing is sent and the callback is not called.
        if(SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.PANEL_APPOINTMENTS))
        {
            confirmAppointmentPanel(appt, callback);
        }
        else if(!StringUtils.isNullOrWhiteSpace(appt.getDateText()))
        {
            confirmAppointmentByDat(appt.getDateText(), callback);
        }
    }

    private static void confirmAppointmentPanel(@NonNull Appointment appointment, @NonNull final ResultCallback2 callback)
    {
        // A null or blank CSN returns silently, without a callback.
        if(StringUtils.isNullOrWhiteSpace(appointment.getContactSerialNumber()))
        {
            return;
        }

        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String value) {
                ConfirmAppointmentResponse response = XmlUtils.parseObject(value, "ConfirmAppointmentResponse",
                        ConfirmAppointmentResponse.class);
                // Success needs both a parsed response and its isSuccess flag; anything else is
                // reported as onError(null).
                if(response != null && response.isSuccess())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError((ServiceError) null);
                }
            }

            @Override
            public void onError(ServiceError value) {
                callback.onError(value);
            }
        });

        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);
        try
        {
            String requestString = buildConfirmAppointmentRequest(appointment);
            // An empty body means nothing is sent and no callback runs.
            if (!TextUtil.isEmpty(requestString))
            {
                request.sendRequest("confirmAppointment", requestString, SessionStore.getLocalUserIndex());
            }
        }
        catch (IOException e)
        {
            // An IOException while building the body is reported with a null error.
            callback.onError(null);
        }
    }

    /**
     * Marks the appointment as confirmed by its DAT string
     *
     * @param dat the appointment DAT string
     * @param callback interface for handling appointment confirmation result
     */
    private static void confirmAppointmentByDat(@NonNull String dat, @NonNull final ResultCallback2 callback)
    {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                // Any successful reply counts as confirmed; the body is not read.
                callback.onSuccess();
            }

            @Override
            public void onError(ServiceError error)
            {
                callback.onError(error);
            }
        });

        String serviceName = "confirmAppointment";
        String[] params = new String[] { dat };
        // The DAT is the only positional parameter, and no version or patient index is set on this
        // request.
        request.sendRequest(serviceName, params);
    }

    private static String buildRespondToOfferRequest(boolean accept, Offer offer)
    {
        // Returns the XML body, or an empty string if anything throws while building; both callers
        // treat empty as failure.
        XmlRequestBuilder builder = null;
        try
        {
            builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            builder.begin();
            builder.startElement("RespondToOfferRequest");

            builder.addValue("IsAccept", Boolean.toString(accept));

            builder.startElement("Offer");
            // The same ID and wait-list CSN pair is written twice: once as the Offer being
            // answered and once as the only OfferKey under ViewedOffers.
            builder.addValue("ID", offer.getId());
            // offer.getWaitListEntry() must be non-null; if it throws, the whole result becomes
            // the empty string.
            builder.addValue("WaitListCSN", offer.getWaitListEntry().getCsn());
            builder.endElement("Offer");

            builder.startElement("ViewedOffers");
            builder.startElement("OfferKey");
            builder.addValue("ID", offer.getId());
            builder.addValue("WaitListCSN", offer.getWaitListEntry().getCsn());
            builder.endElement("OfferKey");
            builder.endElement("ViewedOffers");
            builder.endElement("RespondToOfferRequest");

            builder.end();
        }
        catch (Exception e)
        {
            return "";
        }
        return builder.toString();
    }

    /**
     * Gets the date seven days from now, at the end of that day
     *
     * @return the date
     */
    public static Date getDefaultEndDate()
    {
        // Example: called at 10:15:30 on the 3rd, it adds 7 days to reach the 10th, then sets the
        // hour to 23 and the minute to 59, giving 23:59:30 on the 10th. Seconds and milliseconds
        // keep their current values. Calendar.add rolls months over, so the 28th of a 30-day month
        // becomes the 5th of the next.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        return calendar.getTime();
    }

    /**
     * The parameters are boxed Booleans, so a null argument would throw NullPointerException on
     * toString.
     */
    private static String buildFutureAppointmentsRequest(Boolean showExternal, Boolean hideUpcomingEDVisits, Boolean groupPanels)
            throws IOException
    {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        builder.begin();
        builder.startElement("GetFutureAppointmentsRequest");
        builder.addValue("showExternal", showExternal.toString());
        // Hiding ED visits drops category 9 and keeps 1, 2, 7 and 8.
        String visitCategoryList = hideUpcomingEDVisits ? "1,2,7,8" : "1,2,7,8,9";
        builder.addValue("visitCategoryList", visitCategoryList);
        // groupPanels is always sent as 1; the method's third argument fills isHelloPatient
        // instead.
        builder.addValue("groupPanels", "1");
        builder.addValue("isHelloPatient", groupPanels.toString());
        builder.endElement("GetFutureAppointmentsRequest");
        builder.end();
        return builder.toString();
    }

    private static String buildConfirmAppointmentRequest(@NonNull Appointment appointment) throws IOException
    {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.begin();
        builder.startElement("ConfirmAppointmentRequest");

        // Csn and Dat are each added only when non-blank; the other three values are always sent.
        if(!StringUtils.isNullOrWhiteSpace(appointment.getContactSerialNumber()))
        {
            builder.addValue("Csn", appointment.getContactSerialNumber());
        }
        // The flag that also confirms related appointments is true only when the appointment has
        // component appointments.
        builder.addValue("ShouldConfirmRelatedAppointments", Boolean.toString(appointment.hasComponentAppointments()));
        builder.addValue("IsExternal", Boolean.toString(appointment.isOrganizationActive()));
        // getPrimaryOrganizationInfo() must be non-null, since its ID is read without a check.
        builder.addValue("OrgID", appointment.getPrimaryOrganizationInfo().getId());
        if(!StringUtils.isNullOrWhiteSpace(appointment.getDateText()))
        {
            builder.addValue("Dat", appointment.getDateText());
        }
        builder.endElement("ConfirmAppointmentRequest");
        builder.end();
        return builder.toString();
    }

    private static String buildFutureAppointmentDetailsRequest(String contactId, boolean encrypted,
                                                               @Nullable OrganizationInfo organization)
            throws IOException
    {
        // A missing organization becomes a new OrganizationInfo, so the external flag and ID
        // fields can still be written from its default values.
        if(organization == null)
        {
            organization = new OrganizationInfo();
        }

        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2014_Service);
        builder.begin();
        builder.startElement("GetFutureAppointmentDetailsRequest");
        // A null contact id is sent as an empty CSN rather than omitted.
        builder.addValue("CSN", contactId == null ? "" : contactId);
        builder.addValue("IsCSNEncrypted", Boolean.toString(encrypted));
        builder.addValue("IsExternal", Boolean.toString(organization.getExternal()));
        builder.addValue("OrgID", organization.getId());
        builder.addValue("GroupPanels", "1");
        builder.endElement("GetFutureAppointmentDetailsRequest");
        builder.end();
        return builder.toString();
    }

    private static String buildPastAppointmentsRequest(List<IncrementalLoadingTracker> trackers) throws IOException
    {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        builder.begin();
        builder.startElement("GetPastAppointmentsRequest");

        // External appointments are always requested, and admissions are hidden unless the 2019
        // PAST_ADMISSIONS feature is on.
        builder.addValue("showExternal", Boolean.toString(true));
        builder.addValue("hideAdmissions", Boolean.toString(!SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.PAST_ADMISSIONS)));
        builder.startElement("nextAppointmentMap");

        if(trackers != null)
        {
            // One IncrementalLoadingTracker element is written per tracker, in list order, each
            // with its organization's ID, name and external flag plus primary and secondary
            // next-item IDs and done flags.
            for (IncrementalLoadingTracker tracker : trackers)
            {
                builder.startElement("IncrementalLoadingTracker");
                builder.startElement("Organization");
                builder.addValue("OrganizationID", tracker.getOrganization().getId());
                builder.addValue("OrganizationName", tracker.getOrganization().getName());
                builder.addValue("IsExternal", Boolean.toString(tracker.getOrganization().getExternal()));
                builder.endElement("Organization");
                builder.addValue("NextItemID", tracker.getNextItemId());
                builder.addValue("Done", Boolean.toString(tracker.isDone()));
                builder.addValue("SecondaryNextItemID", tracker.getSecondaryNextItemId());
                builder.addValue("SecondaryDone", Boolean.toString(tracker.isSecondaryDone()));
                builder.endElement("IncrementalLoadingTracker");
            }
        }

        builder.endElement("nextAppointmentMap");
        // loadCachedH2GData is always true for this request.
        builder.addValue("loadCachedH2GData", Boolean.toString(true));
        builder.endElement("GetPastAppointmentsRequest");
        builder.end();
        return builder.toString();
    }

    private static String buildPastAppointmentDetailsRequest(String contactId, OrganizationInfo organization)
            throws IOException
    {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        builder.begin();
        builder.startElement("GetPastAppointmentDetailsRequest");
        // The contact id is sent as DAT, whereas the future-details request sends its id as CSN.
        builder.addValue("DAT", contactId);
        builder.addValue("IsExternal", Boolean.toString(organization.getExternal()));
        builder.addValue("OrgID", organization.getId());
        builder.endElement("GetPastAppointmentDetailsRequest");
        builder.end();
        return builder.toString();
    }

    public static void markWaitListOffersAsViewed(List<WaitListEntry> entries)
    {
        List<Offer> offers = new ArrayList<>();

        // Entries without an offer are skipped, and the remaining offers go out in a single
        // request; an empty list is still passed on.
        for(WaitListEntry waitListEntry : entries)
        {
            Offer offer = waitListEntry.getOffer();
            if(offer == null)
            {
                continue;
            }
            offers.add(offer);
        }

        markOffersAsViewed(offers);
    }

    public static void markOffersAsViewed(List<Offer> offers)
    {
        // Both callbacks are empty, so success and failure are ignored alike and the caller learns
        // nothing of the result.
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String value) { }

            @Override
            public void onError(ServiceError value) { }
        });

        request.setCacheEnabled(false);
        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
        String requestString = buildMarkOffersViewedRequest(offers);
        // An empty body, which comes from a builder exception, means nothing is sent.
        if(!TextUtil.isEmpty(requestString))
        {
            request.sendRequest("Visits/MarkOffersAsViewed", requestString, SessionStore.getLocalUserIndex());
        }
    }

    private static String buildMarkOffersViewedRequest(List<Offer> offers)
    {
        XmlRequestBuilder builder = null;
        try
        {
            builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            builder.begin();
            builder.startElement("MarkOffersAsViewedRequest");
            builder.startElement("Offers");

            // Every offer must have a wait-list entry; a throw on any one drops the whole body to
            // an empty string, so none of the offers is marked.
            for(Offer offer : offers)
            {
                builder.startElement("OfferKey");
                builder.addValue("ID", offer.getId());
                builder.addValue("WaitListCSN", offer.getWaitListEntry().getCsn());
                builder.endElement("OfferKey");
            }

            builder.endElement("Offers");
            builder.endElement("MarkOffersAsViewedRequest");

            builder.end();
        }
        catch (Exception e)
        {
            return "";
        }
        return builder.toString();
    }

    // Waitlist actions
    public enum WaitListAction
    {
        /**
         * The number, not the name, is what updateWaitList sends as AddRemove.
         */
        ADD(1),
        REMOVE(2);

        private final int _value;

        WaitListAction(int i)
        {
            _value = i;
        }

        public int getValue()
        {
            return _value;
        }
    }

    public enum ChangeAction
    {
        RESCHEDULE,
        CANCEL,
        NONE
    }
    /**
     * Returned by getContactMethod; hasContactMethod treats every value except NONE as an
     * available contact option.
     */
    public enum ContactMethod
    {
        DIRECT,
        REQUEST,
        CALL,
        NONE
    }

    /**
     * Produced by getCancelRescheduleOption from the reschedule check and whether any contact
     * method exists.
     */
    public enum CancelOrReschedule
    {
        CANCEL,
        RESCHEDULE,
        CANCEL_RESCHEDULE,
        NONE
    }

    /**
     * Handles callback results for appointment requests
     */
    public interface AppointmentCallback
    {
        void onAppointmentLoaded(@NonNull Appointment appt);

        /**
         * Receives null when the reply body fails to parse, a wrapped IOException when the request
         * can't be built, or the request's own error. ServiceError values are passed here, so they
         * are instances of this customobjects ServiceResponse type.
         */
        void onError(@Nullable epic.mychart.android.library.customobjects.ServiceResponse error);
    }


    /**
     * Handles callback results for past appointments request
     */
    public interface PastAppointmentsCallback
    {
        /**
         * hasMoreItems is ServiceResponse.hasMore; the trackers are the ones to pass back into
         * loadPastAppointments to fetch the next page.
         */
        void onPastAppointmentsLoaded(@NonNull List<Appointment> appointments, @NonNull List<IncrementalLoadingTracker> incrementalLoadingTrackers, @NonNull List<OrganizationInfo> getDataFromOrgs, boolean hasMoreItems);

        void onError(@Nullable epic.mychart.android.library.customobjects.ServiceResponse error);
    }

    /**
     * Callback for appointment page load
     */
    public interface AppointmentPageCallback
    {
        /**
         * dat is the LoadMoreDAT token to pass into loadPastAppointmentsPage for the next page; it
         * is null when none was returned.
         */
        void onPageLoaded(@NonNull List<Appointment> appointments, @Nullable String dat);
        void onError(@Nullable epic.mychart.android.library.customobjects.ServiceResponse response);
    }

    /**
     * Handles callback results for future appointment requests
     */
    public interface FutureAppointmentsCallback
    {
        /**
         * The organization list is empty on the paths used without the H2G feature.
         */
        void onFutureAppointmentsLoaded(@NonNull AppointmentListResponse response, @NonNull List<OrganizationInfo> getDatafromOrgs);

        void onError(@Nullable epic.mychart.android.library.customobjects.ServiceResponse error);
    }

    /**
     * Callback for requests that return the raw response string.
     */
    public interface StringCallback
    {
        /**
         * Called with the cached response string as the request returns it, without parsing.
         */
        void onStringLoaded(String response);

        void onError(epic.mychart.android.library.customobjects.ServiceResponse error);
    }

    /**
     * Interface for Past Appointment request callbacks.
     */
    public interface PastAppointmentCallback
    {
        void onPastAppointmentLoaded(PastAppointment appt);

        void onError(epic.mychart.android.library.customobjects.ServiceResponse error);
    }

    /**
     * Interface for Visit Guide request callbacks.
     */
    public interface VisitGuideCallback
    {
        /**
         * response is whatever XmlUtils.parseObject produced from the reply, passed on without a
         * null check.
         */
        void onVisitGuideLoaded(GetVisitGuideResponse response);

        void onError(epic.mychart.android.library.customobjects.ServiceResponse error);
    }
    /**
     * Callback for responding to offer requests
     */
    public interface OfferResponseCallback
    {
        /**
         * Called only with a parsed, non-null response; every other failure goes to onError.
         */
        void onOfferResponse(@NonNull RespondToOfferResponse response);
        void onError(@Nullable epic.mychart.android.library.customobjects.ServiceResponse response);
    }

    /**
     * Handles callback results for wait list requests
     */
    public interface WaitListCallback
    {
        /**
         * updateWaitList routes every outcome to the pair that matches its action, so ADD requests
         * only reach onAdded or onAddError.
         */
        void onAdded();

        void onAddError(@Nullable epic.mychart.android.library.customobjects.ServiceResponse error);

        void onRemoved();

        void onRemoveError(@Nullable epic.mychart.android.library.customobjects.ServiceResponse error);
    }

    /**
     * Callback for appointment confirmation results
     */
    public interface ResultCallback2
    {
        /**
         * The CSN path calls onSuccess only on a parsed success flag, while the DAT path calls it
         * on any successful reply.
         */
        void onSuccess();
        void onError(@Nullable epic.mychart.android.library.customobjects.ServiceResponse response);
    }
}
