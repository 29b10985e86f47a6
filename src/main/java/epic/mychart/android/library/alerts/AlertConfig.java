/*
 * Answers two questions from the session: whether a patient's alerts may be loaded, and whether
 * alerts are grouped across patients.
 */
package epic.mychart.android.library.alerts;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Settings that decide whose alerts are loaded and how they are grouped.
 */
public final class AlertConfig {
    private AlertConfig() {
    }

    /**
     * Alerts are loaded only for the patients the logged-in user may access in this session.
     *
     * @param patient The patient.
     * @return True if the patient is one of the session's accounts.
     */
    public static boolean isSecurityEnabledFor(@Nullable IWPPatient patient) {
        // A null patient, or one not found among the session's accounts, gets no alerts.
        return patient != null && SessionStore.indexOfAccount(patient) >= 0;
    }

    /**
     * With several patients (or community data), alerts that can only be read on the website are
     * grouped into one alert that names every patient who has them.
     *
     * @return True if such alerts are grouped across patients.
     */
    public static boolean isMultiPatientEnabled() {
        // Grouping turns on with a second account or with community data, even for a single
        // account.
        return SessionStore.getAccountCount() > 1 || SessionStore.isCommunityMode();
    }
}
