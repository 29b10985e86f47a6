package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.components.ComponentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The appointment list as the host opens it (job 40): it shows the upcoming visits the portal
 * returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentScreensTest {

    private static final String H2G = "<Available2017Features>32</Available2017Features>";

    private PortalStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new PortalStandIn();
        server.reply("/alerts", "<GetAlertsResponse><Alerts></Alerts></GetAlertsResponse>");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static List<String> texts(ComponentActivity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static boolean shows(ComponentActivity activity, String text) {
        for (String shown : texts(activity)) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theListShowsTheUpcomingAppointments() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, H2G);
        server.reply("/Visits/FutureAppointments", "<GetFutureAppointmentsResponse><Appointments>"
                + "<Appointment><CSN>100</CSN><DAT>D100</DAT><Date>2030-05-01T09:30:00</Date>"
                + "<PrimaryProvider><Name>Dr Lee</Name></PrimaryProvider></Appointment>"
                + "</Appointments></GetFutureAppointmentsResponse>");
        server.reply("/Visits/PastAppointments", "<GetPastAppointmentsResponse><Appointments></Appointments></GetPastAppointmentsResponse>");

        Intent intent = WPAPIAppointments.makeAppointmentsListIntent(RuntimeEnvironment.getApplication());
        assertNotNull(intent);
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        PortalStandIn.waitFor(() -> shows(activity, "Dr Lee"));

        assertTrue(server.requests.toString(), server.requests.toString().contains("/Visits/FutureAppointments"));
        assertTrue(texts(activity) + " " + server.requests, shows(activity, "Dr Lee"));
    }
}
