/*
 * Checks which screen a balance-due billing alert opens, depending on the features in the
 * session's login reply. Each test stores a parsed login reply in SessionStore through login,
 * builds the alert's intent and compares the intent's target class. The After hook clears the
 * stored reply so no test sees another's features.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.alerts.models.BillingBalanceDueAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 88: a billing alert opens the billing screen in use, web billing when the server offers it.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAlertIntentTest {

    /**
     * Parses a minimal login reply whose Available2018Features holds the given bit mask and makes
     * it the session's current reply. Passing 0 leaves every 2018 feature off.
     */
    private static void login(long features2018) {
        AuthenticateResponse response = XmlUtils.parse("<AuthenticateResponse><Available2018Features>" + features2018
                + "</Available2018Features></AuthenticateResponse>", null, AuthenticateResponse.class);
        SessionStore.setAuthenticateResponse(response);
    }

    @After
    public void logout() {
        SessionStore.setAuthenticateResponse(null);
    }

    @Test
    public void balanceDueOpensWebBillingWhenTheServerOffersIt() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the MO_BILLING bit is set, so web billing is the only 2018 feature on.
        login(AuthenticateResponse.UserFeature.MO_BILLING.getValue());

        Intent intent = new BillingBalanceDueAlert(new DummyAlert()).getIntent(context);

        assertEquals(WebBillingSummaryActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void balanceDueOpensTheAccountSummaryWithoutWebBilling() {
        Context context = RuntimeEnvironment.getApplication();
        login(0);

        Intent intent = new BillingBalanceDueAlert(new DummyAlert()).getIntent(context);

        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
        // The -1 fallback tells a missing extra apart from an explicit patient index of 0, so this
        // proves the extra is set.
        assertEquals(0, intent.getIntExtra(BillingHelper.EXTRA_PATIENT_INDEX, -1));
    }
}
