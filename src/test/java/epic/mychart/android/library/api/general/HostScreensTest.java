/*
 * Checks three host hooks on the library under Robolectric: the main screen class, the
 * idle-timeout screen class and the appointment-arrival callback. setUp clears the manager's
 * static instance by reflection and initializes the library again before each test. tearDown stops
 * any session and resets all three hooks, so one test's settings never reach the next. The idle
 * tests create a logged-in session, advance the main looper's clock, then inspect which activities
 * were started or finished. The arrival test calls the arrival handler directly with a fence built
 * from JSON.
 */
package epic.mychart.android.library.api.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pririza.android.main.mychart.MyChartContainerActivity;

import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.geofence.AppointmentGeofence;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.prelogin.LoggedInSession;
import epic.mychart.android.library.prelogin.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 2: the host chooses its main screen, the screen that opens after an idle timeout and the
 * callback told of an arrival for a monitored appointment; the library's own paths use them.
 */
@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {

    /** The host's own screens. */
    public static class HostMainScreen extends Activity {
    }

    /**
     * The screen the host registers for the idle timeout; the first test expects it to be started
     * once the logout screen runs.
     */
    public static class HostIdleScreen extends Activity {
    }

    private Application app;
    private WPAPIMyChartLibrary library;
    /**
     * Only the idle tests set this; tearDown stops it when non-null so no session timer runs on
     * into the next test.
     */
    private LoggedInSession session;

    @Before
    public void setUp() throws Exception {
        // The field is private and static, so setAccessible must succeed before set, or reflection
        // throws IllegalAccessException.
        Field manager = MyChartManager.class.getDeclaredField("sMyChartManager");
        manager.setAccessible(true);
        // A fresh start of the app, so that the library watches this test's screens.
        manager.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Initialization follows the reset, so the library gets this test's application.
        WPAPIMyChartLibrary.initializeMyChartLibrary(app);
        library = WPAPIMyChartLibrary.getMyChartLibrary();
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.stop();
        }
        // Null main screen, default idle screen and null callback put the library back before the
        // next test.
        library.setMainActivityClass(null);
        library.useDefaultIdleTimeoutActivityClass();
        library.setAppointmentArrivalCallback(null);
    }

    @Test
    public void theHostsIdleScreenOpensWhenTheSessionTimesOut() throws Exception {
        library.setMainActivityClass(HostMainScreen.class);
        library.setIdleTimeoutActivityClass(HostIdleScreen.class);
        // Reading the class back through the internal getter shows the library kept exactly the
        // host's class.
        assertEquals(HostMainScreen.class, MyChartManager.getMainActivityClassInternal());
        session = new LoggedInSession("<PatientAccesses><PatientAccess><AccountId>A1</AccountId>"
                + "<Name>Pat Doe</Name></PatientAccess></PatientAccesses>");

        // A plain activity brought to the resumed state gives the library an open screen when the
        // timeout fires.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // The next assertion expects a logout screen, so moving the looper's clock 16 minutes
        // ahead must trigger the idle timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Intent logout = shadowOf(app).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());
        // The first screen is paused before the logout screen is built, as it would be when
        // another screen comes to the front.
        screen.pause();
        Robolectric.buildActivity(LogoutActivity.class, logout).setup();

        // Running the logout screen must start the host's idle screen rather than the default one.
        assertEquals(HostIdleScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        library.useDefaultIdleTimeoutActivityClass();
        // Once the reset is done, the idle screen falls back to LoginActivity.
        assertEquals(LoginActivity.class, MyChartManager.getIdleTimeoutActivityClassInternal());
    }

    @Test
    public void onlyTheOpenPortalScreenIsLeftOnTheIdleTimeout() throws Exception {
        session = new LoggedInSession("<PatientAccesses><PatientAccess><AccountId>A1</AccountId>"
                + "<Name>Pat Doe</Name></PatientAccess></PatientAccesses>");
        // This container screen goes through pause, stop and destroy, so it is closed before the
        // timeout fires.
        ActivityController<MyChartContainerActivity> closed = Robolectric.buildActivity(MyChartContainerActivity.class).setup();
        closed.pause().stop().destroy();
        // This second container screen stays open, so it is the only live portal screen when the
        // clock advances.
        MyChartContainerActivity open = Robolectric.buildActivity(MyChartContainerActivity.class).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));

        assertTrue(open.isFinishing());
        assertFalse(closed.get().isFinishing());
    }

    @Test
    public void theHostsCallbackIsToldOfAnArrival() throws Exception {
        final List<IWPAppointment> arrivals = new ArrayList<>();
        // Each arrival appends its appointment, so the list's size counts the calls.
        library.setAppointmentArrivalCallback((context, appointment) -> arrivals.add(appointment));
        long now = System.currentTimeMillis();
        // The fence uses the current org id when there is one, and the literal "org" otherwise.
        String org = PatientContext2.getCurrentOrgId();
        // The window runs from now minus 600,000 ms to now plus 600,000 ms, which is ten minutes
        // on each side, so the arrival falls inside it.
        AppointmentGeofence fence = new AppointmentGeofence("org|7", new JSONObject().put("fence.orgid", org != null ? org : "org")
                .put("fence.lat", 43.07).put("fence.long", -89.4).put("fence.radius", 100.0).put("fence.delay", 60000)
                .put("fence.start", now - 600_000L).put("fence.end", now + 600_000L).put("fence.csn", "7").put("fence.wprId", "A1"));

        ArrivalMonitor.handleArrival(app, fence);

        assertEquals(1, arrivals.size());
        // Exactly one call, carrying the very fence object that was passed in.
        assertSame(fence, arrivals.get(0));
    }
}
