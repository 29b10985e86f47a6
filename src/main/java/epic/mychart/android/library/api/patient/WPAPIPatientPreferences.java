package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.personalize.PersonalizeActivity;
import epic.mychart.android.library.personalize.PersonalizeHelper;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * WPAPIPatientPreferences provides API access to different Patient Preferences within mobile.
 */
public final class WPAPIPatientPreferences {

    /**
     * Private constructor
     */
    private WPAPIPatientPreferences() {}

    /**
     * Checks whether or not a WPAccessResult has access to Patient Preferences.
     * @return WPAccessResult indiciating whether or not the proper conditions for access to Patient Preferences are allowed.
     * @see WPAccessResult
     */
    public static WPAccessResult accessResultForPatientPreferences() {
        // Authentication is checked before visibility, so a signed-out user gets NOT_AUTHENTICATED
        // even when personalization is hidden.
        if (!TextViewUtils.isUserAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!PersonalizeHelper.isPersonalizeVisible()) {
            // When personalization is not visible, this is reported as missing security rather
            // than a missing server update.
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an intent that allows the user to change the pool of Patients.
     * @param context The context that is sending the user to change the patient preferences.
     * @return the intent that will navigate the user to change the patient preferences.
     */
    public static Intent makePatientPreferencesIntent(@NonNull Context context) {
        // Any result other than ACCESS_ALLOWED yields a null intent instead of an intent to
        // PersonalizeActivity, so callers must check for null.
        if (accessResultForPatientPreferences() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return PersonalizeActivity.createIntent(context);
    }
}
