package epic.mychart.android.library.api.documentcenter;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * The interface for document center.
 */
public class WPAPIDocumentCenter {
    private WPAPIDocumentCenter() {}

    /**
     * @return The {@link WPAccessResult} value associated with Document Center.
     */
    public static WPAccessResult accessResultForDocumentCenter() {
        boolean userLoggedIn = TextViewUtils.isUserLoggedIn();
        if (!userLoggedIn) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!SpringboardFeature.DOCUMENT_CENTER.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!SpringboardFeature.DOCUMENT_CENTER.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an intent that can be used to launch the Document Center feature.
     *
     * @param context The context to launch the feature from.
     * @return An intent for launching the feature, or null if the feature is unavailable.
     */
    public static Intent makeDocumentCenterIntent(@NonNull Context context) {
        // Every non-allowed result collapses to null. Call accessResultForDocumentCenter to learn
        // the reason.
        if (accessResultForDocumentCenter() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        Intent intent = new Intent(context, SpringboardFeature.DOCUMENT_CENTER.getActivityClass());
        return intent;
    }
}
