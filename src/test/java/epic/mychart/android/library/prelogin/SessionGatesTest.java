/*
 * Runs libraryLogin against a LoginTestServer and follows each gate the authenticate reply can
 * raise. The Host records the screen the login wants to open; the test builds that screen from the
 * recorded intent and drives it. It then checks that only now does the login fetch patient
 * accesses and mark the session active. The idle test instead moves the main looper's clock
 * forward with idleFor past DeviceTimeout and follows the LogoutActivity that starts.
 * authenticateReply builds every reply from one template, so only the status, the terms and the
 * extra elements vary.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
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

/**
 * The gates around a session: an expired password must be changed, the two-factor code entered
 * and new terms accepted before the session starts, and a session left idle past the server's
 * device timeout is logged out on the server and returns to the login screen (the host's idle
 * listener hears it), while an active one is not.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionGatesTest {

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
        // Starts logged out, whatever an earlier test left in the static session store.
        SessionStore.clear();
        server = new LoginTestServer();
        webServer = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>"
                + server.url("MyChart") + "</Url></WebServer>", "WebServer", WebServer.class);
        // The patient-accesses and logout replies are shared by all tests; each test registers its
        // own authenticate reply.
        server.reply("/MyChart/patientAccesses", "<PatientAccesses><PatientAccess><AccountId>A1</AccountId>"
                + "<Name>Pat Doe</Name></PatientAccess></PatientAccesses>");
        server.reply("/logout", "<LogoutResponse><Success>true</Success></LogoutResponse>");
    }

    @After
    public void tearDown() {
        IdleTimerManager.stop();
        // Stops both static timers so that a session from one test cannot time out during the
        // next.
        SessionTimeoutTimer.cancelTimer();
        server.stop();
        SessionStore.clear();
    }

    private static String authenticateReply(String status) {
        // Defaults are terms NONE and no extra elements, which the idle test uses as a plain
        // successful login.
        return authenticateReply(status, "NONE");
    }

    private static String authenticateReply(String status, String terms) {
        return authenticateReply(status, terms, "");
    }

    /**
     * more is placed right after ShowTerms, so it must be whole elements. DeviceTimeout 15 is the
     * limit the idle test crosses.
     */
    private static String authenticateReply(String status, String terms, String more) {
        // 0x40 of 2017 is password services, 0x1 of 2018 the server logout.
        return "<AuthenticateResponse><Status>" + status + "</Status><Ticket>T-1</Ticket><ShowTerms>" + terms + "</ShowTerms>" + more
                + "<AccountId>A1</AccountId><Name>Pat Doe</Name><IsPatient>true</IsPatient>"
                + "<DeviceTimeout>15</DeviceTimeout><TicketTimeout>20</TicketTimeout>"
                + "<Available2017Features>64</Available2017Features><Available2018Features>1</Available2018Features>"
                + "</AuthenticateResponse>";
    }

    private boolean loggedOutOnServer() {
        // True once any POST to a path ending in /logout has reached the server.
        return server.requests.stream().anyMatch(r -> r.startsWith("POST ") && r.endsWith("/logout"));
    }

    @Test
    public void anExpiredPasswordMustBeChangedBeforeTheSessionStarts() throws Exception {
        server.reply("/MyChart/authenticate", authenticateReply("PasswordExpired"));
        PasscodeLoginTest.Host host = new PasscodeLoginTest.Host(app);

        AuthenticationService.libraryLogin(host, "casey", "old", webServer, 9);
        // Waits for either outcome, a started screen or a result, so the assertions below can tell
        // which one the login chose.
        LoginTestServer.waitFor(() -> !host.started.isEmpty() || !host.resultCodes.isEmpty());

        assertEquals(1, host.started.size());
        assertEquals(PasswordChangeActivity.class.getName(), host.started.get(0).getComponent().getClassName());
        assertTrue(host.resultCodes.isEmpty());
        // No patient-accesses request yet shows that the session is held at the gate.
        assertFalse(server.requests.contains("GET /MyChart/patientAccesses"));

        // A new password typed twice differently is not sent.
        server.reply("/changePassword", "<boolean>true</boolean>");
        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class, host.started.get(0)).setup().get();
        ((TextView) change.findViewById(epic.mychart.android.library.R.id.wp_password_change_current)).setText("old");
        ((TextView) change.findViewById(epic.mychart.android.library.R.id.wp_password_change_new)).setText("Harbor#2026");
        ((TextView) change.findViewById(epic.mychart.android.library.R.id.wp_password_change_confirm)).setText("Harbor#2025");
        change.findViewById(epic.mychart.android.library.R.id.wp_password_change_save_button).performClick();
        // No request is expected here, so there is nothing to wait for; a fixed 300 ms pause plus
        // an idle gives a wrongly sent request time to show up in the log.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.requests.toString(), server.requests.stream().anyMatch(r -> r.endsWith("/changePassword")));

        ((TextView) change.findViewById(epic.mychart.android.library.R.id.wp_password_change_confirm)).setText("Harbor#2026");
        change.findViewById(epic.mychart.android.library.R.id.wp_password_change_save_button).performClick();
        LoginTestServer.waitFor(change::isFinishing);
        // The request lands under /MyChart_2014, which the bare '/changePassword' suffix still
        // matches. Since requests and bodies share indexes, the body at sent is that request's
        // body.
        int sent = server.requests.indexOf("POST /MyChart_2014/changePassword");
        assertTrue(server.requests.toString(), sent >= 0);
        assertTrue(server.bodies.get(sent).contains("<NewPassword>Harbor#2026</NewPassword>"));
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // Only after the change does the login go on to fetch patient accesses and activate the
        // session.
        assertTrue(server.requests.contains("GET /MyChart/patientAccesses"));
        assertTrue(SessionStore.getAuthenticateResponse().isSessionActive());
    }

    @Test
    public void theTwoFactorCodeMustBeEnteredBeforeTheSessionStarts() throws Exception {
        server.reply("/MyChart/authenticate", authenticateReply("Success", "NONE",
                "<TwoFactorStatus>6</TwoFactorStatus><TwoFactorAllowedDestinations>sms,email</TwoFactorAllowedDestinations>"));
        PasscodeLoginTest.Host host = new PasscodeLoginTest.Host(app);

        AuthenticationService.libraryLogin(host, "pat", "secret", webServer, 9);
        LoginTestServer.waitFor(() -> !host.started.isEmpty() || !host.resultCodes.isEmpty());
        assertEquals(1, host.started.size());
        assertTrue(host.resultCodes.isEmpty());
        assertFalse(server.requests.contains("GET /MyChart/patientAccesses"));

        // The code screen stays open while the user reads the code, without being logged out.
        ActivityController<Activity> codeScreen = Robolectric.buildActivity(Activity.class, host.started.get(0)).setup();
        // A plain Activity built from the recorded intent stands in for the code screen; one idle
        // minute with it shown starts nothing on the application.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Completion is signalled by a local broadcast, action twoFactorFinished with
        // twoFactorWorkflowComplete true, after which the screen is paused and the result awaited.
        Intent finished = new Intent("twoFactorFinished").putExtra("twoFactorWorkflowComplete", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(finished);
        codeScreen.pause();
        LoginTestServer.waitFor(() -> !host.resultCodes.isEmpty());
        assertEquals(Activity.RESULT_OK, (int) host.resultCodes.get(0));
        assertTrue(server.requests.contains("GET /MyChart/patientAccesses"));
        assertTrue(SessionStore.getAuthenticateResponse().isSessionActive());
    }

    @Test
    public void newTermsMustBeAcceptedBeforeTheSessionStarts() throws Exception {
        server.reply("/MyChart/authenticate", authenticateReply("Success", "NEWTERMS"));
        server.reply("/termsConditions", "<string>Use this portal kindly.</string>");
        server.reply("/acceptTermsConditions", "<boolean>true</boolean>");
        PasscodeLoginTest.Host host = new PasscodeLoginTest.Host(app);

        AuthenticationService.libraryLogin(host, "pat", "secret", webServer, 9);
        LoginTestServer.waitFor(() -> !host.started.isEmpty() || !host.resultCodes.isEmpty());
        assertEquals(TermsConditionsActivity.class.getName(), host.started.get(0).getComponent().getClassName());
        assertTrue(host.resultCodes.isEmpty());
        // With new terms pending, the session is not active yet, even though authenticate returned
        // Success.
        assertFalse(SessionStore.getAuthenticateResponse().isSessionActive());

        TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class, host.started.get(0)).setup().get();
        // The screen fetches the terms text by itself; the wait plus an idle let that reply reach
        // the screen before Accept is clicked.
        LoginTestServer.waitFor(() -> server.requests.stream().anyMatch(r -> r.endsWith("/termsConditions")));
        shadowOf(Looper.getMainLooper()).idle();
        terms.findViewById(epic.mychart.android.library.R.id.wp_termsconditions_accept_button).performClick();
        LoginTestServer.waitFor(terms::isFinishing);

        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.endsWith("/acceptTermsConditions")));
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(SessionStore.getAuthenticateResponse().isSessionActive());
    }

    @Test
    public void anIdleSessionIsLoggedOutAfterTheDeviceTimeout() throws Exception {
        server.reply("/MyChart/authenticate", authenticateReply("Success"));
        // The host listens to the idle timer too.
        final int[] hostHeard = {0};
        // An anonymous class cannot assign to a local variable, so the count lives in a
        // one-element array.
        WPAPIIdleTimer.IWPOnIdleTimeoutListener hostListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
            @Override
            public void onIdleTimeout() {
                hostHeard[0]++;
            }

            @Override
            public void onIdleTimeoutComplete() {
            }
        };
        WPAPIIdleTimer.addTimeoutListener(hostListener);
        PasscodeLoginTest.Host host = new PasscodeLoginTest.Host(app);
        AuthenticationService.libraryLogin(host, "pat", "secret", webServer, 9);
        LoginTestServer.waitFor(() -> !host.resultCodes.isEmpty());
        assertEquals(Activity.RESULT_OK, (int) host.resultCodes.get(0));

        // A screen used within the timeout stays in the session.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Ten minutes stays under the 15-minute DeviceTimeout, so no screen is started, the
        // session stays and the host hears nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(SessionStore.isLoggedIn());
        assertEquals(0, hostHeard[0]);

        // Left alone past the 15 minutes, it is logged out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // Six more minutes make 16 in all, past 15, so the library starts LogoutActivity and the
        // host's listener fires exactly once.
        Intent logout = shadowOf(app).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals(1, hostHeard[0]);
        // Removed here so the listener does not outlast this test.
        WPAPIIdleTimer.removeTimeoutListener(hostListener);

        screen.pause();
        // The logout screen is built from the started intent. It posts the server logout, then
        // starts LoginActivity and leaves no user in the session.
        Robolectric.buildActivity(LogoutActivity.class, logout).setup();
        LoginTestServer.waitFor(() -> loggedOutOnServer());
        assertTrue(loggedOutOnServer());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(SessionStore.getUser());
    }
}
