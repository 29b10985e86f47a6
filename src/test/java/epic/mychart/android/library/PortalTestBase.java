package epic.mychart.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.PortalStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Function;

/**
 * What the tests of the logged-in jobs share: a portal stand-in on 127.0.0.1 for each test, and
 * the check that a web-mode screen opens the server's page in its mode.
 */
public abstract class PortalTestBase {

    protected PortalStandIn server;

    @Before
    public void startPortal() throws Exception {
        server = new PortalStandIn();
    }

    @After
    public void stopPortal() {
        server.stop();
    }

    /**
     * Logs in with the security points and more AuthenticateResponse elements (PortalStandIn.servePages),
     * makes the intent as the host does, and checks that it opens the screen on the page in the mode.
     */
    protected <T extends Activity> T opens(String[] securityPoints, String extraXml, Function<Context, Intent> hostIntent,
            Class<T> screen, String mode) throws InterruptedException {
        String page = server.servePages(securityPoints, extraXml);
        return opens(screen, hostIntent.apply(RuntimeEnvironment.getApplication()), page, mode);
    }

    /**
     * Opens the screen with the intent and checks that it asks the server for a login token in the
     * mode and loads the page.
     *
     * @param page The page's URL, as PortalStandIn.servePages gave it.
     */
    protected <T extends Activity> T opens(Class<T> screen, Intent intent, String page, String mode) throws InterruptedException {
        assertNotNull(intent);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>" + mode + "</Mode>"));
        return activity;
    }
}
