/*
 * Plays a host app that logs in through WPAPIAuthentication against its own local HttpServer
 * rather than the shared portal test base. setUp stores that server as the custom server in
 * preferences. The server answers authenticate with success for one password only, and records
 * every request and the logout's Authorization header. HostScreen receives each login result
 * through onActivityResult. The test then reads the state from WPAPIUserManager, registers a
 * logout listener and runs LogoutActivity. tearDown clears the listener, timers, server and
 * session so other tests start logged out.
 */
package epic.mychart.android.library.api.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host app that runs its own login screen: it logs in through the library against its branded
 * server, reads the result and the login state, and is told when the user logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLoginTest {

    private HttpServer server;
    /**
     * The server's thread adds entries while the test thread streams them, so a copy-on-write list
     * avoids concurrent modification errors.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** The Authorization header of the logout request. */
    private volatile String logoutAuthorization;
    private Application app;

    /** The host's login screen, as the library sees it. */
    private final class HostScreen implements WPAPIAuthentication.IWPOnLoginListener {
        /**
         * One entry is added per login attempt, in order, so index 0 is the failed attempt and
         * index 1 the successful one.
         */
        final List<Integer> resultCodes = new ArrayList<>();
        final List<Intent> results = new ArrayList<>();

        @Override
        public Context getContext() {
            return app;
        }

        @Override
        public FragmentManager getSupportFragmentManager() {
            return null;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            resultCodes.add(resultCode);
            results.add(data);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
        }
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        SessionStore.clear();
        // Port 0 lets the system pick a free port, which is read back below to build the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path goes to handle, which picks a reply by how the path ends.
        server.createContext("/", this::handle);
        server.start();
        // The branded app's server comes from the app's own custom-server setting.
        MyChartManager.sPrefKeyCustomServer = app.getString(R.string.wp_key_preferences_custom_server);
        PreferenceStore.putString(MyChartManager.sPrefKeyCustomServer, "http://127.0.0.1:" + server.getAddress().getPort() + "/MyChart");
    }

    @After
    public void tearDown() {
        // Static listeners, timers and the session outlive a test, so they are stopped and cleared
        // here to keep later tests isolated.
        WPAPIAuthentication.removeOnLogoutListener();
        IdleTimerManager.stop();
        SessionTimeoutTimer.cancelTimer();
        server.stop(0);
        PreferenceStore.remove(MyChartManager.sPrefKeyCustomServer);
        SessionStore.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/logout")) {
            // Only the logout request sets this, so later requests cannot overwrite it.
            logoutAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        }
        requests.add(exchange.getRequestMethod() + " " + path);
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            // The whole body is read so the password can be searched for; the check is a plain
            // substring match on the raw text.
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String reply;
        if (path.endsWith("/authenticate")) {
            // A success carries the ticket, account, name and timeouts that the session is built
            // from; any other body gets a Failed status.
            reply = body.contains("Sunrise#2024")
                    ? "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket><AccountId>A1</AccountId>"
                    + "<Name>Jordan Lee</Name><IsPatient>true</IsPatient><DeviceTimeout>15</DeviceTimeout>"
                    + "<TicketTimeout>20</TicketTimeout><Available2018Features>1</Available2018Features></AuthenticateResponse>"
                    : "<AuthenticateResponse><Status>Failed</Status></AuthenticateResponse>";
        } else if (path.endsWith("/patientAccesses")) {
            reply = "<PatientAccesses><PatientAccess><AccountId>A1</AccountId><Name>Jordan Lee</Name>"
                    + "<EnabledFeatures></EnabledFeatures></PatientAccess></PatientAccesses>";
        } else {
            // Every other path, logout included, gets a generic success.
            reply = "<Response><Success>true</Success></Response>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        // The declared length is the byte count of the encoded reply, not its character count,
        // which is why getBytes comes first.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Polls for up to 10000 ms, idling the main looper each round so posted callbacks run. The
     * last idle runs anything posted after the condition turned true. On timeout it returns
     * quietly and leaves the asserts that follow to fail.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHostLogsInReadsTheStateAndHearsTheLogout() throws Exception {
        HostScreen screen = new HostScreen();
        // The last argument is passed unchanged in both attempts. The wrong password must come
        // back as RESULT_CANCELED and leave the user unauthenticated.
        WPAPIAuthentication.login(screen, "jordan", "wrong", 4);
        waitFor(() -> !screen.resultCodes.isEmpty());
        assertEquals(Activity.RESULT_CANCELED, (int) screen.resultCodes.get(0));
        assertEquals(WPAPIAuthentication.WPLoginResult.FAILED, WPAPIAuthentication.getLoginResult(screen.results.get(0)));
        assertFalse(WPAPIUserManager.isLoggedIn());
        assertEquals(WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());

        WPAPIAuthentication.login(screen, "jordan", "Sunrise#2024", 4);
        // Waits for a second result, because the list still holds the failed one.
        waitFor(() -> screen.resultCodes.size() > 1);
        assertEquals(Activity.RESULT_OK, (int) screen.resultCodes.get(1));
        assertTrue(WPAPIUserManager.isLoggedIn());
        assertEquals(WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());
        assertEquals("Jordan Lee", WPAPIUserManager.getUser().getName());

        final List<Activity> loggedOut = new ArrayList<>();
        WPAPIAuthentication.setOnLogoutListener(loggedOut::add);
        Activity hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        WPAPIAuthentication.logout(hostActivity);
        // logout starts LogoutActivity from the host activity. Robolectric only records the start,
        // so the test builds that activity from the recorded intent.
        Intent logout = shadowOf(hostActivity).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());
        LogoutActivity logoutScreen = Robolectric.buildActivity(LogoutActivity.class, logout).setup().get();
        waitFor(() -> requests.stream().anyMatch(r -> r.endsWith("/logout")));

        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.endsWith("/logout")));
        // The session is cleared while the logout runs; the logout still carries the session's ticket.
        assertTrue(String.valueOf(logoutAuthorization), String.valueOf(logoutAuthorization).contains("T-1"));
        assertEquals(1, loggedOut.size());
        // The listener receives the LogoutActivity instance, not the host activity that was passed
        // to logout.
        assertSame(logoutScreen, loggedOut.get(0));
        assertTrue(logoutScreen.isFinishing());
        assertFalse(WPAPIUserManager.isLoggedIn());
        assertNull(WPAPIUserManager.getUser());
    }
}
