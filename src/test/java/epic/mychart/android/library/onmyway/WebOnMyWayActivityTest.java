/*
 * Checks the On My Way entry point through the shared server that PortalTestBase provides. The
 * first test builds the activity from the host's intent and then passes custom-scheme links to
 * handleCustomUrl. The second test serves no feature bits and shows that the intent factory then
 * gives nothing.
 */
package epic.mychart.android.library.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.api.onmyway.WPAPIOnMyWay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On My Way: the host's intent opens the portal's "OnMyWay" page, and a destination link from
 * the page opens directions.
 */
@RunWith(RobolectricTestRunner.class)
public class WebOnMyWayActivityTest extends PortalTestBase {

    /** Available2018Features with ON_MY_WAY (0x20). */
    private static final String ON_MY_WAY = "<Available2018Features>32</Available2018Features>";

    @Test
    public void opensThePlanPageAndADestinationOpensDirections() throws Exception {
        // opens comes from PortalTestBase and takes the served pages, the feature XML, the host's
        // intent factory, the expected activity class and the page name. The test goes on with the
        // activity it returns.
        WebOnMyWayActivity activity = opens(new String[]{"APPTREVIEW"}, ON_MY_WAY, WPAPIOnMyWay::makeOnMyWayIntent,
                WebOnMyWayActivity.class, "OnMyWay");

        // The destination reaches the directions intent still percent-encoded, with %20 kept as
        // %20. The 0,0 coordinates leave the place to the q query of the geo URI.
        assertTrue(activity.handleCustomUrl(Uri.parse("epicmychart://onmyway?destination=1%20Main%20St")));
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertNotNull(directions);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("geo:0,0?q=1%20Main%20St", directions.getDataString());

        // A link to the same host with no destination parameter makes handleCustomUrl return false
        // and start nothing.
        assertFalse(activity.handleCustomUrl(Uri.parse("epicmychart://onmyway?other=1")));
    }

    @Test
    public void isNotOfferedWithoutTheServerFeature() {
        // An empty feature string means no feature bits are set, and that alone makes
        // makeOnMyWayIntent return null instead of an intent.
        server.servePages(new String[]{"APPTREVIEW"}, "");
        assertNull(WPAPIOnMyWay.makeOnMyWayIntent(RuntimeEnvironment.getApplication()));
    }
}
