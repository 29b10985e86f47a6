package epic.mychart.android.library.api.geolocation;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.geofence.AppointmentGeofence;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.geofence.GeofenceStore;
import epic.mychart.android.library.geofence.MyChartGeofence;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.TextViewUtils;

/*
Class: WPAPIAppointmentLocationManager
Description: Used to access content about the arrival status of the logged in user's upcoming appointments when the user arrives at the facility for the appointment.
*/
public class WPAPIAppointmentLocationManager {

    /*
    Method: accessResultForAppointmentMonitoring
    Description: Whether or not the client has access to appointment location monitoring.
    Returns: WPAccessResult
    */
    public static WPAccessResult accessResultForAppointmentMonitoring(Context context) {
        // Authentication is checked first, so a signed-out session reports NOT_AUTHENTICATED even
        // when the device or server also lacks support. The first failing check decides the
        // result.
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // When the feature is unsupported, the OS level picks the reason. Below API 21 the device
        // is reported; otherwise the server is.
        if (!ArrivalMonitor.isGeofenceEnabled()) {
            // Check device OS version
            if (Build.VERSION.SDK_INT < 21) {
                return WPAccessResult.DEVICE_VERSION_NOT_SUPPORTED;
            } // Feature not supported in this client
            else {
                return WPAccessResult.MISSING_SERVER_UPDATE;
            }
        }

        else if (!ArrivalMonitor.isGeofenceEligible()) {
            // Feature not turned on in Security
            return WPAccessResult.MISSING_SECURITY;
        }

        else if (!PermissionHelper.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Only fine location is checked; holding coarse location alone still yields
            // MISSING_APP_PERMISSION.
            return WPAccessResult.MISSING_APP_PERMISSION;
        }

        else if (ArrivalMonitor.isGeofenceEligible() && !ArrivalMonitor.isEnabledStored()) {
            // The user setting can block access only when the server offers that setting. If it is
            // unavailable, this check never blocks.
            return WPAccessResult.FEATURE_SETTING_DISABLED;
        }
        else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /*
    Interface: IWPAppointmentArrivalCallback
    Description: The interface for registering for arrival callbacks when the user arrives at the location of an upcoming appointment.
    */
    public interface IWPAppointmentArrivalCallback {
        void didArriveForMonitoredAppointment(Context context, IWPAppointment appointment);
    }

    /*
    Interface: IWPMonitoredAppointmentUpdateCallback
    Description: The interface to use to handle update callbacks.
    */
    public interface IWPMonitoredAppointmentUpdateCallback {
        void didFinishUpdate(@Nullable IWPAppointment appointment);
    }

    private WPAPIAppointmentLocationManager() {}

    /*
    Method: requestUpdateForMonitoredAppointment
    Description: Requests new information for the single monitored appointment.
    */
    public static void requestUpdateForMonitoredAppointment(Context context, final IWPMonitoredAppointmentUpdateCallback callback) {
        // If access is not allowed, the callback is never invoked, so callers get no reply at all,
        // not even null.
        if(accessResultForAppointmentMonitoring(context) == WPAccessResult.ACCESS_ALLOWED) {
            ArrivalMonitor.startMonitoring(context, new ArrivalMonitor.UpdateFinishedCallback() {
                @Override
                public void didFinishUpdate(AppointmentGeofence appointmentGeofence) {
                    // The appointment parameter is @Nullable, so receivers must handle a null
                    // appointment.
                    callback.didFinishUpdate(appointmentGeofence);
                }
            });
        }
    }

    /*
    Method: getCurrentMonitoredAppointment
    Description: Gets the appointment which will notify the user when they are near the appointment location.
    */
    public static IWPAppointment getCurrentMonitoredAppointment(Context context) {
        MyChartGeofence fence = GeofenceStore.getInstance().findFence(context, PatientContext2.getCurrentPatient());
        // No access check is made here. Only a fence that is an IWPAppointment is returned; no
        // fence, or any other kind, gives null.
        if (fence instanceof IWPAppointment) {
            return (IWPAppointment) fence;
        }
        return null;
    }

}
