package epic.mychart.android.library.healthsummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.api.healthsummary.WPAPIHealthSummary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 74: the host's health summary intent opens the portal's "snapshot" page.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthSummaryActivityTest {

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
    public void opensTheHealthSummaryPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"ALLERGIES"}, "");
        Intent intent = WPAPIHealthSummary.makeHealthSummaryIntent(context);
        assertNotNull(intent);

        HealthSummaryActivity activity = Robolectric.buildActivity(HealthSummaryActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>snapshot</Mode>"));
    }
}
