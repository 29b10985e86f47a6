/*
 * Checks WPAPIWebViewManager.createCustomMyChartUrlForMode before and after a login through
 * LoginThroughLibrary. setUp makes the server answer the login-token path with a redirect address,
 * a POST flag, one SSO parameter and one allowed host. tearDown stops the idle and session timers
 * and then the server. Before login the call returns null and reports NOT_AUTHENTICATED through
 * the callback. After login the callback's response carries the reply's fields, and the request
 * body shows the mode and the host's parameter.
 */
package epic.mychart.android.library.api.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.prelogin.LoginThroughLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A host asks the library for the single sign-on URL of a web mode: refused before login, then
 * after login the server's login-token reply gives the URL, the allowed hosts and the POST data.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomModeUrlTest {

    private PortalStandIn server;

    @Before
    public void setUp() throws IOException {
        server = new PortalStandIn();
        // The token value is XML-escaped in the reply, so once parsed it reads a b&c, and its
        // space and ampersand both show up in the encoded POST data.
        server.reply("/GetMyChartLoginToken", "<GetMyChartLoginTokenResponse><RedirectURL>http://127.0.0.1/MyChart/sso</RedirectURL>"
                + "<IsSSOPost>true</IsSSOPost><SSOParams><Parameter><Name>token</Name><Value>a b&amp;c</Value></Parameter></SSOParams>"
                + "<AllowedHosts><string>127.0.0.1</string></AllowedHosts></GetMyChartLoginTokenResponse>");
    }

    @After
    public void tearDown() {
        IdleTimerManager.stop();
        SessionTimeoutTimer.cancelTimer();
        server.stop();
    }

    /**
     * Same two-slot pattern: the answer may come later, and whichever slot fills shows which
     * outcome happened.
     */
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

    @Test
    public void theUrlOfAModeIsGivenOnlyAfterLogin() throws Exception {
        Result before = new Result();
        // The error is read with no wait, so the refusal happens inside the call itself, along
        // with the null return.
        assertNull(WPAPIWebViewManager.createCustomMyChartUrlForMode("familyaccess", Collections.emptyMap(), before));
        assertEquals(WPError.WPErrorType.NOT_AUTHENTICATED, before.error.get().getErrorType());

        // 0x1 of 2015 is the mobile-optimized web.
        LoginThroughLibrary.logIn(server, "<Available2015Features>1</Available2015Features>");
        Result after = new Result();
        // After login the return is not null, but the URL arrives later through the callback,
        // hence the wait.
        assertNotNull(WPAPIWebViewManager.createCustomMyChartUrlForMode("familyaccess",
                Collections.singletonMap("from", "host"), after));
        PortalStandIn.waitFor(() -> after.url.get() != null || after.error.get() != null);

        assertNull(after.error.get());
        // The response fields map one to one onto RedirectURL, AllowedHosts and IsSSOPost in the
        // reply.
        assertEquals("http://127.0.0.1/MyChart/sso", after.url.get().getMyChartUrl());
        assertEquals(Collections.singletonList("127.0.0.1"), after.url.get().getAllowedHosts());
        assertTrue(after.url.get().isSsoPost());
        // POST data is name=value with the value percent-encoded: the space becomes %20 and the
        // ampersand %26, so a b&c turns into a%20b%26c.
        assertEquals("token=a%20b%26c", after.url.get().getUriEncodedSsoPostData());
        String request = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(request, request.contains("<Mode>familyaccess</Mode>"));
        assertTrue(request, request.contains("host"));
        // The check against an empty Mode element rules out the mode also being sent blank next to
        // the filled one.
        assertFalse(request, request.contains("<Mode></Mode>"));
    }
}
