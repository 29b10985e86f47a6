package epic.mychart.android.library.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.letters.WPAPILetters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 85: the host's letters intent opens the portal's "letters" page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLettersActivityTest {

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
    public void opensTheLettersPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"LETTERS"}, "<Available2018Features>" + AuthenticateResponse.UserFeature.MO_LETTERS.getValue() + "</Available2018Features>");
        Intent intent = WPAPILetters.makeLettersIntent(context);
        assertNotNull(intent);

        WebLettersActivity activity = Robolectric.buildActivity(WebLettersActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>letters</Mode>"));
    }
}
