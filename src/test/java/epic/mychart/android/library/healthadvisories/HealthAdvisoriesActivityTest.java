package epic.mychart.android.library.healthadvisories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.api.healthreminders.WPAPIHealthReminders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 73: without To Do, the host's health reminders intent opens the portal's "healthmaint" page.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthAdvisoriesActivityTest {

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
    public void opensTheHealthRemindersPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"HEALTHREMINDERS"}, "");
        Intent intent = WPAPIHealthReminders.makeHealthRemindersIntent(context);
        assertNotNull(intent);

        HealthAdvisoriesActivity activity = Robolectric.buildActivity(HealthAdvisoriesActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>healthmaint</Mode>"));
    }
}
