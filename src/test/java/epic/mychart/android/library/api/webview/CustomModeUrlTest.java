package epic.mychart.android.library.api.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * A host asks the library for the single sign-on URL of a web mode: refused before login, then
 * after login the server's login-token reply gives the URL, the allowed hosts and the POST data.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomModeUrlTest {

    private HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        SessionStore.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @After
    public void tearDown() {
        IdleTimerManager.stop();
        SessionTimeoutTimer.cancelTimer();
        server.stop(0);
        SessionStore.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (InputStream in = exchange.getRequestBody()) {
            bodies.add(path + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String reply;
        if (path.endsWith("/authenticate")) {
            // 0x1 of 2015 is the mobile-optimized web.
            reply = "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket><AccountId>A1</AccountId>"
                    + "<Name>Pat Doe</Name><IsPatient>true</IsPatient><DeviceTimeout>15</DeviceTimeout>"
                    + "<TicketTimeout>20</TicketTimeout><Available2015Features>1</Available2015Features></AuthenticateResponse>";
        } else if (path.endsWith("/patientAccesses")) {
            reply = "<PatientAccesses><PatientAccess><AccountId>A1</AccountId><Name>Pat Doe</Name>"
                    + "<EnabledFeatures></EnabledFeatures></PatientAccess></PatientAccesses>";
        } else if (path.endsWith("/GetMyChartLoginToken")) {
            reply = "<GetMyChartLoginTokenResponse><RedirectURL>http://127.0.0.1/MyChart/sso</RedirectURL>"
                    + "<IsSSOPost>true</IsSSOPost><SSOParams><Parameter><Name>token</Name><Value>a b&amp;c</Value></Parameter></SSOParams>"
                    + "<AllowedHosts><string>127.0.0.1</string></AllowedHosts></GetMyChartLoginTokenResponse>";
        } else {
            reply = "";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(reply.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final class Result implements WPAPIWebViewManager.IWPCreateMyChartUrlCallback {
        final AtomicReference<WPAPIWebViewManager.IWPMyChartUrlResponse> url = new AtomicReference<>();
        final AtomicReference<WPError> error = new AtomicReference<>();

        @Override
        public void onUrlCreated(WPAPIWebViewManager.IWPMyChartUrlResponse response) {
            url.set(response);
        }

        @Override
        public void onUrlCreationFailed(WPError wpError) {
            error.set(wpError);
        }
    }

    private void logIn() throws Exception {
        WebServer organization = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>http://127.0.0.1:"
                + server.getAddress().getPort() + "/MyChart</Url></WebServer>", "WebServer", WebServer.class);
        final int[] result = {Integer.MIN_VALUE};
        AuthenticationService.libraryLogin(new AuthenticationService.ActivityHost() {
            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public FragmentManager getSupportFragmentManager() {
                return null;
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                result[0] = resultCode;
            }
        }, "pat", "secret", organization, 9);
        waitFor(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(Activity.RESULT_OK, result[0]);
    }

    @Test
    public void theUrlOfAModeIsGivenOnlyAfterLogin() throws Exception {
        Result before = new Result();
        assertNull(WPAPIWebViewManager.createCustomMyChartUrlForMode("familyaccess", Collections.emptyMap(), before));
        assertEquals(WPError.WPErrorType.NOT_AUTHENTICATED, before.error.get().getErrorType());

        logIn();
        Result after = new Result();
        assertNotNull(WPAPIWebViewManager.createCustomMyChartUrlForMode("familyaccess",
                Collections.singletonMap("from", "host"), after));
        waitFor(() -> after.url.get() != null || after.error.get() != null);

        assertNull(after.error.get());
        assertEquals("http://127.0.0.1/MyChart/sso", after.url.get().getMyChartUrl());
        assertEquals(Collections.singletonList("127.0.0.1"), after.url.get().getAllowedHosts());
        assertTrue(after.url.get().isSsoPost());
        assertEquals("token=a%20b%26c", after.url.get().getUriEncodedSsoPostData());
        String request = bodies.stream().filter(b -> b.contains("GetMyChartLoginToken ")).findFirst().orElse("");
        assertTrue(request, request.contains("<Mode>familyaccess</Mode>"));
        assertTrue(request, request.contains("host"));
        assertFalse(request, request.contains("<Mode></Mode>"));
    }
}
