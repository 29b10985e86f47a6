/*
 * Static billing helpers: feature checks read from SessionStore and SpringboardFeature, and
 * intents that open the billing accounts screen. Each intent carries a patient index and an
 * optional account id as extras. The extra keys are package-private so the billing screens read
 * them with the same names.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.alerts.models.BillingStatementsAlert;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Chooses between the web billing and the account summary screens and builds their intents.
 */
public final class BillingHelper
{
    /**
     * The extra that names the patient, by index, whose billing is shown.
     */
    static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.billing#patientIndex";

    /**
     * The extra that names the billing account to show first.
     */
    static final String EXTRA_ACCOUNT_ID = "epic.mychart.android.library.billing#accountId";

    private BillingHelper()
    {
    }

    /**
     * Whether billing is shown as the server's mobile-optimized billing web app.
     */
    public static boolean isWebBillingEnabled()
    {
        // True only when SessionStore.hasFeatures2018 reports MO_BILLING for the session.
        return SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.MO_BILLING);
    }

    /**
     * Whether the current user may not reach billing: the billing feature is not enabled for the
     * current patient.
     */
    public static boolean isBillingRestricted()
    {
        // The exact negation of BillingUtil.isAvailable, since both test BILLING_ACCOUNTS_LIST.
        return !SpringboardFeature.BILLING_ACCOUNTS_LIST.isFeatureEnabled();
    }

    /**
     * Opens billing on the account of a new statement, for the alert's patient.
     */
    public static Intent makeStatementIntent(Context context, BillingStatementsAlert alert)
    {
        // Delegates to makeIntent with the alert's patient index and account id.
        return makeIntent(context, alert.getPatientIndex(), alert.getAccountId());
    }

    /**
     * Opens the billing screen in use (web billing or the account summary) for a patient.
     *
     * @param patientIndex The patient's index.
     * @param accountId    The account to show first. May be null.
     */
    static Intent makeIntent(Context context, int patientIndex, String accountId)
    {
        // The target class comes from the BILLING_ACCOUNTS_LIST feature, not from
        // isWebBillingEnabled. A null accountId is still written as an extra.
        Intent intent = new Intent(context, SpringboardFeature.BILLING_ACCOUNTS_LIST.getActivityClass());
        intent.putExtra(EXTRA_PATIENT_INDEX, patientIndex);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        return intent;
    }
}
