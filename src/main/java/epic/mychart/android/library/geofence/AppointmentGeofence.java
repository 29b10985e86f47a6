/*
 * Builds a geofence around an appointment's department, keyed by organization and contact serial
 * number, and decides what to do when the device arrives there. An instance is either created from
 * a live Appointment or restored from stored JSON. populateJson writes the serial number and
 * account ID under the same keys that the JSON constructor reads back. On arrival it checks
 * location permission, then the organization in scope, then whether the app is logged in and
 * active. From those checks it picks a wrong-provider notification, an in-app dialog or broadcast,
 * or an arrival notification.
 */
package epic.mychart.android.library.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.location.Geofence;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geofence for arrivals at scheduled appointments.
 */
public class AppointmentGeofence extends BaseGeofence implements IWPAppointment {

    /**
     * Contact serial number of the appointment.
     */
    private String csn;

    /**
     * Unique ID for the patient account that created this geofence.
     */
    private String wprId;

    @Override
    public IWPPatient getPatient() {
        return getPatientAccess();
    }

    public AppointmentGeofence(Appointment appt, String wprId) {
        // The request ID joins org and serial number with a pipe, so org "A" and serial "123" give
        // "A|123"; a null serial number becomes the text "null" in the ID.
        super(buildRequestId(PatientContext2.getCurrentOrgId(), appt),
                PatientContext2.getCurrentOrgId(),
                appt.getDepartmentLatLng(),
                getDwellStartTime(appt),
                appt.getDateTime(),
                appt.getDepartmentDistanceLimit());

        // A blank or missing serial number is stored as "" so the field is never null.
        if (!StringUtils.isNullOrWhiteSpace(appt.getContactSerialNumber())) {
            csn = appt.getContactSerialNumber();
        } else {
            csn = "";
        }

        // Null or whitespace-only account IDs are stored as "", keeping the field non-null for
        // getPatientAccess and populateJson.
        if (wprId == null || StringUtils.isNullOrWhiteSpace(wprId)) {
            this.wprId = "";
        } else {
            this.wprId = wprId;
        }
    }

    public AppointmentGeofence(String requestId, JSONObject json) {
        super(requestId, json);

        // If either key is missing, both fields fall back to "", even when the serial number was
        // read first.
        try {
            csn = json.getString("fence.csn");
            wprId = json.getString("fence.wprId");
        } catch (Exception ex) {
            csn = "";
            wprId = "";
        }
    }

    @Override
    public MyChartGeofence.FenceType getFenceType() {
        return MyChartGeofence.FenceType.APPOINTMENT;
    }

    @Override
    public String getCsn() {
        return csn;
    }

    public String getWprId() {
        return wprId;
    }

    /**
     * The time of the appointment, the end of the fence's valid period.
     */
    public Date getAppointmentDate() {
        return endTime;
    }

    public PatientAccess getPatientAccess() {
        // The account is resolved from the session store on each call, so the result depends on
        // which accounts are currently held there.
        return SessionStore.getAccountById(wprId);
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    Geofence buildGeofence() {
        // Unlike the base fence, this one sets an expiration; the fence reports both entry and
        // dwell, with a 30000 ms responsiveness.
        return new Geofence.Builder()
                .setRequestId(requestId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(location.latitude, location.longitude, radius)
                .setLoiteringDelay(loiteringDelay)
                .setNotificationResponsiveness(30000)
                .setExpirationDuration(604800000L) //Expire in one week
                .build();
    }

    /**
     * Method called when this geofence is triggered and a transition event is created.
     *
     * @param context The context in which the transition event is called.
     */
    @Override
    public void onArrival(final Context context) {
        // Without fine-location permission the arrival is ignored entirely.
        if (!PermissionHelper.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        // No org in scope counts as a match; only a different org shows the wrong-provider
        // notification.
        if (PatientContext2.getCurrentOrgId() != null && !(TextUtils.equals(PatientContext2.getCurrentOrgId(), orgId))) {

            // The org in scope is not this geofence's org
            NotificationHelper.showNotificationWithIntent(context, context.getString(R.string.app_name),
                    context.getString(R.string.wp_geofence_wrong_provider_error), 199, getOrgId(), PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            if (MyChartManager.isAppLoggedInAndActive()) {
                // A dialog needs an Activity context; a null dialog is skipped without fallback.
                if (context instanceof AppCompatActivity || context instanceof Activity) {

                    AlertDialog dialog = ArrivalMonitor.buildArrivalDialog(context, getCsn(), getStartTime(), getPatientAccess());
                    if (dialog != null) {
                        dialog.show();
                    }
                } else {
                    // Outside an Activity, the app is told through an ordered broadcast restricted
                    // to its own package and carrying the fence type.
                    broadcast("epic.mychart.android.library.geofence.ARRIVED", context);
                }
            } else {
                NotificationHelper.showNotificationWithIntent(context, context.getString(R.string.app_name),
                        context.getString(R.string.wp_geofence_correct_time_dwell_message), 199, getOrgId(), PendingIntent.FLAG_UPDATE_CURRENT);
                // When the app is not active, the user gets a notification and prompt suppression
                // is cleared.
                ArrivalMonitor.setPromptSuppressed(false);
            }
        }
    }

    @Override
    protected void populateJson() {
        // The superclass rebuilds json first; if that failed, json is null and the extra keys are
        // skipped.
        super.populateJson();

        if (json != null) {
            try {
                json.put("fence.csn", csn);
                json.put("fence.wprId", wprId);
            }
            catch (JSONException ex) {
                // A failed put discards the whole object, so getEncodedJson returns "" rather than
                // partial data.
                json = null;
            }
        }
    }

    /**
     * Returns a Date representing a half hour before the start of an appointment.
     */
    private static Date getDwellStartTime(Appointment appt) {
        Calendar cal = Calendar.getInstance();
        // The earlier of arrival time and appointment time is used: appointment 10:00 with arrival
        // 9:45 gives 9:15; arrival 10:15 or null gives 9:30.
        if (appt.getArrivalDateTime() != null && appt.getArrivalDateTime().before(appt.getDateTime())) {
            cal.setTime(appt.getArrivalDateTime());
        } else {
            cal.setTime(appt.getDateTime());
        }
        cal.add(Calendar.MINUTE, -30);

        return cal.getTime();
    }

    private static String buildRequestId(String orgId, Appointment appt) {
        return orgId + "|" + appt.getContactSerialNumber();
    }
}
