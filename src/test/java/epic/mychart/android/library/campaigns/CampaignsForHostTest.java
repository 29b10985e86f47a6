/*
 * Drives the host-facing campaigns API end to end against the shared test server. loadController
 * asks WPAPICampaigns for a campaigns fragment and blocks until the listener answers with a
 * fragment, a marker string for no campaigns, or a WPError. The main test attaches the fragment to
 * a plain activity and reads the card title. It then triggers the audit and dismiss calls and
 * checks the server requests in the order they were made. The second test logs in without the
 * campaigns feature and expects an error before any request.
 */
package epic.mychart.android.library.campaigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.campaigns.WPAPICampaigns;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.appointments.PortalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Campaigns embedded in the host (job 13): the host gets a fragment with the patient's campaign
 * cards, the cards shown are audited, and dismissing the last card tells the host.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignsForHostTest extends PortalTestBase {

    /** Available2017Features with CAMPAIGNS (0x10000). */
    private static final String CAMPAIGNS = "<Available2017Features>65536</Available2017Features>";

    /**
     * Turns the callback into a return value. The listener stores whatever arrives in an
     * AtomicReference shared with the test thread, and PortalStandIn.waitFor polls until it is
     * set. A null fragment becomes the string "no campaigns", so that case still ends the wait
     * instead of looking like no answer yet.
     */
    private static Object loadController() throws InterruptedException {
        final AtomicReference<Object> answer = new AtomicReference<>();
        WPAPICampaigns.getCampaignsController(new WPAPICampaigns.IWPCreateCampaignsFragmentListener() {
            @Override
            public void onCreated(@Nullable Fragment result) {
                answer.set(result == null ? "no campaigns" : result);
            }

            @Override
            public void onFailed(WPError error) {
                answer.set(error);
            }
        });
        PortalStandIn.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void theHostShowsTheCardsAndHearsWhenAllAreDismissed() throws Exception {
        // Login turns on the campaigns bit, and the replies for the list, audit and dismiss paths
        // are registered before the controller is requested. The list request is already recorded
        // by the time loadController returns.
        server.login(new String[]{"APPTREVIEW"}, CAMPAIGNS);
        server.reply("/campaigns", "<CampaignsResponse><Campaigns><Campaign><ID>c1</ID><Title>Flu shot</Title>"
                + "<Message>Time for your flu shot.</Message></Campaign></Campaigns></CampaignsResponse>");
        server.reply("/campaigns/audit", "<CampaignsResponse/>");
        server.reply("/campaigns/dismiss", "<CampaignsResponse/>");

        Object controller = loadController();
        // The controller's text form is the assertion message, so a failure shows the error or "no
        // campaigns" instead of a bare false.
        assertTrue(String.valueOf(controller), controller instanceof Fragment);
        assertEquals("GET /MyChart/MobileServices_2019/0/campaigns", server.requests.get(0));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = (Fragment) controller;
        // commitNow attaches the fragment synchronously, so its view exists for the lookups right
        // after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TextView title = fragment.getView().findViewById(R.id.wp_campaign_card_title);
        assertNotNull(title);
        assertEquals("Flu shot", title.getText().toString());

        WPAPICampaigns.auditVisibleCampaigns(fragment);
        // The test waits until a second request is recorded instead of assuming the audit is sent
        // when auditVisibleCampaigns returns. Index 1 is then the audit and, later, index 2 the
        // dismiss, following the order of calls.
        PortalStandIn.waitFor(() -> server.requests.size() > 1);
        assertTrue(server.requests.get(1), server.requests.get(1).endsWith("/campaigns/audit"));
        assertTrue(server.bodies.get(1), server.bodies.get(1).contains("c1"));

        final AtomicBoolean allDismissed = new AtomicBoolean();
        // The listener must be in place before the click, because dismissing the only card is what
        // fires it.
        WPAPICampaigns.setCampaignsEventListener(fragment, () -> allDismissed.set(true));
        fragment.getView().findViewById(R.id.wp_campaign_card_dismiss).performClick();
        PortalStandIn.waitFor(allDismissed::get);

        assertTrue(allDismissed.get());
        assertTrue(server.requests.get(2), server.requests.get(2).endsWith("/campaigns/dismiss"));
    }

    @Test
    public void withoutTheServerFeatureTheHostIsToldWhy() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, "");
        Object controller = loadController();

        assertTrue(String.valueOf(controller), controller instanceof WPError);
        assertEquals(WPError.WPErrorType.MISSING_SERVER_UPDATE, ((WPError) controller).getErrorType());
        // An empty request list proves the missing feature is detected without asking the server.
        assertTrue(server.requests.isEmpty());
    }
}
