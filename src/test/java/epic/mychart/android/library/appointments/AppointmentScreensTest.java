/*
 * Drives the appointment screens through intents built by the public appointments API. Replies are
 * canned per path on the inherited server, and each login names the pages it allows. Each test
 * opens a ComponentActivity or summary screen under Robolectric and waits until a given text is
 * visible. It then checks the shown text, the request bodies or the intent a button started.
 * Visible text comes from a walk of the window's view tree that skips hidden or zero-width views,
 * so assertions see only what a person could read.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Views.CopayDetailView;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The appointment screens as the host opens them: the list shows the upcoming visits the portal
 * returns (job 40), and the details screen the loaded visit (41), from where the patient pays the
 * copay (47), adds the visit to the calendar (48) and gets directions (49); the past visits are
 * asked once when the server sent them whole, and a past visit opens its summary (55).
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentScreensTest extends PortalTestBase {

    /**
     * Feature flags sent with most logins in this class, passed exactly as written.
     */
    private static final String H2G = "<Available2017Features>32</Available2017Features>";

    @Before
    public void setUp() throws Exception {
        // Every test gets an empty alerts list for this path.
        server.reply("/alerts", "<GetAlertsResponse><Alerts></Alerts></GetAlertsResponse>");
    }

    /** Adds the texts a person sees: of views shown and laid out with a width. */
    private static void collectTexts(View view, List<String> texts) {
        // Zero width means the view was never laid out or is collapsed. Such views, and views not
        // VISIBLE, are skipped together with their whole subtree, so a hidden parent's children
        // are never read.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) {
            return;
        }
        // Buttons count as well, since Button extends TextView.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited in index order, so texts come out in a depth-first, top-down order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // The walk starts at the decor view, so text anywhere in the window is included.
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Matching is by substring and stops at the first visible text that contains the wanted one.
     * For example, "Dr Lee" also matches a longer line that holds the name.
     */
    private static boolean shows(Activity activity, String text) {
        for (String shown : texts(activity)) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theListShowsTheUpcomingAppointments() throws Exception {
        // The list screen needs only the APPTREVIEW page here.
        server.login(new String[]{"APPTREVIEW"}, H2G);
        server.reply("/Visits/FutureAppointments", "<GetFutureAppointmentsResponse><Appointments>"
                + "<Appointment><CSN>100</CSN><DAT>D100</DAT><Date>2030-05-01T09:30:00</Date>"
                + "<PrimaryProvider><Name>Dr Lee</Name></PrimaryProvider></Appointment>"
                + "</Appointments></GetFutureAppointmentsResponse>");
        // The past list is empty, so the future visit is the only one served.
        server.reply("/Visits/PastAppointments", "<GetPastAppointmentsResponse><Appointments></Appointments></GetPastAppointmentsResponse>");

        Intent intent = WPAPIAppointments.makeAppointmentsListIntent(RuntimeEnvironment.getApplication());
        assertNotNull(intent);
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        // Loading happens asynchronously, so the test waits until the provider's name shows before
        // it checks anything.
        PortalStandIn.waitFor(() -> shows(activity, "Dr Lee"));

        // The recorded request log is the failure message, to show what was actually asked.
        assertTrue(server.requests.toString(), server.requests.toString().contains("/Visits/FutureAppointments"));
        assertTrue(texts(activity) + " " + server.requests, shows(activity, "Dr Lee"));
        // The date view splits the date: 2030-05-01 gives month text "May" and day text "1", which
        // joined with a space make "May 1".
        DateView date = find(activity.getWindow().getDecorView(), DateView.class);
        assertEquals("May 1", date.getMonthText() + " " + date.getDayText());
    }

    /**
     * Opens the details of visit 100 as the host does and waits until they show.
     *
     * @param moreXml More elements of the visit besides its time, provider and (empty) surgery time of day.
     */
    private ComponentActivity openDetails(String moreXml) throws InterruptedException {
        // The extra XML is appended after the fixed elements inside the Appointment, so a test can
        // add a department, copay, surgery flag, or even a second PrimaryProvider.
        server.reply("/Visits/FutureAppointmentDetails", "<GetFutureAppointmentDetailsResponse><Appointment>"
                + "<CSN>100</CSN><DAT>D100</DAT><Date>2030-05-01T09:30:00</Date><PrimaryProvider><Name>Dr Lee</Name></PrimaryProvider>"
                + "<SurgeryTimeOfDay/>" + moreXml + "</Appointment></GetFutureAppointmentDetailsResponse>");
        // The host asks by CSN "100", the same CSN as in the served reply.
        Intent intent = WPAPIAppointments.makeFutureAppointmentDetailIntent(RuntimeEnvironment.getApplication(), "100");
        assertNotNull(intent);
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        // Returns only once the details have loaded and the provider's name is visible.
        PortalStandIn.waitFor(() -> shows(activity, "Dr Lee"));
        return activity;
    }

    /** @return The first shown view of that type under the root, or null. */
    private static <T extends View> T find(View root, Class<T> type) {
        // Unlike collectTexts, only visibility prunes a subtree here; a zero-width view can still
        // be found.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The root is tested before its children, so the search is depth-first pre-order.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The first match in child order wins, and the rest of the tree is not searched.
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theDetailsShowTheLoadedAppointment() throws Exception {
        server.login(new String[]{"APPTREVIEW", "APPTDETAILS"}, H2G);
        ComponentActivity activity = openDetails("<PrimaryDepartment><Name>Cardiology</Name></PrimaryDepartment>"
                + "<PatientInstruction>Bring your insurance card</PatientInstruction>");

        // The details request must name the visit by its CSN.
        assertTrue(server.requests.toString(), server.bodyOf("/Visits/FutureAppointmentDetails").contains("<CSN>100</CSN>"));
        assertTrue(texts(activity).toString(), shows(activity, "Dr Lee"));
        assertTrue(texts(activity).toString(), shows(activity, "Bring your insurance card"));
        // A regular visit's date is shown with its time of day.
        assertTrue(texts(activity).toString(), texts(activity).stream().anyMatch(t -> t.startsWith("Wednesday, May 1, 2030") && t.contains("9:30")));
    }

    @Test
    public void aVisitWithoutADepartmentShowsItsDetails() throws Exception {
        server.login(new String[]{"APPTREVIEW", "APPTDETAILS"}, H2G);
        // No PrimaryDepartment is sent, yet the instructions must still appear.
        ComponentActivity activity = openDetails("<PatientInstruction>Bring your insurance card</PatientInstruction>");

        assertTrue(texts(activity).toString(), shows(activity, "Bring your insurance card"));
    }

    @Test
    public void theCallButtonDialsTheProvidersPhoneWhenTheDepartmentHasNone() throws Exception {
        server.login(new String[]{"APPTREVIEW", "APPTDETAILS"}, H2G);
        // The department has no phone, so the dial intent must carry the provider's number as
        // "tel:336-555-0199".
        ComponentActivity activity = openDetails("<PrimaryDepartment><Name>Cardiology</Name></PrimaryDepartment><PrimaryProvider>"
                + "<Name>Dr Lee</Name><LocationName>Heart Clinic</LocationName><Phone>336-555-0199</Phone></PrimaryProvider>");

        activity.findViewById(R.id.wp_call_button).performClick();

        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:336-555-0199", dial.getDataString());
    }

    @Test
    public void aSurgerysOwnInstructionsAreShown() throws Exception {
        server.login(new String[]{"APPTREVIEW", "APPTDETAILS"}, H2G);
        // With IsSurgery true, the surgery's own PatientInstruction must still be shown.
        ComponentActivity activity = openDetails("<IsSurgery>true</IsSurgery><PrimaryDepartment><Name>Cardiology</Name></PrimaryDepartment>"
                + "<PatientInstruction>No food after midnight</PatientInstruction>");

        assertTrue(texts(activity).toString(), shows(activity, "No food after midnight"));
    }

    @Test
    public void aDiscountedCopayShowsItsOriginalPriceStruckThrough() throws Exception {
        // The features value is 0x20 | 0x80, that is 160, sent together with the billing pages.
        server.servePages(new String[]{"APPTREVIEW", "APPTDETAILS", "ACCOUNTINQUIRY", "COPAYPAY"},
                "<Available2017Features>" + (0x20 | 0x80) + "</Available2017Features>");
        ComponentActivity activity = openDetails("<PrimaryDepartment><Name>Cardiology</Name></PrimaryDepartment><Copay><CurrentAmount>20.00</CurrentAmount><OriginalAmount>30.00</OriginalAmount><IsPayable>true</IsPayable></Copay>");

        // The current amount comes first and the original follows inside one text, so a single
        // substring check covers both.
        assertTrue(texts(activity).toString(), shows(activity, "$20.00, Future appointment copay original price: $30.00"));
    }

    @Test
    public void theCopayIsPaidInThePortalsPaymentPage() throws Exception {
        // EXTERNALBILLINGPAGE (0x80) with mobile-optimized web: the copay is paid in the web page.
        String page = server.servePages(new String[]{"APPTREVIEW", "APPTDETAILS", "ACCOUNTINQUIRY", "COPAYPAY"},
                "<Available2017Features>" + (0x20 | 0x80) + "</Available2017Features>");
        // A payable copay of 25.00 gives the copay view a pay button.
        ComponentActivity activity = openDetails("<PrimaryDepartment><Name>Cardiology</Name></PrimaryDepartment><Copay><Amount>25.00</Amount><IsPayable>true</IsPayable></Copay>");

        // The view's own findViewById is used so the click goes to the button inside the copay
        // view and not to another button with the same id.
        CopayDetailView copay = find(activity.getWindow().getDecorView(), CopayDetailView.class);
        assertNotNull(texts(activity).toString(), copay);
        copay.findViewById(R.id.wp_icon_text_button).performClick();

        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBillPaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The payment screen is built from the started intent so that its page actually loads.
        Activity paymentScreen = Robolectric.buildActivity(WebBillPaymentActivity.class, payment).setup().get();
        // The page returned by servePages is what the payment screen must end up showing.
        assertEquals(page, PortalStandIn.waitForPage(paymentScreen));
        String body = server.bodyOf("/GetMyChartLoginToken");
        // The login-token request asks for the visitpayment mode, with the visit's CSN 100 as its
        // value.
        assertTrue(body, body.contains("<Mode>visitpayment</Mode>") && body.contains("<Value>100</Value>"));
    }

    @Test
    public void theVisitIsAddedToTheCalendar() throws Exception {
        server.login(new String[]{"APPTREVIEW", "APPTDETAILS"}, H2G);
        // The permission is granted beforehand; the test expects the insert intent as soon as the
        // button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        ComponentActivity activity = openDetails("<Duration>30</Duration><PrimaryDepartment><Name>North Clinic Cardiology</Name></PrimaryDepartment>");

        activity.findViewById(R.id.wp_calendar_button).performClick();

        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        // The expected start time comes from the library's own parser reading the same date
        // string, so time-zone handling matches the screen's.
        long begin = XmlUtils.parse("<Appointment><Date>2030-05-01T09:30:00</Date></Appointment>", "Appointment", Appointment.class)
                .getDateTime().getTime();
        assertEquals(begin, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // A Duration of 30 minutes puts the end at begin plus 30 × 60,000 = 1,800,000 ms.
        assertEquals(begin + 30 * 60000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // The event location is the department's name.
        assertEquals("North Clinic Cardiology", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void directionsOpenTheMapAtTheDepartment() throws Exception {
        // DRIVINGDIRECTIONS is what allows the map button.
        server.login(new String[]{"APPTREVIEW", "APPTDETAILS", "DRIVINGDIRECTIONS"}, H2G);
        ComponentActivity activity = openDetails("<PrimaryDepartment><Name>Cardiology</Name><DisplayAddress>1 Main St</DisplayAddress>"
                + "<Latitude>35.5</Latitude><Longitude>-80.25</Longitude></PrimaryDepartment>");

        activity.findViewById(R.id.wp_map_button).performClick();

        Intent map = shadowOf(activity).getNextStartedActivity();
        assertNotNull(map);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The URI is geo:lat,long with q= set to the encoded "lat,long(address)". Here 35.5,
        // -80.25 and "1 Main St" give "35.5,-80.25(1 Main St)".
        assertEquals("geo:35.5,-80.25?q=" + Uri.encode("35.5,-80.25(1 Main St)"), map.getData().toString());
    }

    @Test
    public void directionsWithoutCoordinatesAskTheMapForThePlace() throws Exception {
        server.login(new String[]{"APPTREVIEW", "APPTDETAILS", "DRIVINGDIRECTIONS"}, H2G);
        ComponentActivity activity = openDetails("<PrimaryDepartment><Name>Cardiology</Name><DisplayAddress>1 Main St</DisplayAddress></PrimaryDepartment>");

        activity.findViewById(R.id.wp_map_button).performClick();

        Intent map = shadowOf(activity).getNextStartedActivity();
        assertNotNull(map);
        // With no coordinates the URI uses 0.0,0.0 and the query is the address alone.
        assertEquals("geo:0.0,0.0?q=" + Uri.encode("1 Main St"), map.getData().toString());
    }

    /**
     * Serves one past visit (CSN 700, DAT 64000) of organization ORGA, in a list that the server
     * sends whole (Done and SecondaryDone), and its summary.
     */
    private void servePastVisit() {
        // RECENTAPPTS and VISITSUMMARY add past visits and their summaries to the allowed pages.
        server.login(new String[]{"APPTREVIEW", "RECENTAPPTS", "VISITSUMMARY"}, H2G);
        // No future visits are served, so the past visit is the only row with a provider.
        server.reply("/Visits/FutureAppointments", "<GetFutureAppointmentsResponse><Appointments></Appointments></GetFutureAppointmentsResponse>");
        // Done and SecondaryDone are both true for ORGA, which marks the past list as complete.
        server.reply("/Visits/PastAppointments", "<GetPastAppointmentsResponse><Appointments>"
                + "<Appointment><CSN>700</CSN><DAT>64000</DAT><Date>2024-03-05T14:30:00</Date><PrimaryProvider><Name>Dr Ames</Name></PrimaryProvider></Appointment>"
                + "</Appointments><NextAppointmentMap><IncrementalLoadingTracker><Organization><OrganizationID>ORGA</OrganizationID></Organization>"
                + "<Done>true</Done><SecondaryDone>true</SecondaryDone></IncrementalLoadingTracker></NextAppointmentMap></GetPastAppointmentsResponse>");
        // The diagnosis Bronchitis is the text the summary tests wait for.
        server.reply("/Visits/PastAppointmentDetails", "<GetPastAppointmentDetailsResponse><CSN>700</CSN><Date>2024-03-05T14:30:00</Date>"
                + "<Diagnoses><string>Bronchitis</string></Diagnoses></GetPastAppointmentDetailsResponse>");
    }

    /** Opens the list with the past visit of servePastVisit and waits until the visit shows. */
    private ComponentActivity openPastVisits() throws InterruptedException {
        servePastVisit();
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class,
                WPAPIAppointments.makeAppointmentsListIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The visit is counted as shown once "Dr Ames" is visible.
        PortalStandIn.waitFor(() -> shows(activity, "Dr Ames"));
        return activity;
    }

    @Test
    public void pastVisitsThatTheServerSentWholeAreAskedOnce() throws Exception {
        ComponentActivity activity = openPastVisits();
        // Scrolled to its end as a person reads the list, where a row of more visits to load would show.
        RecyclerView list = activity.findViewById(R.id.appointments_list_recycler_view);
        // Scrolls to the last item. The count is at least one here, because the wait in
        // openPastVisits already saw the visit.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Twenty-five rounds of idling the main looper with 20 ms sleeps, about half a second,
        // give any further load time to send its request before the count is taken.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(texts(activity).toString(), shows(activity, "Dr Ames"));
        // Exactly one past-visits request may be recorded, because the list was complete.
        assertEquals(server.requests.toString(), 1, server.requests.stream().filter(r -> r.endsWith("/Visits/PastAppointments")).count());
    }

    @Test
    public void aPastVisitOpensItsSummaryByItsDat() throws Exception {
        ComponentActivity activity = openPastVisits();

        // Clicking the past visit's row must open its summary.
        activity.findViewById(R.id.wp_past_appointment_clickable_view).performClick();

        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertNotNull(summary);
        assertEquals(AppointmentAfterVisitSummaryActivity.class.getName(), summary.getComponent().getClassName());
        // The summary screen is built from the started intent so that it loads the details.
        AppointmentAfterVisitSummaryActivity screen = Robolectric.buildActivity(AppointmentAfterVisitSummaryActivity.class, summary).setup().get();
        PortalStandIn.waitFor(() -> shows(screen, "Bronchitis"));

        // The request names the visit by DAT 64000, not by CSN 700.
        assertTrue(server.bodyOf("/Visits/PastAppointmentDetails"), server.bodyOf("/Visits/PastAppointmentDetails").contains("<DAT>64000</DAT>"));
        assertTrue(texts(screen).toString(), shows(screen, "Bronchitis"));
    }

    @Test
    public void theHostOpensTheSummaryOfAVisitByItsCsn() throws Exception {
        servePastVisit();

        // The host gives only CSN 700. Among the served replies, only the past list pairs it with
        // DAT 64000, and that DAT is what the request must carry.
        Intent summary = WPAPIAppointments.makeAppointmentAVSIntent(RuntimeEnvironment.getApplication(), "700");
        assertNotNull(summary);
        AppointmentAfterVisitSummaryActivity screen = Robolectric.buildActivity(AppointmentAfterVisitSummaryActivity.class, summary).setup().get();
        PortalStandIn.waitFor(() -> shows(screen, "Bronchitis"));

        assertTrue(server.requests.toString(), server.bodyOf("/Visits/PastAppointmentDetails").contains("<DAT>64000</DAT>"));
        assertTrue(texts(screen).toString(), shows(screen, "Bronchitis"));
    }
}
