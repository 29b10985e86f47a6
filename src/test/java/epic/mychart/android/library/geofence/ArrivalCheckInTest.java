package epic.mychart.android.library.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/**
 * Checking in on arrival (job 62): the arrival prompt's "yes" checks the appointment in at the
 * portal and shows the next step; a refusal keeps the appointment from being offered again.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalCheckInTest extends PortalTestBase {

    /** Available2017Features with GEOLOCATION_SIGNIN (0x04). */
    private static final String GEOLOCATION = "<Available2017Features>4</Available2017Features>";

    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        ArrivalMonitor.reset();
        server.login(new String[]{"APPTREVIEW", "GEOLOCATIONSELFARRIVAL"}, GEOLOCATION);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // AppCompat's AlertDialog needs an AppCompat theme on its context.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
    }

    @After
    public void tearDown() {
        ArrivalMonitor.reset();
    }

    /**
     * Builds the prompt for CSN "400" at the current time for the current account, presses the
     * positive button, and polls until a different dialog is the latest one. That dialog is
     * returned as the follow-up.
     */
    private AlertDialog answerYes() throws InterruptedException {
        AlertDialog prompt = WPAPIAppointments.getCheckInAlertDialog(activity, "400", new Date(), SessionStore.getCurrentAccount());
        assertNotNull(prompt);
        prompt.show();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The follow-up dialog appears only after the portal answers the check-in, so one looper
        // pass is not enough and the test polls.
        PortalStandIn.waitFor(() -> ShadowDialog.getLatestDialog() != prompt);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void yesChecksTheAppointmentInAndTellsThePatientToSit() throws Exception {
        server.reply("/Visits/CheckInAppointment", "<CheckInAppointmentResponse><Status>1</Status></CheckInAppointmentResponse>");

        AlertDialog result = answerYes();

        // The first recorded request must be the POST to the check-in path; the request list
        // doubles as the failure message.
        assertTrue(server.requests.toString(), server.requests.get(0).startsWith("POST ")
                && server.requests.get(0).endsWith("/Visits/CheckInAppointment"));
        // The request body must carry the CSN "400" passed to the prompt.
        assertTrue(server.bodies.get(0), server.bodies.get(0).contains("400"));
        assertNotNull(result);
        TextView message = result.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.wp_geofence_nextStep_checkedin_message), message.getText().toString());
    }

    @Test
    public void aRefusedCheckInKeepsTheAppointmentFromBeingOfferedAgain() throws Exception {
        // Status 99 is not a known status; GeofenceTest shows such a value parses as ERROR.
        server.reply("/Visits/CheckInAppointment", "<CheckInAppointmentResponse><Status>99</Status></CheckInAppointmentResponse>");

        answerYes();

        // The refused appointment's CSN ends up in the string set stored under
        // "wp_arrival_blacklist".
        assertTrue(PreferenceStore.getStringSet("wp_arrival_blacklist").contains("400"));
    }

    @Test
    public void noPromptWithoutTheServerFeature() {
        // Logging in again with an empty features string replaces setUp's login, so the security
        // points remain but the geolocation flag is gone.
        server.login(new String[]{"APPTREVIEW", "GEOLOCATIONSELFARRIVAL"}, "");
        assertNull(WPAPIAppointments.getCheckInAlertDialog(activity, "400", new Date(), SessionStore.getCurrentAccount()));
    }
}
