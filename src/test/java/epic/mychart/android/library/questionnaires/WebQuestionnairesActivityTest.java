package epic.mychart.android.library.questionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.springboard.SpringboardFeature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 80: the questionnaires feature opens the portal's "Questionnaires" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebQuestionnairesActivityTest {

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
    public void opensTheQuestionnairesPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"HISTORYQUESTIONNAIRE"}, "");
        Intent intent = new Intent(context, SpringboardFeature.QUESTIONNAIRES.getActivityClass());
        assertNotNull(intent);

        WebQuestionnairesActivity activity = Robolectric.buildActivity(WebQuestionnairesActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>Questionnaires</Mode>"));
    }
}
