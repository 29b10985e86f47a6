package epic.mychart.android.library.api.evisit;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

public final class WPAPIEVisit {
    private WPAPIEVisit() {}

    /**
     * @return The {@link WPAccessResult} value associated with the E-Visit feature.
     */
    public static WPAccessResult accessResultForEvisit() {
        boolean userLoggedIn = TextViewUtils.isUserLoggedIn();
        if (!userLoggedIn) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!SpringboardFeature.EVISIT.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!SpringboardFeature.EVISIT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an intent that can be used to launch the feature.
     *
     * @param context The context to launch the feature from.
     * @return An intent for launching the feature, or null if the feature is unavailable.
     */
    public static Intent makeEvisitIntent(@NonNull Context context) {
        // Any result other than ACCESS_ALLOWED yields null. The reason is only available from
        // accessResultForEvisit.
        if (accessResultForEvisit() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return new Intent(context, SpringboardFeature.EVISIT.getActivityClass());
        }
    }
}
