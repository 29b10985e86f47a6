package epic.mychart.android.library.premiumbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.premiumbilling.WPAPIPremiumBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 90: the host's premium billing intent opens the portal's "premiumbilling" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPremiumBillingActivityTest {

    private PortalStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new PortalStandIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensThePremiumBillingPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"PREMIUMBILLING"}, "<Available2018Features>" + AuthenticateResponse.UserFeature.MO_PREMIUM_BILLING.getValue() + "</Available2018Features>");
        Intent intent = WPAPIPremiumBilling.makePremiumBillingIntent(context);
        assertNotNull(intent);

        WebPremiumBillingActivity activity = Robolectric.buildActivity(WebPremiumBillingActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>premiumbilling</Mode>"));
    }
}
