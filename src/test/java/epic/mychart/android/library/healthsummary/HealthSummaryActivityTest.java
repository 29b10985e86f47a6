/*
 * Opens HealthSummaryActivity through PortalTestBase.opens, first checking the snapshot page. It
 * then checks that the screenings fetched from the server become options-menu items. Tapping an
 * item starts WebScreeningsActivity with the screeningdetails page, titled for the screening type.
 * The type is sent as a parameter of the login token request.
 */
package epic.mychart.android.library.healthsummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.healthsummary.WPAPIHealthSummary;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.screenings.WebScreeningsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 74: the host's health summary intent opens the portal's "snapshot" page, and the patient's
 * screenings ({idx}/Screenings) open their "screeningdetails" page.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthSummaryActivityTest extends PortalTestBase {

    @Test
    public void opensTheHealthSummaryPage() throws Exception {
        opens(new String[]{"ALLERGIES"}, "", WPAPIHealthSummary::makeHealthSummaryIntent, HealthSummaryActivity.class, "snapshot");
    }

    @Test
    public void aScreeningOpensItsDetailsPage() throws Exception {
        // One screening of Type 1. The title and the parameter below are both checked against this
        // type.
        server.reply("/Screenings", "{\"Screenings\":[{\"Type\":1,\"Name\":\"Tuberculosis screening\"}]}");
        HealthSummaryActivity activity = opens(new String[]{"ALLERGIES"}, "", WPAPIHealthSummary::makeHealthSummaryIntent, HealthSummaryActivity.class, "snapshot");
        // The menu item is added only after the Screenings reply arrives, so the test waits for it
        // before reading the menu.
        PortalStandIn.waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST) != null);
        assertTrue(server.requests.contains("POST /MyChart/MobileServices_2019/0/Screenings"));
        assertEquals("Tuberculosis screening", shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST).getTitle().toString());

        // The tap must be handled, which returns true. It leaves the details intent as the next
        // started activity.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(Menu.FIRST, 0));
        Intent details = shadowOf(activity).getNextStartedActivity();
        // Opens the details screen from that intent and checks that it loads the screeningdetails
        // page.
        WebScreeningsActivity screen = opens(WebScreeningsActivity.class, details, server.url("MyChart/mobile/page"), "screeningdetails");
        assertEquals(screen.getString(R.string.wp_screening_title_tb), screen.getTitle().toString());
        String body = server.bodyOf("/GetMyChartLoginToken");
        // The screening type travels as a parameter named type with the value 1.
        assertTrue(body, body.contains("<Parameter><Name>type</Name><Value>1</Value></Parameter>"));
    }
}
