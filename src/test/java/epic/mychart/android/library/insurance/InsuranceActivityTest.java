package epic.mychart.android.library.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.insurance.WPAPIInsurance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 86: the host's insurance intent opens the portal's "insurance" page.
 */
@RunWith(RobolectricTestRunner.class)
public class InsuranceActivityTest {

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
    public void opensTheInsurancePage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"INSURANCEIDCARD"}, "<Available2014Features>" + AuthenticateResponse.AccessFeature.Insurance.getValue() + "</Available2014Features>");
        Intent intent = WPAPIInsurance.makeInsuranceIntent(context);
        assertNotNull(intent);

        InsuranceActivity activity = Robolectric.buildActivity(InsuranceActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>insurance</Mode>"));
    }
}
