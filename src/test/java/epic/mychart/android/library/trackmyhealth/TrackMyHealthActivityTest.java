package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.trackmyhealth.WPAPITrackMyHealth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 75: the host's Track My Health intent opens the portal's "pefltlst" page of patient-entered flowsheets.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMyHealthActivityTest {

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
    public void opensTheFlowsheetListPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"PTENTDFLSH"}, "<Available2014Features>" + AuthenticateResponse.AccessFeature.PatientEnteredFlowsheets.getValue() + "</Available2014Features>");
        Intent intent = WPAPITrackMyHealth.makeTrackMyHealthIntent(context);
        assertNotNull(intent);

        TrackMyHealthActivity activity = Robolectric.buildActivity(TrackMyHealthActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>pefltlst</Mode>"));
    }
}
