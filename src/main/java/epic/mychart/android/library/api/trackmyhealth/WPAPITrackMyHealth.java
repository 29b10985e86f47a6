/*
 * Decides whether the Track My Health screen may be opened for the current session, and builds its
 * launch intent only when it may. The intent builder reuses the access check, so it returns null
 * in every case where that check does not return ACCESS_ALLOWED.
 */
package epic.mychart.android.library.api.trackmyhealth;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

public final class WPAPITrackMyHealth {

    private WPAPITrackMyHealth() {
        // Private constructor prevents instantiation.
    }

    /**
     * The checks run in a fixed order and the first failure is returned, so a logged-out user gets
     * NOT_AUTHENTICATED even when the server also lacks the feature.
     */
    public static WPAccessResult accessResultForTrackMyHealth() {
        if (!TextViewUtils.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!SpringboardFeature.TRACK_MY_HEALTH.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SpringboardFeature.TRACK_MY_HEALTH.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    public static Intent makeTrackMyHealthIntent(@NonNull Context context) {
        if (accessResultForTrackMyHealth() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return new Intent(context, SpringboardFeature.TRACK_MY_HEALTH.getActivityClass());
    }

}
