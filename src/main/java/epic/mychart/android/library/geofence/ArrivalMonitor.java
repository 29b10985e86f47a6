package epic.mychart.android.library.geofence;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * MyChart-Specific class for handling geo-fence arrival and the logic around checking for arrivals.
 *
 */
public final class ArrivalMonitor
{
    /**
     * Set once the arrival prompt has been declined, cancelled or handed to eCheckIn. It is
     * cleared by setGeofenceEnabled(true) and by reset().
     */
    protected static final AtomicBoolean s_promptSuppressed = new AtomicBoolean(false);
    /**
     * Holds the inverse of isDisabledStored() and is refreshed on every startMonitoring pass. When
     * true, processArrivals shows the enable dialog instead of adding a fence.
     */
    private static boolean s_geofenceDisabled;
    /**
     * Guards against overlapping checks. Every path that ends a check must set this back to false,
     * or startMonitoring keeps returning early until reset() is called.
     */
    private static final AtomicBoolean s_processing = new AtomicBoolean(false);
    /**
     * Never null. finishUpdate swaps in a no-op after firing, so each registered callback is
     * invoked at most once.
     */
    private static UpdateFinishedCallback s_pendingCallback = createNoOpCallback();
    /**
     * The two dialog flags are driven by the dialogs' show and dismiss listeners, so
     * buildArrivalDialog can refuse to stack a second dialog.
     */
    private static boolean s_arrivalDialogShowing;
    private static boolean s_nextStepDialogShowing;

    private static GeofenceListeners.ArrivalCallback s_listener;
    /**
     * Used whenever setArrivalListener has not supplied a listener. It passes on only appointment
     * fences.
     */
    private static GeofenceListeners.ArrivalCallback s_defaultListener = new GeofenceListeners.ArrivalCallback()
    {
        @Override
        public void onArrival(Context context, MyChartGeofence arrival)
        {
            if (arrival instanceof AppointmentGeofence)
            {
                arrival.onArrival(context);
            }
        }
    };

    public static boolean isGeofenceEnabled()
    {
        // Requires both the server feature and API 21 or higher.
        return (SessionStore.hasMyChartFeature(AuthenticateResponse.MyChartFeature.GEOLOCATION_SIGNIN)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Return whether the predicate that geofences are eligible for this user.  This does not
     * mean that the user has actually enabled geofences -- simply that at least one of their accounts
     * are configured to report geolocation-based arrivals.
     *
     * @return Whether geofences could be enabled for the current user, regardless of whether they have.
     */
    public static boolean isGeofenceEligible()
    {
        for (PatientAccess access : SessionStore.getAccounts())
        {
            // Returns as soon as one account qualifies, and the device-level check is applied only
            // then.
            if (isGeofenceEnabledFor(access))
            {
                return isGeofenceEnabled();
            }
        }

        return false;
    }

    /**
     * Return whether the given account is configured to support geolocation-based check-in.
     *
     * @param access The account to check.
     * @return true if the given account has enabled geolocation.
     */
    public static boolean isGeofenceEnabledFor(PatientAccess access)
    {
        // Both features must be on for the same patient index.
        return SessionStore.indexHasFeature("GEOLOCATIONSELFARRIVAL", access.getPatientIndex())
                && SessionStore.indexHasFeature("APPTREVIEW", access.getPatientIndex());
    }

    /**
     * Return whether the passed-in Appointment is eligible to be geofenced.
     * @param appointment The Appointment to check.
     * @return whether the given Appointment is eligible to be geofenced.
     */
    public static boolean isEligibleForArrival(@NonNull Appointment appointment)
    {
        // Check that the Appointment is eligible based on basic criteria:
        // The appt doesn't contain component appointments
        if (appointment.hasComponentAppointments())
        {
            return false;
        }

        // The appt is not department flagged
        if (appointment.isDepartmentFlagged())
        {
            return false;
        }

        // The appt has the default arrival status
        if (appointment.getArrivalStatus() != Appointment.ArrivalStatus.DEFAULT)
        {
            return false;
        }

        // The appt is not telemedicine
        if (appointment.isTelemedicine())
        {
            return false;
        }

        // If this is a Hospital To Go install, we do not support geofencing: always return false.
        if (SessionStore.hasMyChartFeature(AuthenticateResponse.MyChartFeature.H2G_ENABLED)
                && appointment.getPrimaryOrganizationInfo().isHospitalToGo())
        {
            return false;
        }

        // The appt has a time
        if (appointment.isTimeTbd() || appointment.isTimeNull())
        {
            return false;
        }

        // The appt has a valid location
        if (appointment.getDepartmentLatLng().longitude == 0.0
                && appointment.getDepartmentLatLng().latitude == 0.0)
        {
            // A department at exactly 0,0 is treated as having no location.
            return false;
        }

        if (appointment.getDateTime() == null)
        {
            return false;
        }

        // The appt is in the future
        Calendar now = Calendar.getInstance();
        if (appointment.getDateTime().before(now.getTime()))
        {
            return false;
        }

        // The appt is within the default period to be retrieved with the "get future appointments" call.
        Date endDate = AppointmentRequests.getDefaultEndDate();
        // The accepted window is now up to, but not including, the default end date. An
        // appointment at exactly the current instant passes the earlier check.
        return appointment.getDateTime().before(endDate);
    }

    /**
     * Perform geofence-specific checks and determine if the user should be shown
     * the Check-In button.
     *
     * @param appointment The relevant Appointment.
     * @param context Context to look up the stored fence with.
     * @return Whether the given appointment is the currently-monitored geofence for arrivals.
     */
    public static boolean shouldShowCheckIn(Appointment appointment, Context context)
    {
        // Don't show for appointments with component appointments.
        if (appointment.hasComponentAppointments())
        {
            return false;
        }

        // Stored fence keys are matched by the current context ID as a prefix. The found fence
        // must be an AppointmentGeofence or null for the cast below.
        MyChartGeofence geofence = GeofenceStore.getInstance().findFence(context, PatientContext2.getCurrentContextId());
        return isSameAppointment((AppointmentGeofence)geofence, appointment);
    }

    /**
     * Update user-level preferences surrounding whether or not geofencing is enabled.
     *
     * @param enabled Whether the user has opted to enable or disable geofencing.
     * @param context Context to fetch stored fences and update monitoring with if disabled.
     */
    public static void setGeofenceEnabled(boolean enabled, Context context)
    {
        if (!enabled)
        {
            // When unchecking, we should remove any saved fences.
            GeofenceListeners.getListeners(context).stopMonitoring(context);
        }
        else
        {
            // Re-enabling clears prompt suppression so the arrival prompt can appear again.
            ArrivalMonitor.setPromptSuppressed(false);
        }

        // Stored under a key derived from the user account ID, so each login keeps its own choice.
        PreferenceStore.setBoolean(TextViewUtils.getAccountKey(SessionStore.getUserAccountId()), enabled);
    }

    /**
     * Gets the stored value of enabled / disabled.
     *
     * @return Either the given value or false if it doesn't exist.
     */
    public static boolean isEnabledStored()
    {
        return PreferenceStore.getBoolean(TextViewUtils.getAccountKey(SessionStore.getUserAccountId()), false);
    }

    /**
     * Set whether the arrival prompt is suppressed.
     * @param value The new value.
     */
    public static void setPromptSuppressed(boolean value)
    {
        s_promptSuppressed.set(value);
    }

    /**
     * One-shot read. It returns the previous value and sets the flag, so the first caller after a
     * clear gets false and later callers get true.
     */
    public static boolean getAndSuppressPrompt()
    {
        return s_promptSuppressed.getAndSet(true);
    }

    /**
     * Reset the monitor's dialog, prompt and processing flags.
     */
    public static synchronized void reset()
    {
        s_arrivalDialogShowing = false;
        s_nextStepDialogShowing = false;
        setPromptSuppressed(false);
        s_processing.set(false);
    }

    public static void setArrivalListener(GeofenceListeners.ArrivalCallback callback)
    {
        s_listener = callback;
    }

    /**
     * Check to see if a user has disabled the geofence notification.
     *
     * @return true if the user has dismissed the geofence notification.
     */
    public static boolean isDisabledStored()
    {
        return PreferenceStore.getBoolean(TextViewUtils.getDisabledKey(), false);
    }

    /**
     * Set whether the user has disabled the geofence notification.
     * @param value The value to store.
     */
    public static void setDisabledStored(Boolean value)
    {
        PreferenceStore.setBoolean(TextViewUtils.getDisabledKey(), value);
    }

    /**
     * Handles the arrival of a geofence by passing it to the arrival listener
     * if the fence's organization matches.
     *
     * @param context The context.
     * @param arrival The geofence recently crossed.
     */
    public static void handleArrival(Context context, AppointmentGeofence arrival)
    {
        // Fences whose organization does not match are dropped without notifying any listener.
        if (arrival.isOrgMatched())
        {
            getArrivalListener().onArrival(context, arrival);
        }
    }

    public static void checkArrival(Context context)
    {
        // Reuses the pending callback, so a caller still waiting on an earlier request receives
        // this run's outcome.
        startMonitoring(context, s_pendingCallback);
    }

    /**
     * Start the monitoring for geofence arrivals.
     *
     * @param context Context to begin monitoring on.
     * @param callback A callback to be called once the monitoring finishes attempting.
     */
    public static void startMonitoring(Context context, UpdateFinishedCallback callback)
    {
        // Make sure we should be doing monitoring operations.
        if (!isGeofenceEligible() || s_processing.getAndSet(true))
        {
            // getAndSet claims the processing flag atomically. A call made while a check is
            // running returns here and leaves the pending callback untouched.
            return;
        }

        // True while the stored disabled flag is false. That run skips the stored-fence and
        // location work, and ends in showEnableDialog if any appointment qualifies.
        s_geofenceDisabled = !ArrivalMonitor.isDisabledStored();

        // Set up the callback.
        if (callback != null)
        {
            // A null callback keeps whatever callback is already pending.
            s_pendingCallback = callback;
        }

        // Set up the listeners, etc.
        if (s_geofenceDisabled)
        {
            runArrivalCheck(context, null);
        }
        else
        {
            // Refreshes the location that processArrivals and sendArrival later test against the
            // fence radius.
            LocationTracker.getInstance(context).updateLastLocation();
            NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels any notification posted under id 199 before the new check starts.
            mgr.cancel(199);
            GeofenceStore store = GeofenceStore.getInstance();
            // The existing fence is compared with the best new appointment, so an unchanged
            // appointment keeps its fence.
            AppointmentGeofence geofence = (AppointmentGeofence)store.findFence(context, PatientContext2.getCurrentContextId());
            runArrivalCheck(context, geofence);
        }
    }

    private static void runArrivalCheck(final Context context, final AppointmentGeofence currentArrival)
    {
        // Perform the future-appointments web service requests.
        final ConcurrentHashMap<Integer, ArrayList<Appointment>> appointmentsByAccount
                = new ConcurrentHashMap<>();
        // Only accounts with both features get a request. The map's key set fixes how many
        // responses are awaited.
        for (int i = 0; i < SessionStore.getAccountCount(); i++)
        {
            if (SessionStore.indexHasFeature("APPTREVIEW", i)
                && SessionStore.indexHasFeature("GEOLOCATIONSELFARRIVAL", i))
            {
                appointmentsByAccount.put(i, new ArrayList<Appointment>());
            }
        }

        if (appointmentsByAccount.size() > 0)
        {
            // Responses can arrive in any order. Only the callback whose increment reaches the
            // account count moves on; with two accounts, that is the second response, whichever
            // account it belongs to.
            final AtomicInteger responses = new AtomicInteger(0);
            final AtomicBoolean hasErrors = new AtomicBoolean(false);

            for (final Integer index : appointmentsByAccount.keySet())
            {
                AppointmentRequests.StringCallback callback = new AppointmentRequests.StringCallback()
                {
                    @Override
                    public void onStringLoaded(String responseString)
                    {
                        // Parse the response.
                        try
                        {
                            AppointmentListResponse list = new AppointmentListResponse();

                            list.readFromXml(XmlUtils.createParser(responseString), "GetFutureAppointmentsResponse");
                            // A parse failure leaves this account's list empty but still counts as
                            // a response.
                            appointmentsByAccount.get(index).addAll(list.getAppointments());

                            if (responses.incrementAndGet() == appointmentsByAccount.size())
                            {
                                // Check for any that we should be monitoring.
                                if (!hasErrors.get())
                                {
                                    processArrivals(context, currentArrival, appointmentsByAccount);
                                }
                                else
                                {
                                    handleCheckInError(context, true);
                                }
                            }
                        }
                        catch (XmlPullParserException | IOException me)
                        {
                            // Failure.  try to continue with what we can.
                            if (responses.incrementAndGet() == appointmentsByAccount.size())
                            {
                                // Check for any that we should be monitoring.
                                if (!hasErrors.get())
                                {
                                    processArrivals(context, currentArrival, appointmentsByAccount);
                                }
                                else
                                {
                                    handleCheckInError(context, true);
                                }
                            }
                        }
                    }
                    // A single failed request makes the whole check end in handleCheckInError,
                    // even when other accounts answered.
                    @Override
                    public void onError(ServiceResponse error)
                    {
                        // Set a flag saying there was a failure.
                        hasErrors.set(true);

                        // Once all responses are in, handle the error.
                        if (responses.incrementAndGet() == appointmentsByAccount.size())
                        {
                            // Errors here.
                            handleCheckInError(context, true);
                        }
                    }
                };

                AppointmentRequests.loadFutureAppointmentStrings(index, callback);
            }
        }
        else
        {
            // No appointments, no matter what.
            GeofenceListeners.getListeners(context).stopMonitoring(context);
            // Reports no fence and releases the processing flag, since no request is made on this
            // path.
            finishUpdate(null);
            s_processing.set(false);
        }
    }

    private static void processArrivals(Context context, AppointmentGeofence currentArrival, Map<Integer, ArrayList<Appointment>> appointments)
    {
        // Check to see if there is even a single appointment that is a better fit.
        // If we have a new one, then cancel the old one.
        // If not, but we have a geofence, then keep it.
        // If we have nothing, then toss everything.
        Set<String> blacklist = PreferenceStore.getStringSet("wp_arrival_blacklist");
        // Rebuilt on each run, so CSNs the server no longer returns drop out of the stored
        // blacklist.
        Set<String> newBlacklist = new HashSet<>();

        // accountIndex stays -1 only when no appointment is chosen, and it is read only after
        // checkInAppt is set.
        Appointment checkInAppt = null;
        int accountIndex = -1;
        for (Integer i : appointments.keySet())
        {
            // Take the first eligible appointment of each account, and keep the soonest of those.
            for (Appointment appt : appointments.get(i))
            {
                // Blacklisted CSNs are skipped and carried into the new set. Only those met before
                // the loop leaves this account's list are kept.
                if (blacklist.contains(appt.getContactSerialNumber()))
                {
                    newBlacklist.add(appt.getContactSerialNumber());
                    continue;
                }

                // Only the first eligible appointment in each account's list is compared; both
                // branches below leave this account.
                if (isEligibleForArrival(appt))
                {
                    // Keep the current choice unless this one is sooner.
                    if (checkInAppt != null && !appt.getDateTime().before(checkInAppt.getDateTime()))
                    {
                        break;
                    }
                    checkInAppt = appt;
                    accountIndex = i;
                    break;
                }
            }
        }

        // Store the new blacklist, clearing out any older appointments that are no longer of note.
        PreferenceStore.setStringSet("wp_arrival_blacklist", newBlacklist);

        // Found one?
        if (checkInAppt != null)
        {
            // On this path no fence is added and the pending callback is not called.
            if (s_geofenceDisabled)
            {
                s_processing.set(false);
                ArrivalMonitor.showEnableDialog(context);
            }
            // Is it the same as the one we have?  If so, we should keep what we have.
            else if (isSameAppointment(currentArrival, checkInAppt))
            {
                // Report the current arrival to the pending callback.
                finishUpdate(currentArrival);

                // Do arrival checks against the last-known location.
                if (currentArrival.isWithinRadius(LocationTracker.getInstance(context).getLastLocation()))
                {
                    // Only handle the arrival if the account still matches and the app is active.
                    if (TextUtils.equals(currentArrival.getWprId(), SessionStore.getAccountId(accountIndex))
                            && MyChartManager.isAppLoggedInAndActive())
                    {
                        // The processing flag stays set here. The arrival dialog's buttons,
                        // showCheckInResult, handleCheckInError or reset() clear it.
                        ArrivalMonitor.handleArrival(context, currentArrival);
                    }
                    else
                    {
                        // Otherwise, we're done.
                        s_processing.set(false);
                    }
                }
                else
                {
                    s_processing.set(false);
                }
            }
            else
            {
                // No: different appointment.  Remove the old one and use the new one.
                if (currentArrival != null)
                {
                    GeofenceListeners.getListeners(context).removeFence(context, currentArrival.getRequestId());
                }

                // Queue the check-in status endpoint to get more details.
                queueCheckInStatus(context, checkInAppt, accountIndex);
            }
        }
        else
        {
            // Otherwise, just remove the old one if we have it.
            GeofenceListeners.getListeners(context).stopMonitoring(context);
            finishUpdate(null);
            s_processing.set(false);
        }

        // Send any updates out.
        Intent statusIntent = new Intent("epic.mychart.android.library.AppointmentLocationManager.BROADCAST_HELLO_PATIENT_APPOINTMENT_MONITORING_STATUS_CHANGED");
        // Sent on every path, including before the details request queued by queueCheckInStatus
        // has answered.
        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
    }

    private static void queueCheckInStatus(final Context context, final Appointment checkInAppt, final int accountIndex)
    {
        // Without a CSN the details cannot be requested, so the list's copy is used directly.
        if (!StringUtils.isNullOrWhiteSpace(checkInAppt.getContactSerialNumber()))
        {
            AppointmentRequests.AppointmentCallback callback = new AppointmentRequests.AppointmentCallback()
            {
                @Override
                public void onAppointmentLoaded(@NonNull Appointment appt)
                {
                    // Copy over the org info and wait list entry from the passed-in appt if the loaded one lacks them.
                    if (appt.getPrimaryOrganizationInfo() == null)
                    {
                        // Fields from the list response fill gaps in the freshly loaded details.
                        appt.setOrganizationInfo(checkInAppt.getPrimaryOrganizationInfo());
                    }
                    if (appt.getWaitListEntry() == null)
                    {
                        appt.setWaitListEntry(checkInAppt.getWaitListEntry());
                    }
                    sendArrival(context, appt,  accountIndex);
                }

                @Override
                public void onError(@Nullable ServiceResponse error)
                {
                    // Try with the last-known appointment details.
                    sendArrival(context, checkInAppt,  accountIndex);
                }
            };

            AppointmentRequests.loadAppointmentDetailsWithTimeout(checkInAppt.getContactSerialNumber(),
                    false, accountIndex, checkInAppt.getPrimaryOrganizationInfo(), callback);
        }
        else
        {
            sendArrival(context, checkInAppt, accountIndex);
        }
    }

    private static void sendArrival(Context context, Appointment appt, int accountIndex)
    {
        // The fence records this index's account ID, which processArrivals later compares through
        // getWprId.
        AppointmentGeofence arrival = new AppointmentGeofence(appt, SessionStore.getAccountId(accountIndex));

        // The pending callback and the processing flag are released before the fence is stored and
        // the arrival is handled.
        finishUpdate(arrival);
        s_processing.set(false);

        GeofenceListeners.getListeners(context).addFence(context, arrival);

        // Do arrival checks against the last-known location.
        if (arrival.isWithinRadius(LocationTracker.getInstance(context).getLastLocation()))
        {
            ArrivalMonitor.handleArrival(context, arrival);
        }
    }

    private static GeofenceListeners.ArrivalCallback getArrivalListener()
    {
        // Falls back to the default listener when none has been set.
        return (s_listener != null)
            ? s_listener
            : s_defaultListener;
    }

    /**
     * Build a dialog alerting the user to an arrival and asking them if they'd like to check in.
     *
     * @param context The context to use as a base.
     * @param csn The contact serial number of the appointment.
     * @param apptDate The appointment date.
     * @param access The account the appointment belongs to.
     * @return The dialog, or null if it should not be shown.
     */
    public static AlertDialog buildArrivalDialog(final Context context, final String csn, final Date apptDate,
                                                 final PatientAccess access)
    {
        // Returns null if required data is missing or either monitor dialog is already on screen,
        // so a later arrival cannot stack dialogs.
        if (StringUtils.isNullOrWhiteSpace(csn) || apptDate == null || access == null || s_arrivalDialogShowing || s_nextStepDialogShowing)
        {
            return null;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        final int patientIndex = access.getPatientIndex();

        String apptTime = DateFormatUtils.formatDate(context, apptDate, DateFormatUtils.DateStyle.TIME);
        String message;
        int positiveButtonStringResource;
        // Index 0 counts as self only when the logged-in user is a patient. A self proxy also
        // counts as self.
        boolean isSelf = (patientIndex == 0 && SessionStore.getUser().isPatient()) || access.isSelfProxy();

        if (isSelf)
        {
            // The time-less message is used when formatting gives blank text.
            if (!StringUtils.isNullOrWhiteSpace(apptTime))
            {
                message = context.getString(R.string.wp_geofence_correct_time_dwell_message_long, apptTime);
            }
            else
            {
                message = context.getString(R.string.wp_geofence_correct_time_dwell_message_long_no_time);
            }
            positiveButtonStringResource = R.string.wp_geofence_alert_yes;
        }
        else
        {
            if (!StringUtils.isNullOrWhiteSpace(apptTime))
            {
                message = context.getString(R.string.wp_geofence_correct_time_dwell_message_long_other,
                        SessionStore.getAccount(patientIndex).getNickname(), apptTime);
            }
            else
            {
                message = context.getString(R.string.wp_geofence_correct_time_dwell_message_long_other_no_time,
                        SessionStore.getAccount(patientIndex).getNickname());
            }
            positiveButtonStringResource = R.string.wp_geofence_alert_subject_yes;
        }

        alertBuilder.setTitle(R.string.wp_geofence_notification_title)
                .setMessage(message)
                .setPositiveButton(positiveButtonStringResource, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Call the check-in web service and display the result.
                        requestCheckIn(csn, patientIndex, new CheckInCallback()
                        {
                            @Override
                            public void onSuccess(String responseXml)
                            {
                                try
                                {
                                    CheckInAppointmentResponse response = new CheckInAppointmentResponse();
                                    response.readFromXml(XmlUtils.createParser(responseXml), "CheckInAppointmentResponse");

                                    // Handle the response.
                                    if (response.getStatus() == CheckInAppointmentResponse.Status.ERROR)
                                    {
                                        // In error cases, we want to add it to the blacklist so as not to pester repeatedly.
                                        Set<String> blacklist = PreferenceStore.getStringSet("wp_arrival_blacklist");
                                        blacklist.add(csn);
                                        PreferenceStore.setStringSet("wp_arrival_blacklist", blacklist);
                                    }

                                    // The result dialog is shown for every status, including
                                    // ERROR.
                                    showCheckInResult(context, csn, patientIndex, response);
                                }
                                catch (XmlPullParserException | IOException e)
                                {
                                    handleCheckInError(context, false);
                                }

                            }

                            @Override
                            public void onError(ServiceResponse response)
                            {
                                handleCheckInError(context, false);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.wp_geofence_alert_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Declining releases the processing flag and suppresses further prompts
                        // until setPromptSuppressed(false) or reset() is called.
                        s_processing.set(false);

                        // Don't want to display the message again.
                        s_promptSuppressed.set(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // The dialog is not cancelable by back press or outside touch, so this runs
                    // only on an explicit cancel() call.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        s_processing.set(false);

                        // Don't want to display the message again.
                        s_promptSuppressed.set(true);
                    }
                });

        AlertDialog dialog = alertBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Set only once the dialog is actually shown, so a dialog that is built but never
                // shown does not block later ones.
                s_arrivalDialogShowing = true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                s_arrivalDialogShowing = false;
            }
        });
        // The user must pick a button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * hasArrival is true only during the fetch phase, where a pending callback still waits for a
     * result. Check-in request errors pass false.
     */
    private static void handleCheckInError(Context context, boolean hasArrival)
    {
        s_processing.set(false);
        GeofenceListeners.getListeners(context).stopMonitoring(context);

        if (hasArrival)
        {
            ArrivalMonitor.finishUpdate(null);
        }

        // The toast appears only in debug builds. Release builds end the check silently.
        if (TextViewUtils.isDebugBuild())
        {
            // Display the "server error" message.
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
        }
    }

    private static void showCheckInResult(final Context context, final String csn,
                                          final int accountIndex, CheckInAppointmentResponse response)
    {
        // If we should include an eCheckIn step (because the org and wpr support it),
        // then include that.
        boolean eCheckInAvail = response.isEcheckInAllowed()
                && SessionStore.indexHasFeature("ECHECKIN", accountIndex)
                && WebRequestHelper.isMobileOptimizedWebEnabled()
                && response.getStatus() != CheckInAppointmentResponse.Status.SIT_DOWN;

        // Processing is released before the dialog appears, because both of its actions may call
        // startMonitoring again.
        s_processing.set(false);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        String title;
        String positiveButtonText;
        String defaultMessage;

        // SIT_DOWN always gets the plain confirmation, since eCheckInAvail excludes that status.
        switch (response.getStatus())
        {
            case SIT_DOWN:
            {
                // Simple case here: just the old-fashioned check-in.
                title = context.getString(R.string.wp_geofence_nextStep_title);
                defaultMessage = context.getString(R.string.wp_geofence_nextStep_checkedin_message);
                positiveButtonText = context.getString(R.string.wp_generic_ok);
                break;
            }
            default:
                if (eCheckInAvail)
                {
                    title = context.getString(R.string.wp_geofence_nextStep_extrasteps_title);
                    defaultMessage = context.getString(R.string.wp_geofence_nextStep_echeckin_message,
                            PatientContext2.getInstructionText(context, PatientContext2.InstructionType.ECheckIn));
                    positiveButtonText = context.getString(R.string.wp_geofence_echeckin_yes,
                            PatientContext2.getInstructionText(context, PatientContext2.InstructionType.ECheckIn));
                }
                else
                {
                    title = context.getString(R.string.wp_geofence_nextStep_extrasteps_title);
                    defaultMessage = context.getString(R.string.wp_geofence_nextStep_default_message);
                    positiveButtonText = context.getString(R.string.wp_generic_ok);
                }
                break;
        }

        // A nonblank server message replaces the default text.
        alert.setTitle(title)
                .setMessage((!StringUtils.isNullOrWhiteSpace(response.getMessage()))
                                ? response.getMessage()
                                : defaultMessage)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (eCheckInAvail)
                        {
                            // For ECheckin, we want to make sure we don't display the arrival dialog if we return.
                            setPromptSuppressed(true);

                            // Open the web check-in for this appointment.
                            Intent intent = WebCheckInOnlineActivity.buildGeofenceCheckInIntent(context, csn, accountIndex);
                            context.startActivity(intent);
                        }
                        else
                        {
                            // Restart monitoring.
                            startMonitoring(context, s_pendingCallback);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // This dialog stays cancelable, so a back press restarts monitoring too.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Restart monitoring.
                        startMonitoring(context, s_pendingCallback);
                    }
                });

        AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                s_nextStepDialogShowing = true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                s_nextStepDialogShowing = false;
            }
        });
        dialog.show();
    }

    private static void showEnableDialog(Context context)
    {
        // Only a FragmentActivity can host the dialog. Other contexts leave the stored flag
        // unchanged, so the dialog is offered again on a later run.
        if (context instanceof FragmentActivity)
        {
            // Stored before showing, so the enable dialog is offered at most once.
            setDisabledStored(true);
            FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
            GeofenceInitialAlertDialog dialog = new GeofenceInitialAlertDialog();
            // commitAllowingStateLoss lets this run after the activity has saved its state without
            // throwing.
            ft.add(dialog, "geofence_enable_dialog").commitAllowingStateLoss();
        }
    }

    /**
     * @return true if they have the same appointment date, contact serial number and department location
     */
    private static boolean isSameAppointment(AppointmentGeofence currentArrival, Appointment checkInAppt)
    {
        // A missing fence never matches.
        if (currentArrival == null)
        {
            return false;
        }

        // Check to see if it's an unreferenced appointment.
        if (StringUtils.isNullOrWhiteSpace(currentArrival.getCsn())
                || StringUtils.isNullOrWhiteSpace(checkInAppt.getContactSerialNumber()))
        {
            return false;
        }

        // All three values must match, so a new time or a moved department counts as a different
        // appointment.
        return currentArrival.getAppointmentDate().equals(checkInAppt.getDateTime())
                && currentArrival.getCsn().equals(checkInAppt.getContactSerialNumber())
                && currentArrival.getLatLng().equals(checkInAppt.getDepartmentLatLng());
    }

    private static void requestCheckIn(final String csn, final int accountId, final CheckInCallback callback)
    {
        // The callback is optional; with null, results are discarded.
        ServiceRequest request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onSuccess(String response)
            {
                if (callback != null)
                {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(ServiceResponse error)
            {
                if (callback != null)
                {
                    callback.onError(error);
                }
            }
        });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);

        try
        {
            // The accountId argument is sent as the PatientIndex element.
            request.execute("Visits/CheckInAppointment", buildCheckInRequest(csn, accountId));
        }
        catch (IOException ie)
        {
            // An IOException raised while building or sending the request is reported like a
            // service error.
            if (callback != null)
            {
                Log.d("Geofence Test", "IO Exception");
                // Error here as well
                callback.onError(new ServiceResponse(ie));
            }
        }
    }

    private static UpdateFinishedCallback createNoOpCallback()
    {
        return new UpdateFinishedCallback()
        {
            @Override
            public void didFinishUpdate(AppointmentGeofence updatedGeofence){}
        };
    }

    public static void finishUpdate(AppointmentGeofence updatedGeofence)
    {
        s_pendingCallback.didFinishUpdate(updatedGeofence);
        // Swapped after firing so a registered callback never sees a second result.
        s_pendingCallback = createNoOpCallback();
    }

    private static String buildCheckInRequest(String csn, int patientId) throws IOException
    {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        builder.beginDocument();
        builder.startElement("CheckInAppointmentRequest");
        // A null CSN is sent as an empty element rather than omitted. For example, csn "A1" and
        // patientId 2 give a CheckInAppointmentRequest holding CSN A1 and PatientIndex 2.
        builder.addElement("CSN", (csn == null) ? "" : csn);
        builder.addElement("PatientIndex", String.valueOf(patientId));
        builder.endElement("CheckInAppointmentRequest");
        builder.endDocument();

        return builder.toString();
    }

    /**
     * Receives the fence chosen by a monitoring pass, or null when nothing is monitored.
     */
    public interface UpdateFinishedCallback
    {
        void didFinishUpdate(AppointmentGeofence updatedGeofence);
    }

    public interface CheckInCallback
    {
        void onSuccess(String response);
        void onError(ServiceResponse response);
    }
}
