/*
 * Drives the share-code screen through ShareEverywhereComponentAPI against a TestSession that
 * answers GetShareToken with a canned JSON reply and records each request. Each test builds a
 * Robolectric AppCompatActivity, adds the returned ShareEverywhereFragment to its content view and
 * then calls the fragment's callbacks directly instead of tapping through dialogs. The assertions
 * read the child fragment in the token container and the state of the request button, so the
 * fragment and its view must exist before any callback runs. A separate test checks that the
 * access answer follows the session's feature set.
 */
package com.brivitra.patientengagement.shareeverywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Get a share code: the user names the viewer, the code comes from the server and stays on screen
 * until the user dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCodeTest {

    @Test
    public void aRequestedCodeIsShownUntilDismissed() throws Exception {
        try (TestSession session = new TestSession()) {
            // The code expires one hour ahead (3,600,000 ms), so it stays valid for the whole test
            // and only the dismissal below can remove it.
            long expiration = System.currentTimeMillis() + 3600_000L;
            // Registered before the fragment is created so that its first token request already
            // has a reply waiting.
            session.respond("/ShareEverywhere/GetShareToken", "{\"ShareEverywhereToken\":\"ABC-123\",\"Expiration\":" + expiration + "}");

            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            ShareEverywhereFragment fragment = (ShareEverywhereFragment) new ShareEverywhereComponentAPI().getShareEverywhereFragment(session.patientContext());
            // commitNow attaches the fragment and builds its view at once, which the requireView
            // calls below need.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

            // Calls the confirmation callback directly with the viewer's name, as the name prompt
            // would, so no dialog has to be driven.
            fragment.onConfirmTokenRequest("Pat Friend");
            // Blocks until one request has been recorded, so the path and body checks below have
            // something to read.
            session.awaitRequests(1);

            TestSession.Request request = session.requests.get(0);
            // The endpoint registered by its suffix arrives under the session's own path prefix.
            assertEquals("/Interconnect-Test_2017/0/ShareEverywhere/GetShareToken", request.path);
            // The body is passed as the failure message so a mismatch shows what was actually
            // sent.
            assertTrue(request.body, request.body.contains("\"AccessorName\":\"Pat Friend\""));

            Fragment token = fragment.getChildFragmentManager().findFragmentById(R.id.wp_share_everywhere_token_fragment_container);
            assertNotNull(token);
            assertEquals("ABC-123", ((TextView) token.requireView().findViewById(R.id.wp_share_everywhere_share_token)).getText().toString());
            View requestButton = fragment.requireView().findViewById(R.id.wp_share_everywhere_request_token_button);
            // Either hidden or disabled passes: while a code is on screen the user cannot ask for
            // a second one.
            assertTrue(requestButton.getVisibility() != View.VISIBLE || !requestButton.isEnabled());

            // Dismissal names the token that was just shown.
            fragment.onShareTokenDismissed("ABC-123");
            // The child fragment is removed asynchronously, so the test waits for it to go before
            // asserting.
            TestSession.await(() -> fragment.getChildFragmentManager().findFragmentById(R.id.wp_share_everywhere_token_fragment_container) == null);
            assertNull(fragment.getChildFragmentManager().findFragmentById(R.id.wp_share_everywhere_token_fragment_container));
            // The same button view found earlier is enabled again, so the fragment kept its view
            // through the dismissal.
            assertTrue(requestButton.isEnabled());
        }
    }

    @Test
    public void organizationsWithoutTheFeatureAreTurnedAway() throws Exception {
        try (TestSession session = new TestSession()) {
            ShareEverywhereComponentAPI api = new ShareEverywhereComponentAPI();
            // The default session has the feature; removing it from the session's feature set
            // turns the answer into MISSING_SERVER_UPDATE rather than a plain refusal.
            assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api.hasAccessForShareEverywhere(session.patientContext()));
            session.features.remove(SupportedFeature.SHARE_EVERYWHERE);
            assertEquals(ComponentAccessResult.MISSING_SERVER_UPDATE, api.hasAccessForShareEverywhere(session.patientContext()));
        }
    }

    @Test
    public void anExpiredCodeGivesWayToANewRequest() throws Exception {
        try (TestSession session = new TestSession()) {
            // This code expires 65,000 ms after the reply is built, just past a minute, so the
            // 70-second idle below carries the clock beyond it.
            session.respond("/ShareEverywhere/GetShareToken",
                    "{\"ShareEverywhereToken\":\"XYZ-789\",\"Expiration\":" + (System.currentTimeMillis() + 65_000L) + "}");
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            ShareEverywhereFragment fragment = (ShareEverywhereFragment) new ShareEverywhereComponentAPI().getShareEverywhereFragment(session.patientContext());
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            fragment.onConfirmTokenRequest("Pat Friend");
            session.awaitRequests(1);
            // Waits until the code is actually shown, so the expiry below is measured from a
            // screen that has a token on it.
            TestSession.await(() -> fragment.getChildFragmentManager().findFragmentById(R.id.wp_share_everywhere_token_fragment_container) != null);

            // Advances Robolectric's main looper clock by 70 seconds and runs everything scheduled
            // in that time, so a timer set for the 65-second expiration fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
            TestSession.await(() -> fragment.getChildFragmentManager().findFragmentById(R.id.wp_share_everywhere_token_fragment_container) == null);
            // Once the code has expired the request button is usable again for a new code.
            assertTrue(fragment.requireView().findViewById(R.id.wp_share_everywhere_request_token_button).isEnabled());
        }
    }
}
