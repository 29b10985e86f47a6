package epic.mychart.android.library.symptomchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 81: the symptom checker feature opens the portal's "symptomchecker" page.
 */
@RunWith(RobolectricTestRunner.class)
public class SymptomCheckerWebViewActivityTest {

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
    public void opensTheSymptomCheckerPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"SELFTRIAGE"}, "<Available2018Features>" + AuthenticateResponse.UserFeature.MO_SYMPTOMCHECKER.getValue() + "</Available2018Features>");
        Intent intent = new Intent(context, SpringboardFeature.SYMPTOMCHECKER.getActivityClass());
        assertNotNull(intent);

        SymptomCheckerWebViewActivity activity = Robolectric.buildActivity(SymptomCheckerWebViewActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>symptomchecker</Mode>"));
    }
}
