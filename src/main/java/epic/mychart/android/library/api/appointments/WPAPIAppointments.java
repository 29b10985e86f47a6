package epic.mychart.android.library.api.appointments;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.util.Date;

/**
 * Static access checks and intent builders for appointment screens. Each builder returns null
 * unless its access check allows access.
 */
public final class WPAPIAppointments {
    private WPAPIAppointments() {
    }

    //region Appointments

    /**
     * Indicates whether the app can open the Appointment List.
     *
     * @return Whether access will be allowed.
     */
    public static WPAccessResult accessResultForAppointmentsList() {
        // The first failing check decides the result: authentication, then server support, then
        // security.
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!SpringboardFeature.APPOINTMENTS_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SpringboardFeature.APPOINTMENTS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Create an intent to launch Appointment List
     * @param context the current context
     * @return Intent to start appointment list, or null if missing permission
     */
    @Nullable
    public static Intent makeAppointmentsListIntent(@NonNull Context context) {
        if(accessResultForAppointmentsList() != WPAccessResult.ACCESS_ALLOWED) { return null; }
        return AppointmentListFragment.createIntent(context);
    }
    //endregion

    //region Future Appointment Details
    /**
     * Indicates if you can get details for an appointment
     * @return access result indicating whether you can get details for an appointment
     */
    public static WPAccessResult accessResultForFutureAppointment() {
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Appointment details have no server-version check. A disabled details setting is reported
        // as MISSING_SECURITY.
        if (!AppointmentRequests.isApptDetailsEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Create an intent to launch the Future Appointment Detail
     * @param context the current context
     * @param csn the appointment id
     * @return Intent to start the future appointment detail view, or null if missing permission
     */
    @Nullable
    public static Intent makeFutureAppointmentDetailIntent(@NonNull Context context, @NonNull String csn){
        if (accessResultForFutureAppointment() != WPAccessResult.ACCESS_ALLOWED) { return null; }
        // The remaining arguments are fixed false and null values for every call made through this
        // entry point.
        return FutureAppointmentFragment.createIntentForCsn(context, csn, false, null, null, false);
    }
    //endregion

    //region Appointment Scheduling

    // Returns whether you can schedule an appointment through any means
    // Returns success if either in Person or Web scheduling is enabled,
    // otherwise the in-person scheduling result.
    public static WPAccessResult accessResultForScheduling() {
        // The in-person result is kept so that, when both routes fail, the caller gets the
        // in-person reason. For example, in-person MISSING_SECURITY with web MISSING_SERVER_UPDATE
        // returns MISSING_SECURITY.
        WPAccessResult result = accessResultForInPersonScheduling();
        if (result == WPAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.ACCESS_ALLOWED;
        }

        if (accessResultForWebScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.ACCESS_ALLOWED;
        }

        return result;
    }

    // Indicates if you can get in-person Scheduling
    // @return access result indicating if you can get in-person Scheduling
    private static WPAccessResult accessResultForInPersonScheduling() {
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!SpringboardFeature.SCHEDULE_APPOINTMENT.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SpringboardFeature.SCHEDULE_APPOINTMENT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    // Indicates if you can get web Scheduling
    // @return access result indicating if you can get web Scheduling
    private static WPAccessResult accessResultForWebScheduling() {
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!SpringboardFeature.WEB_SCHEDULE_APPOINTMENT.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SpringboardFeature.WEB_SCHEDULE_APPOINTMENT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Create an intent for scheduling an appointment.
     * If access to both in-person and web scheduling is allowed, in-person scheduling is prioritized.
     * @param context the current context
     * @return Intent to start a scheduling screen, or null if missing permission
     */
    public static Intent makeSchedulingIntent(@NonNull Context context) {
        // Uses the same order as accessResultForScheduling: in-person first, web only as the
        // fallback. The result is non-null exactly when that method returns ACCESS_ALLOWED.
        if (accessResultForInPersonScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return ScheduleStartActivity.createDefaultIntent(context, ScheduleStartActivity.ScheduleOrigin.LIBRARY);
        }

        if (accessResultForWebScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, WebSchedulingActivity.class);
        }

        return null;
    }
    //endregion

    //region Appointment Check-In

    /**
     * Indicates if You can get check-in Alert for a future appointment
     * @return access result indicating if appointment checkin is allowed
     */
    public static WPAccessResult accessResultForAppointmentCheckIn() {
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // A missing geolocation sign-in feature is reported as MISSING_SERVER_UPDATE; there is no
        // separate security check.
        if (!SessionStore.hasMyChartFeature(AuthenticateResponse.MyChartFeature.GEOLOCATION_SIGNIN)) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Get dialog for appointment check-in.
     *
     * @param context the current context
     * @param appointment the IWPAppointment object
     *
     * @return check-in alert dialog, may be null.
     */
    public static AlertDialog getCheckInAlertDialog(Context context, IWPAppointment appointment) {
        // The appointment must be non-null because it is read before any access check.
        return getCheckInAlertDialog(context, appointment.getCsn(), appointment.getStartTime(), appointment.getPatient());
    }


    /**
     * Get dialog for appointment check-in.
     *
     * @param context the current context
     * @param csn csn of appointment ID to check in
     * @param apptDate appointment date
     * @param patient patient object
     *
     * @return check-in alert dialog, may be null.
     */
    public static AlertDialog getCheckInAlertDialog(Context context, String csn, Date apptDate, IWPPatient patient) {
        // A failed access check, a null or whitespace csn, a null date or a null patient all give
        // null instead of throwing.
        if (accessResultForAppointmentCheckIn() != WPAccessResult.ACCESS_ALLOWED || StringUtils.isNullOrWhiteSpace(csn) || apptDate == null || patient == null) {
            return null;
        }
        // The patient must be a PatientAccess; any other IWPPatient implementation throws
        // ClassCastException here.
        return ArrivalMonitor.buildArrivalDialog(context, csn, apptDate, (PatientAccess)patient);
    }
    //endregion

    //region Appointment eCheckIn

    /**
     * Indicates whether you can check in an appointment using eCheckIn
     * @return access result indicating whether you can check in an appointment using eCheckIn
     */
    public static WPAccessResult accessResultForECheckIn() {
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Mobile-optimized web is treated as a server requirement, and the ECHECKIN feature as the
        // security requirement.
        if (!WebRequestHelper.isMobileOptimizedWebEnabled()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SessionStore.hasFeature("ECHECKIN")) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Get intent to start eCheckIn.
     *
     * @param context the current context
     * @param csn csn of appointment ID to check in
     * @param showPrecedingCheckInFlow whether a preceding check-in page is displayed before eCheckIn.
     *
     * @return check-in intent.
     */
    public static Intent makeECheckInIntent(@NonNull Context context, String csn, boolean showPrecedingCheckInFlow) {
        // A null or whitespace csn gives null, the same as a failed access check.
        if (accessResultForECheckIn() != WPAccessResult.ACCESS_ALLOWED || StringUtils.isNullOrWhiteSpace(csn)) {
            return null;
        }
        return WebCheckInOnlineActivity.buildCheckInIntent(context, csn, new OrganizationInfo(false), null, Boolean.valueOf(showPrecedingCheckInFlow), Boolean.valueOf(false));
    }

    /**
     * Get intent to start eCheckIn.
     *
     * @param context the current context
     * @param appointment the IWPAppointment object
     *
     * @return check-in intent.
     */
    public static Intent makeECheckInIntent(@NonNull Context context, IWPAppointment appointment) {
        // A null appointment gives null, and this overload always turns off the preceding check-in
        // flow.
        if (appointment == null) {return null;}
        return makeECheckInIntent(context, appointment.getCsn(), false);
    }
    //endregion

    //region Appointment On-Demand Video Visit

    /**
     * Indicates if the "On-Demand Video Visit" button can be accessed. This button links to the SpringboardFeature.QUICKSCHEDULE.
     * @return access result indicating if You can connect to a video visit immediately
     */
    public static WPAccessResult accessResultForOnDemandVideoVisit() {
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!SpringboardFeature.QUICKSCHEDULE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SpringboardFeature.QUICKSCHEDULE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets intent to launch SpringboardFeature.QUICKSCHEDULE
     * @param context the current context
     * @return Intent for an activity that allows you to connect to a video visit immediately, or null if missing permission
     */
    public static Intent makeOnDemandVideoVisitIntent(@NonNull Context context) {
        if(accessResultForOnDemandVideoVisit() != WPAccessResult.ACCESS_ALLOWED) { return null; }
        // Both the activity class and the intent changes come from QUICKSCHEDULE, so modifyIntent
        // must run before the intent is returned.
        Intent intent = new Intent(context, SpringboardFeature.QUICKSCHEDULE.getActivityClass());
        SpringboardFeature.QUICKSCHEDULE.modifyIntent(intent);
        return intent;
    }
    //endregion

    //region After Visit Summary

    /**
     * Indicates whether the app can access after visit summaries for appointments
     * @return the access result for after visit summaries
     */
    public static WPAccessResult accessResultForAppointmentAVS() {
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // After visit summaries have no server-version check; access depends only on the
        // VISITSUMMARY feature.
        if (!SessionStore.hasFeature("VISITSUMMARY")) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets intent to launch visit summary for an appointment
     *
     * @param context the current context
     * @param csn appointment id
     * @return Intent to start AVS activity, or null if appointment is not available or if missing permission
     */
    @Nullable
    public static Intent makeAppointmentAVSIntent(@NonNull Context context, String csn) {
        // A null or whitespace csn gives null, the same as a failed access check.
        if (accessResultForAppointmentAVS() != WPAccessResult.ACCESS_ALLOWED || StringUtils.isNullOrWhiteSpace(csn)) {
            return null;
        }
        return AppointmentAfterVisitSummaryActivity.makeAvsIntentForCsn(context, csn);
    }

    //endregion

}
