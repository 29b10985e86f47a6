/*
 * Runs WebFamilyAccessActivity against a real local HTTP server to check the web-mode flow. The
 * screen posts a login-token request naming its mode, receives a redirect URL and loads that URL
 * in its WebView. The server's handler records the last path and body and answers with a token
 * reply pointing back at itself, or with headers only when the status field is changed. Each test
 * builds the screen, then polls the main looper until a page loads or a dialog appears. The After
 * hook stops the server and clears the server URL and session so tests don't share them.
 */
package epic.mychart.android.library.customactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A web-mode screen: it asks the server for a login-token URL of its mode and shows that page.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptWebViewActivityTest
{
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence the atomic
     * references.
     */
    private final AtomicReference<String> requestPath = new AtomicReference<>();
    private final AtomicReference<String> requestBody = new AtomicReference<>();
    private String pageUrl;
    /**
     * Status the handler sends back. At the default 200 it sends the XML reply; a test sets
     * another value before starting the screen to make the token request fail.
     */
    private int status = 200;

    @Before
    public void startServer() throws Exception
    {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back on the next line to build
        // pageUrl and the server URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final int port = server.getAddress().getPort();
        pageUrl = "http://127.0.0.1:" + port + "/MyChart/mobile/familyaccess";
        // One handler on the root path answers every request whatever its path, so the tests check
        // the recorded path themselves.
        server.createContext("/", exchange -> {
            requestPath.set(exchange.getRequestURI().getPath());
            try (InputStream in = exchange.getRequestBody())
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 at end of stream, and the > 0 test ends the loop there.
                while ((read = in.read(buffer)) > 0)
                {
                    body.write(buffer, 0, read);
                }
                requestBody.set(body.toString("UTF-8"));
            }
            byte[] reply = ("<GetMyChartLoginTokenResponse xmlns=\"urn:Epic-com:MyChartMobile.2015.Services\">"
                    + "<RedirectURL>" + pageUrl + "</RedirectURL><IsSSOPost>false</IsSSOPost>"
                    + "<AllowedHosts><string>127.0.0.1</string></AllowedHosts>"
                    + "</GetMyChartLoginTokenResponse>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // A length of -1 tells HttpServer there is no body. For any status other than 200,
            // only headers are sent and nothing is written below.
            exchange.sendResponseHeaders(status, status == 200 ? reply.length : -1);
            if (status == 200)
            {
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(reply);
                }
            }
            // Closing the exchange ends the reply in both branches.
            exchange.close();
        });
        server.start();
        MyChartManager.setServerUrl("http://127.0.0.1:" + port + "/MyChart");
        // The screen is reached after a login to the organization.
        SessionStore.saveWebServer(RuntimeEnvironment.getApplication(), XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId>"
                + "<Name>North Clinic</Name><Url>http://127.0.0.1:" + port + "/MyChart</Url></WebServer>", "WebServer", WebServer.class));
    }

    @After
    public void stopServer()
    {
        server.stop(0);
        MyChartManager.setServerUrl(null);
        SessionStore.clear();
    }

    /**
     * Polls at most 250 times, idling the main looper and sleeping 20 ms each time, which gives
     * about 5 seconds before it gives up and returns null. Sleeping lets the background token
     * request finish, and idling runs the main-thread work that loads the page.
     */
    private static String waitForPage(WebView webView) throws InterruptedException
    {
        for (int i = 0; i < 250 && shadowOf(webView).getLastLoadedUrl() == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void loadsTheLoginTokenPageOfItsMode() throws Exception
    {
        WebFamilyAccessActivity activity = Robolectric.buildActivity(WebFamilyAccessActivity.class,
                WebFamilyAccessActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();

        WebView webView = activity.findViewById(R.id.WebView_WebView);
        assertNotNull(webView);
        // The loaded URL must be exactly the RedirectURL from the reply.
        assertEquals(pageUrl, waitForPage(webView));

        assertTrue(requestPath.get(), requestPath.get().endsWith("/GetMyChartLoginToken"));
        // The mode string "familyaccess" must appear in the posted request body.
        assertTrue(requestBody.get(), requestBody.get().contains("familyaccess"));
        assertEquals(activity.getString(R.string.wp_family_access_title), activity.getTitle().toString());
        assertEquals(1, activity.buttonType);
    }

    @Test
    public void theWebAppsCompleteEventMakesTheResultOk() throws Exception
    {
        WebFamilyAccessActivity activity = Robolectric.buildActivity(WebFamilyAccessActivity.class,
                WebFamilyAccessActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertEquals(pageUrl, waitForPage((WebView) activity.findViewById(R.id.WebView_WebView)));

        // The page reports through its "Android" bridge.
        activity.webViewBridge.webAppEvent("complete");
        // Idling lets any main-thread work from the bridge event run before closeActivity is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        activity.closeActivity();

        assertTrue(activity.isFinishing());
        // RESULT_OK shows that the "complete" event recorded a successful result, which
        // closeActivity then returned.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void failedTokenRequestShowsAnErrorInsteadOfAPage() throws Exception
    {
        // With status 500 the handler sends headers only, so the token request fails and no
        // RedirectURL is ever read.
        status = 500;
        WebFamilyAccessActivity activity = Robolectric.buildActivity(WebFamilyAccessActivity.class,
                WebFamilyAccessActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();

        // Polls in the same way as waitForPage but for a dialog, since a failure shows an error
        // instead of a page.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertNotNull("the failure is reported", ShadowDialog.getLatestDialog());
        WebView webView = activity.findViewById(R.id.WebView_WebView);
        // No URL was ever loaded, so the error took the place of the page entirely.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
