package epic.mychart.android.library.api.healthsummary;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/*
Class: WPAPIHealthSummary
Description: The health summary API. Allows you to access the health summary of the user's currently active Patient
             Context.
*/
public final class WPAPIHealthSummary {

    private WPAPIHealthSummary() {}

    /*
    Method: accessResultForHealthSummary
    Description: Whether or not the client has access to the health summary feature - represents result to client and server.
    Returns: WPAccessResult
     */
    public static WPAccessResult accessResultForHealthSummary() {
        // Check for NOT_AUTHENTICATED
        if (!TextViewUtils.isAuthenticated()) {
            // Checks run in order and the first failure is reported. A signed-out session always
            // yields NOT_AUTHENTICATED, whatever the server supports.
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Feature is not yet supported by this version of the server
        else if (!SpringboardFeature.HEALTH_SUMMARY.isServerSupported()){
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        // Feature is not turned on in Security
        else if (!SpringboardFeature.HEALTH_SUMMARY.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        // The client will have access
        else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /*
    Method: makeHealthSummaryIntent
    Description: Creates a new intent to access the health summary activity.
    Returns: Intent
     */
    public static Intent makeHealthSummaryIntent(@NonNull Context context) {
        // Any result other than ACCESS_ALLOWED gives null rather than an exception, so callers
        // must null-check before starting an activity.
        if (accessResultForHealthSummary() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The target screen is whatever activity class HEALTH_SUMMARY maps to.
        return new Intent(context, SpringboardFeature.HEALTH_SUMMARY.getActivityClass());
    }

}
