/*
 * Logs in with the MO_BILLING 2018 feature and serves the ACCOUNTINQUIRY page. It then checks that
 * the billing intent made by WPAPIBilling targets WebBillingSummaryActivity and that this screen
 * opens the "billing" mode.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.billing.WPAPIBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 88: with web billing, the host's billing intent opens the portal's "billing" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBillingSummaryActivityTest extends PortalTestBase {

    @Test
    public void opensTheBillingPage() throws Exception {
        // The feature bit goes in as extra login-reply XML next to the served page list. The
        // intent factory is passed as a method reference so the base class calls it itself.
        opens(new String[]{"ACCOUNTINQUIRY"}, "<Available2018Features>" + AuthenticateResponse.UserFeature.MO_BILLING.getValue() + "</Available2018Features>",
                WPAPIBilling::makeBillingAccountListIntent, WebBillingSummaryActivity.class, "billing");
    }
}
