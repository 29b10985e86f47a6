/*
 * Drives PasscodeSettingActivity against a local HttpServer that records every request and answers
 * each one with a successful add-device reply carrying a token. setUp points MyChartManager at
 * that server and saves an organization with a username before the activity is built. tearDown
 * clears the URL and the session so later tests start clean. The test clicks the same four digits
 * twice and pumps the main looper until the activity finishes. It then checks the request path,
 * the password in the body, and what DeviceCredentialStore kept.
 */
package epic.mychart.android.library.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.InMemoryAndroidKeyStore;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Setting up a passcode login (account settings): the passcode is typed twice, the device is
 * registered with the server under the user's password, and the device token and passcode are
 * kept for the organization.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeSetupTest {

    private HttpServer server;
    /**
     * Holds method and path per request. The server's handler thread appends to it while the test
     * thread reads it, hence the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Bodies are added in the same order as requests, so index 0 of both lists belongs to the
     * first call.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        // Key store lookups made during the test go to the in-memory provider, which starts empty
        // here.
        InMemoryAndroidKeyStore.install();
        SessionStore.clear();
        // Port 0 lets the system choose a free port, and the real port is read back for the URL
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/MyChart";
        MyChartManager.setServerUrl(url);
        // The saved organization uses the same server URL, so the add-device call reaches this
        // handler.
        WebServer organization = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>" + url
                + "</Url></WebServer>", "WebServer", WebServer.class);
        organization.saveUsername("pat");
        SessionStore.saveWebServer(app, organization);
    }

    @After
    public void tearDown() {
        server.stop(0);
        MyChartManager.setServerUrl(null);
        SessionStore.clear();
    }

    /**
     * Every request gets the same success reply, whatever its path. The body is read in full
     * before replying so it can be checked later.
     */
    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        try (InputStream in = exchange.getRequestBody()) {
            bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] reply = "<AddDeviceResponse><Status>ADD_DEVICE_SUCCEEDED</Status><Token>DT-9</Token></AddDeviceResponse>"
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        // Passing the exact body length sends the response with a fixed Content-Length rather than
        // chunked.
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * Clicks the given buttons in order, then advances the main looper by one second so work
     * posted by the clicks runs before the next entry starts.
     */
    private static void type(Activity activity, int... buttons) {
        for (int button : buttons) {
            activity.findViewById(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aPasscodeTypedTwiceRegistersTheDevice() throws Exception {
        // The NEW setting type with the password "secret" starts the setup flow, and that password
        // must appear in the add-device body.
        PasscodeSettingActivity activity = Robolectric.buildActivity(PasscodeSettingActivity.class,
                PasscodeSettingActivity.createIntent(app, PasscodeSettingActivity.PasscodeSettingType.NEW, "secret"))
                .setup().get();

        // Buttons 2, 4, 6 and 8 make the passcode "2468" that DeviceCredentialStore must keep.
        int[] passcode = {R.id.Passcode_Button2, R.id.Passcode_Button4, R.id.Passcode_Button6, R.id.Passcode_Button8};
        type(activity, passcode);
        type(activity, passcode);
        // Registration completes asynchronously, so the loop idles the looper and sleeps in 20 ms
        // steps for up to 10 seconds. A timeout shows up in the assert below as the activity not
        // finishing.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The library turns the /MyChart base into /MyChart_2014 for this call, and it must be the
        // first request made.
        assertEquals("POST /MyChart_2014/addDevice", requests.get(0));
        assertTrue(bodies.get(0), bodies.get(0).contains("<Password>secret</Password>"));
        // DT-9 comes only from handle's fixed reply, so these checks show the reply was parsed and
        // both the passcode and the token were stored.
        assertEquals("2468", DeviceCredentialStore.getPasscode());
        assertEquals("DT-9", DeviceCredentialStore.getToken());
    }
}
