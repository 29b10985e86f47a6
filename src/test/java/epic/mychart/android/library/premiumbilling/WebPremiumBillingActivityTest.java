/*
 * Checks that the premium billing intent from WPAPIPremiumBilling reaches
 * WebPremiumBillingActivity on the page named premiumbilling. The PREMIUMBILLING feature and a
 * fragment with the premium billing user feature are handed to the base class's opens helper.
 */
package epic.mychart.android.library.premiumbilling;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.premiumbilling.WPAPIPremiumBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 90: the host's premium billing intent opens the portal's "premiumbilling" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPremiumBillingActivityTest extends PortalTestBase {

    @Test
    public void opensThePremiumBillingPage() throws Exception {
        // The feature number comes from the enum's getValue rather than a literal, so the
        // Available2018Features fragment always carries whatever value MO_PREMIUM_BILLING holds.
        opens(new String[]{"PREMIUMBILLING"}, "<Available2018Features>" + AuthenticateResponse.UserFeature.MO_PREMIUM_BILLING.getValue() + "</Available2018Features>",
                WPAPIPremiumBilling::makePremiumBillingIntent, WebPremiumBillingActivity.class, "premiumbilling");
    }
}
