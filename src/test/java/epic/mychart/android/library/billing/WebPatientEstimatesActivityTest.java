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
 * Job 89: the host's estimates intent opens the portal's "patientestimates" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPatientEstimatesActivityTest {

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
    public void opensTheEstimatesPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"PATIENTESTIMATES"}, "<Available2017Features>" + AuthenticateResponse.MyChartFeature.PATIENT_ESTIMATES.getValue() + "</Available2017Features>");
        Intent intent = WPAPIBilling.makeBillingEstimatesIntent(context);
        assertNotNull(intent);

        WebPatientEstimatesActivity activity = Robolectric.buildActivity(WebPatientEstimatesActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>patientestimates</Mode>"));
    }
}
