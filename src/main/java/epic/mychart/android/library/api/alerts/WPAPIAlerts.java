package epic.mychart.android.library.api.alerts;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.alerts.AlertConfig;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static entry point for fetching alerts for one or more patients and building intents from
 * alerts.
 */
public final class WPAPIAlerts {
    /**
     * Interface for receiving alert information
     */
    public interface IWPAlertsCallback {
        /**
         * Called when we succeed in getting alerts for a group of patients
         * @param alerts The list of alerts
         */
        void onAlertsReceived(List<IWPAlert> alerts);

        /**
         * Called on a single patient failure. Might not affect the overall success of the alerts refresh
         * @param patient The patient whose alerts failed to refresh
         */
        void onAlertsFailed(IWPPatient patient, WPError error);
    }

    private WPAPIAlerts() {}

    /**
     * Returns whether or not we can show alerts for the specified patient
     * @param patient The patient
     * @return The result of the access
     */
    public static WPAccessResult accessResultForAlerts(@NonNull IWPPatient patient) {
        // Authentication is checked first, so it wins over a security failure for the same
        // patient.
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!AlertConfig.isSecurityEnabledFor(patient)) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Sends a request to get alerts for the specified patient
     * @param context The activity Context
     * @param patient The patients whose alerts we wish to retrieve
     * @param callback Callback to handle alerts updates
     */
    public static void getAlertsForPatient(@NonNull Context context, @NonNull IWPPatient patient, IWPAlertsCallback callback) {
        // Delegates to the list form, so the same callback rules apply to a single patient.
        getAlertsForPatients(context, Collections.singletonList(patient), callback);
    }

    /**
     * Sends a request to get alerts for the specified patients
     * @param context The activity Context
     * @param patients The patients whose alerts we wish to retrieve
     * @param callback Callback to handle alerts updates
     */
    public static void getAlertsForPatients(@NonNull Context context, @NonNull List<IWPPatient> patients, IWPAlertsCallback callback) {
        // Patients that fail the access check are reported at once through onAlertsFailed and left
        // out of the refresh. If none pass, no request is made and onAlertsReceived is never
        // called.
        final List<IWPPatient> accessiblePatients = new LinkedList<>();
        for (IWPPatient patient : patients) {
            WPAccessResult result = accessResultForAlerts(patient);
            if (result == WPAccessResult.ACCESS_ALLOWED) {
                accessiblePatients.add(patient);
            } else if (result == WPAccessResult.MISSING_SECURITY) {
                callback.onAlertsFailed(patient, new WPError("Invalid security access for patient", WPError.WPErrorType.MISSING_SECURITY));
            } else if (result == WPAccessResult.NOT_AUTHENTICATED) {
                callback.onAlertsFailed(patient, new WPError("User not authenticated", WPError.WPErrorType.NOT_AUTHENTICATED));
            } else {
                callback.onAlertsFailed(patient, new WPError("Invalid access for patient",
                        WPError.WPErrorType.GENERIC_FAILURE));
            }
        }

        if (!accessiblePatients.isEmpty()) {
            // One completion is counted per patient, whether it succeeded or failed. The listener
            // finishes when the count equals the number of accessible patients.
            AlertManager.AlertsListener listener = new AlertManager.AlertsListener() {
                private boolean anyUpdated = false;
                private final AtomicInteger completedCount = new AtomicInteger(0);

                @Override
                public void onAlertsUpdated(PatientAccess patientAccess, List<BaseAlert> alerts) {
                    completedCount.getAndIncrement();
                    anyUpdated = true;
                    notifyIfComplete();
                }

                @Override
                public void onAlertsFailed(PatientAccess patientAccess) {
                    completedCount.getAndIncrement();
                    callback.onAlertsFailed(patientAccess, new WPError("Failed to retrieve alerts", WPError.WPErrorType.GENERIC_FAILURE));
                    notifyIfComplete();
                }

                private void notifyIfComplete() {
                    if (completedCount.get() == accessiblePatients.size()) {
                        // onAlertsReceived fires only if at least one patient updated. If all of
                        // them fail, the caller sees only the per-patient failures.
                        if (anyUpdated) {
                            List<IWPAlert> alerts = new ArrayList<>();
                            for (IWPPatient iwpPatient : accessiblePatients) {
                                // Every accessible patient must be a PatientAccess; any other
                                // IWPPatient implementation throws ClassCastException here.
                                PatientAccess patient = (PatientAccess) iwpPatient;
                                // Alerts are collected for all accessible patients, including any
                                // that failed, from whatever AlertManager holds for them.
                                alerts.addAll(AlertManager.getInstance().getAlerts(patient));
                            }
                            callback.onAlertsReceived(alerts);
                        }

                        // The listener is detached from both AlertManager and activeListeners once
                        // every patient has completed.
                        AlertManager.getInstance().removeListener(this);
                        activeListeners.remove(this);
                    }
                }
            };

            // Keeps a strong reference to the listener until it completes.
            activeListeners.add(listener);

            // The listener is registered before refresh starts, so no update from this refresh
            // arrives before it is in place.
            AlertManager.getInstance().addListener(listener, accessiblePatients);
            AlertManager.getInstance().refresh(context, listener);
        }
    }

    /**
     * Gets an IWPPatient from a broadcast intent whose action is `WPAPIAlerts.PATIENT_ALERT_INVALIDATED`
     * @param intent The broadcast intent whose action is `WPAPIAlerts.PATIENT_ALERT_INVALIDATED`
     * @return the IWPPatient included in the broadcast
     */
    @Nullable
    public static IWPPatient getPatientFromInvalidateBroadcast(Intent intent) {
        return AlertManager.parseInvalidatedPatient(intent);
    }

    /**
     * Gets an (external) intent for the alert. Returns null if no activity is needed.
     * @param context Activity context
     * @param alert The alert type
     * @return The intent to launch, or null if no launch is supported
     */
    @Nullable
    public static Intent getActivityIntent(@NonNull Context context, @NonNull IWPAlert alert) {
        // Only BaseAlert instances can build an intent; other implementations always get null.
        if (alert instanceof BaseAlert) {
            return ((BaseAlert) alert).getIntent(context);
        }

        return null;
    }

    /**
     * A broadcast that declares that outdated alert info from a patient needs to be invalidated
     */
    public static final String PATIENT_ALERT_INVALIDATED = "WPAPIAlerts.Patient_Alert_Invalidated";

    /**
     * Listeners of requests that have not yet completed; each removes itself when it completes.
     */
    private static final Set<AlertManager.AlertsListener> activeListeners = new HashSet<>();
}
