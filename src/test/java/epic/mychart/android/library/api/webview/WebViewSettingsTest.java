/*
 * Checks, under Robolectric, that a web view fragment opened through a test session loads its page
 * with the host's extra headers, and that once the fragment is removed every cookie not on the
 * white list is gone. The test sets headers and the white list through static calls and plants two
 * cookies. It then opens the fragment against a scripted login-token reply and reads back what the
 * shadow web view loaded. tearDown resets that static state and the cookie store so the next test
 * starts empty.
 */
package epic.mychart.android.library.api.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Job 9: the host's extra HTTP headers go with the pages that the library's web views open, and
 * when such a web view closes only the cookies on the host's white list are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewSettingsTest {

    private static final String PAGE = "http://127.0.0.1/MyChart/inside/page";

    @After
    public void tearDown() {
        // Headers, white list and cookies are process-wide, so all three are cleared after each
        // test; otherwise a leftover header or cookie would reach the next test.
        WPAPIWebViewManager.removeAllHttpHeaderFields();
        WPAPIWebViewManager.clearAllCookiesFromWhiteList();
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void theHostsHeadersAreSentAndItsCookiesKept() throws Exception {
        assertTrue(WPAPIWebViewManager.setHttpHeaderField("X-Host-Tenant", "north"));
        // The test expects this second header to be refused, so the page below must carry the
        // tenant header alone.
        assertFalse(WPAPIWebViewManager.setHttpHeaderField("X-Epic-Locale", "fr-FR"));
        WPAPIWebViewManager.addCookieToWhiteList("keep");
        CookieManager.getInstance().setCookie("http://127.0.0.1", "keep=1");
        CookieManager.getInstance().setCookie("http://127.0.0.1", "session=abc");

        try (TestSession session = new TestSession()) {
            // Without the direct-URL feature, the page address is expected to come from the
            // login-token reply scripted next, whose RedirectURL is PAGE.
            session.features.remove(SupportedFeature.MO_DIRECT_URL);
            session.respond("/GetMyChartLoginToken", "{\"RedirectURL\":\"" + PAGE + "\",\"IsSSOPost\":false,\"AllowedHosts\":[\"127.0.0.1\"]}");
            TestSession.HostActivity host = TestSession.host();
            MyChartWebViewFragment fragment = host.show(MyChartWebViewFragment.newInstance(
                    new MyChartWebArgs(session.userContext(), session.patientContext(), "letters", new ArrayList<>())));
            WebView webView = (WebView) fragment.requireView();
            // Loading is asynchronous, so the headers are read only after the shadow reports PAGE
            // as its last loaded URL.
            TestSession.await(() -> PAGE.equals(shadowOf(webView).getLastLoadedUrl()));
            assertEquals(Collections.singletonMap("X-Host-Tenant", "north"), shadowOf(webView).getLastAdditionalHttpHeaders());

            // Removing the fragment closes its web view; after that, session=abc must be gone
            // while the white-listed keep=1 stays.
            host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            // The test's cookie store keeps an expired cookie without its value.
            String cookies = CookieManager.getInstance().getCookie("http://127.0.0.1");
            assertTrue(cookies, cookies.contains("keep=1") && !cookies.contains("session=abc"));
        }
    }
}
