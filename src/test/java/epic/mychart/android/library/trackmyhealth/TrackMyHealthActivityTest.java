/*
 * Opens TrackMyHealthActivity from the host API's intent through the base class's opens helper,
 * with PTENTDFLSH and the patient-entered flowsheet feature, and expects the pefltlst page. The
 * options item at Menu.FIRST is absent without PEFEXTACCTS and the GOOGLE_FIT feature and present
 * with them. Choosing it starts GoogleFitLinksActivity, which shows the not-linked status.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.trackmyhealth.WPAPITrackMyHealth;
import epic.mychart.android.library.googlefit.GoogleFitLinksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 75: the host's Track My Health intent opens the portal's "pefltlst" page of patient-entered flowsheets.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMyHealthActivityTest extends PortalTestBase {

    /**
     * Both tests share this feature XML, built from the enum's value rather than a literal number.
     */
    private static final String FLOWSHEETS = "<Available2014Features>" + AuthenticateResponse.AccessFeature.PatientEnteredFlowsheets.getValue() + "</Available2014Features>";

    @Test
    public void opensTheFlowsheetListPage() throws Exception {
        TrackMyHealthActivity activity = opens(new String[]{"PTENTDFLSH"}, FLOWSHEETS,
                WPAPITrackMyHealth::makeTrackMyHealthIntent, TrackMyHealthActivity.class, "pefltlst");
        // Without Google Fit there is no link to manage.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));
    }

    @Test
    public void manageConnectionsOpensTheGoogleFitLink() throws Exception {
        TrackMyHealthActivity activity = opens(new String[]{"PTENTDFLSH", "PEFEXTACCTS"}, FLOWSHEETS + "<Available2017Features>"
                + AuthenticateResponse.MyChartFeature.GOOGLE_FIT.getValue() + "</Available2017Features>",
                WPAPITrackMyHealth::makeTrackMyHealthIntent, TrackMyHealthActivity.class, "pefltlst");
        // performIdentifierAction returns true only when an item with that id handled the
        // selection, so this also proves the item exists.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(Menu.FIRST, 0));
        Intent links = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleFitLinksActivity.class.getName(), links.getComponent().getClassName());
        // The links screen is built from the intent that was actually started; nothing has been
        // linked, so its status text is the not-linked string.
        GoogleFitLinksActivity screen = Robolectric.buildActivity(GoogleFitLinksActivity.class, links).setup().get();
        assertEquals(screen.getString(R.string.wp_googlefit_status_not_linked), ((TextView) screen.findViewById(R.id.wp_googlefit_status)).getText().toString());
    }
}
