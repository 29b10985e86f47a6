/*
 * Checks TitledWebViewActivity and CustomWebViewActivity. makeIntent refuses missing input, a URL
 * whose host is in the allowed list loads in the WebView, and a URL outside the list is offered to
 * the external browser through a confirm dialog. CustomWebViewActivity is given its own host set,
 * so a site outside the default list stays in the app. It also closes with OK when a started
 * page's URL carries workflowcomplete=1. Each test builds the screen with Robolectric and idles
 * the main looper so loading and dialogs have happened before the checks.
 */
package epic.mychart.android.library.customactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The generic in-app web view (job L): opening a link in the app, and offering the browser for a
 * link outside the allowed hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class TitledWebViewActivityTest
{
    private static final String PAGE = "http://127.0.0.1:8080/mychart/page.html";

    /** The host app initializes the library's preferences before any screen opens. */
    @Before
    public void setUp()
    {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Wraps the given hosts in a modifiable ArrayList for makeIntent's allowed-host argument.
     */
    private static ArrayList<String> hosts(String... hosts)
    {
        return new ArrayList<>(java.util.Arrays.asList(hosts));
    }

    @Test
    public void makeIntentNeedsAUrl()
    {
        // An empty URL or a null context each make makeIntent return null instead of an intent.
        assertNull(TitledWebViewActivity.makeIntent(RuntimeEnvironment.getApplication(), "", null));
        assertNull(TitledWebViewActivity.makeIntent(null, PAGE, null));
    }

    @Test
    public void allowedPageLoadsInTheWebViewWithACloseButton()
    {
        Intent intent = TitledWebViewActivity.makeIntent(RuntimeEnvironment.getApplication(), PAGE, hosts("127.0.0.1"));
        assertNotNull(intent);
        // The title is supplied as an extra on the returned intent and must become the activity's
        // title.
        intent.putExtra(TitledWebViewActivity.INTENT_TITLE, "Custom Page");

        ActivityController<TitledWebViewActivity> controller = Robolectric.buildActivity(TitledWebViewActivity.class, intent).setup();
        TitledWebViewActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.WebView_WebView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Custom Page", activity.getTitle().toString());
        assertEquals(1, activity.buttonType);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void pageOutsideTheAllowedHostsOffersTheBrowserAndClosesAfterwards()
    {
        String outside = "https://elsewhere.example/info";
        Intent intent = TitledWebViewActivity.makeIntent(RuntimeEnvironment.getApplication(), outside, hosts("127.0.0.1"));

        TitledWebViewActivity activity = Robolectric.buildActivity(TitledWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the browser is offered before leaving the app", dialog);
        // Pressing the positive button accepts the offer. The started intent is then a plain VIEW
        // intent for the same URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(outside), started.getData());
        // Nothing was shown in the app, so the screen closes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customWebViewKeepsAnOutsideSiteInTheApp()
    {
        String site = "https://partner.example/start";
        // The host set holds partner.example, the site's own host, and the final false is passed
        // as given.
        Intent intent = CustomWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), site,
                new HashSet<>(Collections.singletonList("partner.example")), "Partner", false);

        CustomWebViewActivity activity = Robolectric.buildActivity(CustomWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.WebView_WebView);
        assertEquals(site, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Partner", activity.getTitle().toString());
        // No dialog means the site was not treated as outside the allowed hosts.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pageReportingACompleteWorkflowClosesTheScreenWithOk()
    {
        String site = "https://partner.example/start";
        Intent intent = CustomWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), site,
                new HashSet<>(Collections.singletonList("partner.example")), "Partner", false);
        CustomWebViewActivity activity = Robolectric.buildActivity(CustomWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.WebView_WebView);
        // Takes the client the activity installed and calls onPageStarted directly, as a
        // navigation would.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A URL without workflowcomplete leaves the screen open.
        client.onPageStarted(webView, "https://partner.example/next?step=2", null);
        assertTrue(!activity.isFinishing());

        // Only the URL with workflowcomplete=1 finishes the screen, with RESULT_OK as its result.
        client.onPageStarted(webView, "https://partner.example/done?workflowcomplete=1", null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
