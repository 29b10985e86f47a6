package epic.mychart.android.library.api.premiumbilling;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * WPAPIPremiumBilling provides API access to different sections within premium billing.
 */
public class WPAPIPremiumBilling {

    /**
     * Private constructor
     */
    private WPAPIPremiumBilling() {}

    /**
     * Checks whether or not a WPAccessResult has access to Billing.
     * @return WPAccessResult indiciating whether or not the proper conditions for access to Billing are allowed.
     * @see WPAccessResult
     */
    public static WPAccessResult accessResultForPremiumBilling() {
        // The checks run in a fixed order: authentication, then server support, then security. The
        // first failure decides the result, so a server without support reports
        // MISSING_SERVER_UPDATE even when security is also off.
        if (!TextViewUtils.isUserAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if(!SpringboardFeature.PREMIUM_BILLING.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if(!SpringboardFeature.PREMIUM_BILLING.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an intent that sends the user to Billing.
     * @param context The context that is sending the user to Premium Billing.
     * @return the intent that will navigate the user to Premium Billing.
     */
    public static Intent makePremiumBillingIntent(@NonNull Context context) {
        // Returns null instead of an intent whenever access is anything other than ACCESS_ALLOWED,
        // so callers must check for null.
        if (accessResultForPremiumBilling() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return new Intent(context, SpringboardFeature.PREMIUM_BILLING.getActivityClass());
    }
}
