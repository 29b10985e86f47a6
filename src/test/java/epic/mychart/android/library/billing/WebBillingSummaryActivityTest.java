package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.billing.WPAPIBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 88: with web billing, the host's billing intent opens the portal's "billing" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBillingSummaryActivityTest {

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
    public void opensTheBillingPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"ACCOUNTINQUIRY"}, "<Available2018Features>" + AuthenticateResponse.UserFeature.MO_BILLING.getValue() + "</Available2018Features>");
        Intent intent = WPAPIBilling.makeBillingAccountListIntent(context);
        assertNotNull(intent);

        WebBillingSummaryActivity activity = Robolectric.buildActivity(WebBillingSummaryActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>billing</Mode>"));
    }
}
