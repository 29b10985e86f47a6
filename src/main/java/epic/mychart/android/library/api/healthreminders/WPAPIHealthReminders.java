package epic.mychart.android.library.api.healthreminders;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/*
Class: WPAPIHealthReminders
Description: Dealing with the Health Reminders feature (sometimes called the To Do list or Reminders List) within
             MyChart.  Ability to access access the feature where it can be added to a menu, or access several simple
             properties related to the feature.
*/
@Deprecated
public final class WPAPIHealthReminders {

    private WPAPIHealthReminders() {}

    /*
    Method: accessResultForHealthReminders
    Description: Whether or not the client has access to health reminders - represents result to client and server.
    Returns: WPAccessResult
     */
    public static WPAccessResult accessResultForHealthReminders() {
        // Check for NOT_AUTHENTICATED
        if (!TextViewUtils.isAuthenticated()) {
            // Checks run in order and the first failure is reported, so the order sets which
            // reason a client sees.
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Feature is not yet supported by this version of the server
        else if (!SpringboardFeature.HEALTH_REMINDERS_LIST.isServerSupported()){
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        // Feature is not turned on in Security
        else if (!SpringboardFeature.HEALTH_REMINDERS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        // To do's/Health reminders have been deprecated
        else if (SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.TODO)){
            // FEATURE_DEPRECATED is reached only after the authentication, server and security
            // checks pass, so it still means the feature can be opened.
            return WPAccessResult.FEATURE_DEPRECATED;
        }
        // The client will have access
        else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

	/*
	Method: makeHealthRemindersIntent
	Description: Creates a new intent to access the health reminders activity.
	Returns: Intent
	 */
    public static Intent makeHealthRemindersIntent(@NonNull Context context) {
        // Deprecated to do's/Health reminders are still presented
        if (accessResultForHealthReminders() != WPAccessResult.ACCESS_ALLOWED && accessResultForHealthReminders() != WPAccessResult.FEATURE_DEPRECATED) {
            // Both ACCESS_ALLOWED and FEATURE_DEPRECATED produce an intent; every other result
            // returns null, so callers must check before starting it.
            return null;
        }

        return new Intent(context, SpringboardFeature.HEALTH_REMINDERS_LIST.getActivityClass());
    }

}
