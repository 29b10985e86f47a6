package epic.mychart.android.library.api.onmyway;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Entry points for On My Way. Each access check must pass before an intent is built.
 */
public class WPAPIOnMyWay {

    /**
     * Private constructor
     */
    private WPAPIOnMyWay() {}

    /**
     * Checks whether or not a WPAccessResult has access to On My Way.
     * @return WPAccessResult indicating whether or not the proper conditions for access to On My Way are allowed.
     * @see WPAccessResult
     */
    public static WPAccessResult accessResultForOnMyWay() {
        // The check order decides which reason is reported: a signed-out user gets
        // NOT_AUTHENTICATED even if the server also lacks support.
        if (!TextViewUtils.isUserAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!SpringboardFeature.ONMYWAY.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an intent that sends the user to On My Way.
     * @param context The context that is sending the user to On My Way.
     * @return the intent that will navigate the user to On My Way.
     */
    public static Intent makeOnMyWayIntent(@NonNull Context context) {
        // Returns null instead of an intent whenever access is anything other than ACCESS_ALLOWED,
        // so callers must check for null.
        if (accessResultForOnMyWay() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return new Intent(context, SpringboardFeature.ONMYWAY.getActivityClass());
    }
}
