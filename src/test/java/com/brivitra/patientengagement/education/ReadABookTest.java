/*
 * Drives the education screens through a test session that answers requests by path. In the first
 * test the title list loads, and tapping a title hands a BookFragment to the host. Attaching the
 * book sends a login-token request carrying the first page's element id. Ending a page shows the
 * table of contents, choosing an entry requests a token for that page, and an outside link is
 * routed to the in-app browser as a drilldown. The second test calls the browser's WebViewClient
 * directly and records the thread on which each close request arrives.
 */
package com.brivitra.patientengagement.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.education.book.BookFragment;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.education.book.TableOfContentsDialog;
import com.brivitra.patientengagement.education.c.ExternalWebViewFragment;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reading a title of the stay page by page: the first page opens as a logged-in education page,
 * the table of contents comes up for an unread book of several pages, and choosing a page in it
 * opens that page; a link in the content opens in the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadABookTest {

    @Test
    public void aBookOpensItsPagesAndItsContentsJumpToAPage() throws Exception {
        try (TestSession session = new TestSession()) {
            // The reply holds one title, yet the list is awaited to hold two items and the title
            // is clicked at position 1, so position 0 is another row of the list.
            session.respond("/Education/GetEducationTitles", "{\"PatientEducationList\":{\"ChildEducationElements\":["
                    + "{\"ElementId\":\"T1\",\"DisplayName\":\"Heart failure\",\"TitleAssignedAt\":" + System.currentTimeMillis() + "}]}}");
            // The token reply is registered before the book is attached, because attaching the
            // book sends the token request.
            session.respond("/GetMyChartLoginToken", "{\"RedirectURL\":\"http://127.0.0.1:9/education\",\"IsSSOPost\":false}");
            TestSession.HostActivity host = TestSession.host();
            androidx.fragment.app.Fragment titles = host.show(new EducationComponentAPI().getInpatientEducationTitlesFragment(session.encounterContext()));
            session.awaitRequests(1);
            RecyclerView list = titles.requireView().findViewById(R.id.wp_education_titles_recyclerview);
            // Adapter data arrives asynchronously, so the test polls until the list holds the two
            // expected items.
            TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
            // RecyclerView creates view holders only after a measure and layout pass, and without
            // one findViewHolderForAdapterPosition returns null; the tall bounds keep both rows
            // laid out.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            // Clicking a title does not show the book; the host records it in launched, and the
            // test attaches it itself.
            BookFragment book = (BookFragment) host.launched.get(0);

            // This reply is registered after the title list has loaded, so it serves the book's
            // own fetch of its two pages, keyed T^1^1 and T^1^2.
            session.respond("/Education/GetEducationTitles", "{\"PatientEducationList\":{\"ChildEducationElements\":["
                    + "{\"ElementId\":\"p1\",\"ElementKey\":\"T^1^1\",\"DisplayName\":\"What it is\"},"
                    + "{\"ElementId\":\"p2\",\"ElementKey\":\"T^1^2\",\"DisplayName\":\"Living with it\"}]}}");
            // commitNow attaches the book synchronously, so its requests start before the wait
            // below.
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, book).commitNow();
            // The assertions expect three requests here, with the token request third at index 2,
            // after the two title fetches.
            session.awaitRequests(3);
            TestSession.Request token = session.requests.get(2);
            assertEquals("/Interconnect-Test_2015/0/GetMyChartLoginToken", token.path);
            // The token must name the education mode and p1, the element id of the book's first
            // page.
            assertTrue(token.body, token.body.contains("\"Mode\":\"patienteducation\"") && token.body.contains("\"Value\":\"p1\""));

            // Ending a page of this unread two-page book shows the contents dialog as a child
            // fragment; executePendingTransactions runs that transaction so the tag lookup finds
            // it.
            book.onPageEnded();
            book.getChildFragmentManager().executePendingTransactions();
            DialogFragment contents = (DialogFragment) book.getChildFragmentManager().findFragmentByTag("TableOfContents");
            assertTrue(contents instanceof TableOfContentsDialog);

            // The entry is chosen by element key, so T^1^2 must be mapped back to element p2,
            // which the fourth request has to carry.
            book.onItemSelected("T^1^2");
            session.awaitRequests(4);
            assertTrue(session.requests.get(3).body, session.requests.get(3).body.contains("\"Value\":\"p2\""));

            // A link to a host outside the book is overridden, which the true result shows, and it
            // is opened instead as an in-app browser launched through the host with DRILLDOWN
            // navigation.
            assertTrue(book.shouldOverrideAllowedPageLoad(Uri.parse("https://heart.example/video"), false));
            assertTrue(host.launched.get(host.launched.size() - 1) instanceof ExternalWebViewFragment);
            assertEquals(NavigationType.DRILLDOWN, host.navigations.get(host.navigations.size() - 1));
        }
    }

    /**
     * Builds a minimal request for the WebViewClient callbacks; only the URL and the main-frame
     * flag vary, and the other fields are fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void theInAppBrowserClosesWhenItsPageFailsButNotWhenAnImageFails() throws Exception {
        ExternalWebViewFragment browser = ExternalWebViewFragment.newInstance(Uri.parse("https://heart.example/video"),
                new ArrayList<>(Collections.singletonList("heart.example")));
        // A copy-on-write list because closes may arrive on the test thread or on the main looper;
        // each entry records the calling thread's name.
        List<String> closes = new CopyOnWriteArrayList<>();
        browser.setCloseListener(() -> closes.add(Thread.currentThread().getName()));
        TestSession.host().show(browser);
        WebView webView = browser.requireView().findViewById(R.id.wp_education_external_webview_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A failed sub-resource, which is not the main frame and has no error object, must not
        // close the browser.
        client.onReceivedError(webView, request("https://heart.example/icon.png", false), null);
        assertTrue(closes.isEmpty());
        // A failed main-frame load, here a host lookup error, closes the browser once, on the
        // thread that reported it.
        client.onReceivedError(webView, request("https://heart.example/video", true), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(1, closes.size());

        // A page still loading after 20 seconds asks to close on the main thread.
        client.onPageStarted(webView, "https://heart.example/video", null);
        // Polls up to 250 times at 100 ms, about 25 seconds, and idles the main looper on each
        // pass so a posted close can run; this is enough time for the 20-second wait.
        for (int i = 0; i < 250 && closes.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first close ran on the test thread, and the second must have run on the main
        // looper's thread.
        assertEquals(Arrays.asList(closes.get(0), Looper.getMainLooper().getThread().getName()), closes);
    }
}
