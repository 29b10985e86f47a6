package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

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
 * The gates around a session: an expired password must be changed before the session starts, and
 * a session left idle past the server's device timeout is logged out on the server and returns to
 * the login screen, while an active one is not.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionGatesTest {

    /** A login host that records the screens the login chain opens and the result it ends with. */
    static final class RecordingHost implements AuthenticationService.ActivityHost {
        final Context context;
        final List<Intent> started = new ArrayList<>();
        final List<Integer> resultCodes = new ArrayList<>();

        RecordingHost(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public FragmentManager getSupportFragmentManager() {
            return null;
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            started.add(intent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            resultCodes.add(resultCode);
        }
    }

    private LoginTestServer server;
    private Application app;
    private WebServer webServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The library keeps its manager for the whole process; this test's application gets a
        // fresh one, so that its screens are watched by the library's lifecycle callbacks.
        Field manager = MyChartManager.class.getDeclaredField("sMyChartManager");
        manager.setAccessible(true);
        manager.set(null, null);
        WPAPIMyChartLibrary.initializeMyChartLibrary(app);
        PreferenceStore.initialize(app);
        SessionStore.clear();
        server = new LoginTestServer();
        webServer = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>"
                + server.url("MyChart") + "</Url></WebServer>", "WebServer", WebServer.class);
        server.reply("/MyChart/patientAccesses", "<PatientAccesses><PatientAccess><AccountId>A1</AccountId>"
                + "<Name>Pat Doe</Name></PatientAccess></PatientAccesses>");
        server.reply("/logout", "<LogoutResponse><Success>true</Success></LogoutResponse>");
    }

    @After
    public void tearDown() {
        IdleTimerManager.stop();
        SessionTimeoutTimer.cancelTimer();
        server.stop();
        SessionStore.clear();
    }

    private static String authenticateReply(String status) {
        // 0x40 of 2017 is password services, 0x1 of 2018 the server logout.
        return "<AuthenticateResponse><Status>" + status + "</Status><Ticket>T-1</Ticket>"
                + "<AccountId>A1</AccountId><Name>Pat Doe</Name><IsPatient>true</IsPatient>"
                + "<DeviceTimeout>15</DeviceTimeout><TicketTimeout>20</TicketTimeout>"
                + "<Available2017Features>64</Available2017Features><Available2018Features>1</Available2018Features>"
                + "</AuthenticateResponse>";
    }

    private boolean loggedOutOnServer() {
        return server.requests.stream().anyMatch(r -> r.startsWith("POST ") && r.endsWith("/logout"));
    }

    @Test
    public void anExpiredPasswordOpensThePasswordChangeBeforeTheSessionStarts() throws Exception {
        server.reply("/MyChart/authenticate", authenticateReply("PasswordExpired"));
        RecordingHost host = new RecordingHost(app);

        AuthenticationService.libraryLogin(host, "casey", "old", webServer, 9);
        LoginTestServer.waitFor(() -> !host.started.isEmpty() || !host.resultCodes.isEmpty());

        assertEquals(1, host.started.size());
        assertEquals(PasswordChangeActivity.class.getName(), host.started.get(0).getComponent().getClassName());
        assertTrue(host.resultCodes.isEmpty());
        assertFalse(server.requests.contains("GET /MyChart/patientAccesses"));
    }

    @Test
    public void anIdleSessionIsLoggedOutAfterTheDeviceTimeout() throws Exception {
        server.reply("/MyChart/authenticate", authenticateReply("Success"));
        RecordingHost host = new RecordingHost(app);
        AuthenticationService.libraryLogin(host, "pat", "secret", webServer, 9);
        LoginTestServer.waitFor(() -> !host.resultCodes.isEmpty());
        assertEquals(Activity.RESULT_OK, (int) host.resultCodes.get(0));

        // A screen used within the timeout stays in the session.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(SessionStore.isLoggedIn());

        // Left alone past the 15 minutes, it is logged out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Intent logout = shadowOf(app).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());

        screen.pause();
        Robolectric.buildActivity(LogoutActivity.class, logout).setup();
        LoginTestServer.waitFor(() -> loggedOutOnServer());
        assertTrue(loggedOutOnServer());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(SessionStore.getUser());
    }
}
