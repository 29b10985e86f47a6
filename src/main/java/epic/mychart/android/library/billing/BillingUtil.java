/*
 * Billing availability checks and alert intents. Both createIntent overloads delegate to
 * BillingHelper.makeIntent, which is package-private and reachable only because this class shares
 * its package.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.alerts.models.BillingAutopayErrorsAlert;
import epic.mychart.android.library.alerts.models.BillingBalanceDueAlert;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Availability of billing and the intents of the billing alerts.
 */
public final class BillingUtil
{
    private BillingUtil()
    {
    }

    /**
     * Whether the billing feature is enabled: the server supports it and the current patient has
     * its security.
     */
    public static boolean isAvailable()
    {
        // The same feature test that BillingHelper.isBillingRestricted negates, so the two always
        // disagree in value and agree in meaning.
        return SpringboardFeature.BILLING_ACCOUNTS_LIST.isFeatureEnabled();
    }

    /**
     * Whether the billing feature is not enabled, so nothing can be paid.
     */
    public static boolean isBillingDisabled()
    {
        // True exactly when isAvailable is false.
        return !isAvailable();
    }

    /**
     * Opens billing on the account whose balance is due, for the alert's patient.
     */
    public static Intent createIntent(Context context, BillingBalanceDueAlert alert)
    {
        // Each alert type supplies a patient index and an account id, so billing opens on that
        // patient and that account.
        return BillingHelper.makeIntent(context, alert.getPatientIndex(), alert.getAccountId());
    }

    /**
     * Opens billing on the account whose automatic payment failed, for the alert's patient.
     */
    public static Intent createIntent(Context context, BillingAutopayErrorsAlert alert)
    {
        return BillingHelper.makeIntent(context, alert.getPatientIndex(), alert.getAccountId());
    }
}
