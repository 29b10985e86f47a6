/*
 * Base class for the logged-in tests. A PortalStandIn server is created before each test and
 * stopped after it, and teardown then waits until Play services threads have no work left. The
 * opens helpers log in through the pages the server serves and build the host's intent. They then
 * launch the screen with Robolectric, wait for the page its web view loads, and check that the
 * login-token request body carried the expected mode.
 */
package epic.mychart.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import epic.mychart.android.library.appointments.PortalStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;

/**
 * What the tests of the logged-in jobs share: a portal stand-in on 127.0.0.1 for each test, the
 * check that a web-mode screen opens the server's page in its mode, and no Play-services work left
 * running after a test.
 */
public abstract class PortalTestBase {

    protected PortalStandIn server;

    @Before
    public void startPortal() throws Exception {
        server = new PortalStandIn();
    }

    @After
    public void stopPortal() throws InterruptedException {
        server.stop();
        finishPlayServicesWork();
    }

    /**
     * Waits until the work that the location and geofencing clients (LocationTracker,
     * GeofenceListeners) handed to Play services' own threads has ended. Play services reads the
     * com.google.android.gms.version meta-data once per class loader and keeps what it read: a read
     * still running there when Robolectric resets the package manager after the test keeps
     * "missing" for every later test of the sandbox.
     */
    public static void finishPlayServicesWork() throws InterruptedException {
        // The wait gives up after 20 seconds: the assert below fails the test rather than letting
        // teardown hang.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            boolean busy = false;
            // Each pass scans every live thread. The test thread idles a GoogleApiHandler looper
            // itself, and that looper counts as busy only if messages are still queued afterwards.
            // A GAC_Executor worker counts as busy unless it is parked waiting for its next task.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread && thread.getName().equals("GoogleApiHandler")) {
                    // GoogleApi clients (the GeofencingClient) connect and call on this looper.
                    Looper looper = ((HandlerThread) thread).getLooper();
                    shadowOf(looper).idle();
                    busy |= !looper.getQueue().isIdle();
                } else if (thread.getName().startsWith("GAC_Executor") && !waitsForTask(thread)) {
                    // A GoogleApiClient connects on this pool.
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
            assertTrue("Play services still busy", System.currentTimeMillis() < end);
            // A short pause before scanning again, so work running on the other threads can move
            // forward.
            Thread.sleep(10);
        }
    }

    /**
     * A pool worker whose stack contains ThreadPoolExecutor.getTask is waiting for new work, not
     * running a task.
     */
    private static boolean waitsForTask(Thread worker) {
        for (StackTraceElement frame : worker.getStackTrace()) {
            if (frame.getClassName().equals(ThreadPoolExecutor.class.getName()) && frame.getMethodName().equals("getTask")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs in with the security points and more AuthenticateResponse elements (PortalStandIn.servePages),
     * makes the intent as the host does, and checks that it opens the screen on the page in the mode.
     */
    protected <T extends Activity> T opens(String[] securityPoints, String extraXml, Function<Context, Intent> hostIntent,
            Class<T> screen, String mode) throws InterruptedException {
        // servePages sets up the login replies and returns the URL of the page the screen should
        // load afterwards.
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
        // setup takes the activity through create, start and resume, which is when it begins its
        // login-token request.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Compares the URL that PortalStandIn.waitForPage reports for the activity with the page
        // the server served.
        assertEquals(page, PortalStandIn.waitForPage(activity));
        // The body is read only after the page has loaded, so by then the login-token request has
        // been sent. The mode must appear in it as a Mode element.
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>" + mode + "</Mode>"));
        return activity;
    }
}
