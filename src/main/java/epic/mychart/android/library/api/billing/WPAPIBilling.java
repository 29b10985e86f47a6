package epic.mychart.android.library.api.billing;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * An interface for accessing billing services.
 */
public final class WPAPIBilling {

    /**
     * A private constructor to avoid instantiating.
     */
    private WPAPIBilling() {}

    /**
     * Gets the {@link WPAccessResult} for accessing the billing accounts list.
     *
     * @return The {@link WPAccessResult} for the current user's security levels and permissions.
     */
    public static WPAccessResult accessResultForBillingAccountList() {
        // The checks run in a fixed order, and the first failure decides the result. For example,
        // a signed-out user on a server without the feature gets NOT_AUTHENTICATED, not
        // MISSING_SERVER_UPDATE.
        WPAccessResult result;

        // Make sure they're authenticated...
        if (!TextViewUtils.isAuthenticated()) {
            result = WPAccessResult.NOT_AUTHENTICATED;
        }
        // Make sure the server can display this...
        else if (!SpringboardFeature.BILLING_ACCOUNTS_LIST.isServerSupported()) {
            result = WPAccessResult.MISSING_SERVER_UPDATE;
        }
        // Make sure the user has the right security access...
        else if (!SpringboardFeature.BILLING_ACCOUNTS_LIST.isSecurityEnabled()) {
            result = WPAccessResult.MISSING_SECURITY;
        }
        // If we got here, bill away!
        else {
            result = WPAccessResult.ACCESS_ALLOWED;
        }

        return result;
    }

    /**
     * Gets the {@link WPAccessResult} for accessing bill estimates
     *
     * @return The {@link WPAccessResult} for the current user's security levels and permissions.
     */
    public static WPAccessResult accessResultForBillingEstimates() {
        // Same ordering as the account list, but checked against PATIENT_ESTIMATES. Authentication
        // is checked first, then server support, then security.
        WPAccessResult result;


        // Make sure they're authenticated...
        if (!TextViewUtils.isAuthenticated()) {
            result = WPAccessResult.NOT_AUTHENTICATED;
        }
        // Make sure the server can display this...
        else if (!SpringboardFeature.PATIENT_ESTIMATES.isServerSupported()) {
            result = WPAccessResult.MISSING_SERVER_UPDATE;
        }
        // Make sure the user has the right security access...
        else if (!SpringboardFeature.PATIENT_ESTIMATES.isSecurityEnabled()) {
            result = WPAccessResult.MISSING_SECURITY;
        }
        // If we got here, bill away!
        else {
            result = WPAccessResult.ACCESS_ALLOWED;
        }

        return result;
    }

    /**
     * Gets an intent for the *bill account activity* built into the library.
     *
     * @param context The context to create the intent from.
     *
     * @return The {@link Intent} for the bill account activity, or null if access is not allowed.
     */
    public static Intent makeBillingAccountListIntent(@NonNull Context context) {
        // Check the springboard...
        if (accessResultForBillingAccountList() != WPAccessResult.ACCESS_ALLOWED) {
            // Access failures return null instead of throwing. Callers must null-check and can
            // call accessResultForBillingAccountList to learn why.
            return null;
        }

        // Return the intent...
        return new Intent(context, SpringboardFeature.BILLING_ACCOUNTS_LIST.getActivityClass());
    }

    /**
     * Gets an intent for the *bill estimates activity* built into the library.
     *
     * @param context The context to create the intent from.
     *
     * @return The {@link Intent} for the bill estimates activity, or null if access is not allowed.
     */
    public static Intent makeBillingEstimatesIntent(@NonNull Context context) {
        // Check the springboard...
        if (accessResultForBillingEstimates() != WPAccessResult.ACCESS_ALLOWED) {
            // Null here means access was refused. accessResultForBillingEstimates gives the
            // reason.
            return null;
        }

        // Return the intent...
        return new Intent(context, SpringboardFeature.PATIENT_ESTIMATES.getActivityClass());
    }
}
