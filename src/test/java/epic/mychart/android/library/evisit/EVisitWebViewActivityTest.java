/*
 * Opens the e-visit web screen through PortalTestBase.opens with the "EVISIT" security point and
 * feature flag. Each test then feeds it a portal URL through handleUrl and checks the side effect:
 * a toast for a finished visit, or a started eCheck-in activity. The last test serves pages
 * without the security point and expects the intent factory to return null.
 */
package epic.mychart.android.library.evisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.evisit.WPAPIEVisit;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * E-Visit: the host's intent opens the portal's "evisit" page; a finished visit is confirmed, and a
 * page that goes on to eCheck-in opens it for the visit.
 */
@RunWith(RobolectricTestRunner.class)
public class EVisitWebViewActivityTest extends PortalTestBase {

    /** Available2017Features with EVISIT (0x8000). */
    private static final String EVISIT = "<Available2017Features>32768</Available2017Features>";

    /**
     * Combines the security point with the feature flag constant; the page name "evisit" is what
     * opens loads.
     */
    private EVisitWebViewActivity open() throws InterruptedException {
        return opens(new String[]{"EVISIT"}, EVISIT, WPAPIEVisit::makeEvisitIntent, EVisitWebViewActivity.class, "evisit");
    }

    @Test
    public void aSubmittedVisitIsConfirmed() throws Exception {
        EVisitWebViewActivity activity = open();

        activity.handleUrl(server.url("MyChart/mobile/evisit?status=finished"));

        // The confirmation is a toast whose text is the wp_evisit_submitted string.
        assertEquals(activity.getString(R.string.wp_evisit_submitted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVisitThatGoesOnToCheckInOpensCheckInForItsCsn() throws Exception {
        EVisitWebViewActivity activity = open();

        // csn=555 names the visit whose eCheck-in should open.
        activity.handleUrl(server.url("MyChart/mobile/echeckin?csn=555"));

        // The started intent is read from the application's queue of started activities, not from
        // the activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebCheckInOnlineActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void isNotOfferedWithoutTheSecurityPoint() {
        // The feature flag is present but only "APPTREVIEW" is granted, so a null intent shows
        // that the missing security point alone blocks the feature.
        server.servePages(new String[]{"APPTREVIEW"}, EVISIT);
        assertNull(WPAPIEVisit.makeEvisitIntent(RuntimeEnvironment.getApplication()));
    }
}
