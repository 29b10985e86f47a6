package epic.mychart.android.library.api.familyaccess;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * The interface for family access.
 */
public class WPAPIFamilyAccess {
    private WPAPIFamilyAccess() {}

    /**
     * @return The {@link WPAccessResult} value associated with family access.
     */
    public static WPAccessResult accessResultForFamilyAccess() {
        boolean userLoggedIn = TextViewUtils.isUserLoggedIn();
        if (!userLoggedIn) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!SpringboardFeature.FAMILY_ACCESS.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!SpringboardFeature.FAMILY_ACCESS.isFeatureEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an intent that can be used to launch the family access feature.
     *
     * @param context The context to launch the feature from.
     * @return An intent for launching the feature, or null if the feature is unavailable.
     */
    public static Intent makeFamilyAccessIntent(@NonNull Context context) {
        // Any result other than ACCESS_ALLOWED yields null. The reason is only available from
        // accessResultForFamilyAccess.
        if (accessResultForFamilyAccess() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        Intent intent = WebFamilyAccessActivity.createIntent(context);
        return intent;
    }
}
