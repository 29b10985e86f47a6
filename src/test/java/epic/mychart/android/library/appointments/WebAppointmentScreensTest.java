/*
 * Tests the appointment screens that show portal web pages. setUp starts a PortalStandIn, which
 * answers the login-token request with a page of its own, and saves the web server. Each test logs
 * in with the needed security points and mobile-optimized web, and builds the screen's intent.
 * open then runs the screen until its web view loads a URL. assertTokenAsked then checks the mode
 * and parameters that the last token request sent. The direct-cancel test also drives the web
 * view's client to finish the workflow and checks the screen's result.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The appointment jobs done in the portal's mobile web pages: each screen asks the server for a
 * login-token page of its workflow (cancel 42, reschedule 43, eCheck-in 45, web AVS 56, web scheduling 58,
 * on-demand video 59, a visit's questionnaires 46) or opens a surgical case's questionnaires link (46), and shows that page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppointmentScreensTest {

    /** Available2015Features with MobileOptimizedWeb (0x1). */
    private static final String MO = "<Available2015Features>1</Available2015Features>";

    /**
     * A new server for each test, stopped in tearDown, which also clears the session for the next
     * test.
     */
    private PortalStandIn server;
    private Context context;
    /**
     * The page the token reply redirects to. A screen that reached its workflow loads this URL.
     */
    private String pageUrl;

    @Before
    public void setUp() throws Exception {
        server = new PortalStandIn();
        context = RuntimeEnvironment.getApplication();
        pageUrl = server.url("MyChart/mobile/page");
        // Registered before any login, so every screen's token request is answered with pageUrl
        // and allows 127.0.0.1.
        server.reply("/GetMyChartLoginToken", "<GetMyChartLoginTokenResponse><RedirectURL>" + pageUrl
                + "</RedirectURL><IsSSOPost>false</IsSSOPost><AllowedHosts><string>127.0.0.1</string></AllowedHosts>"
                + "</GetMyChartLoginTokenResponse>");
        // The saved web server points at the test server, so the screens' web requests reach it.
        SessionStore.saveWebServer(context, XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>"
                + server.url("MyChart") + "</Url></WebServer>", "WebServer", WebServer.class));
    }

    @After
    public void tearDown() {
        // Stops the server and resets the shared session and context provider.
        server.stop();
    }

    /** Opens the screen and returns the page its web view loaded. */
    private String open(Class<? extends Activity> screen, Intent intent) throws InterruptedException {
        // A null intent means the entry point did not offer the screen, which fails here with that
        // message.
        assertNotNull("the screen is offered", intent);
        // Checks that the intent targets the screen class being tested, before the activity is
        // built from it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        WebView webView = activity.findViewById(R.id.WebView_WebView);
        assertNotNull(webView);
        // Runs the main looper in 20 ms steps, at most 250 times, until the web view has loaded a
        // URL. This is the same wait as PortalStandIn.waitForPage.
        for (int i = 0; i < 250 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void assertTokenAsked(String mode, String... parameters) {
        // Takes the body of the latest token request. The message on failure lists every request
        // the server saw.
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertNotNull(server.requests.toString(), body);
        // Each parameter is checked as a substring of the body, so the expected Name and Value
        // must appear next to each other as written.
        assertTrue(body, body.contains("<Mode>" + mode + "</Mode>"));
        for (String parameter : parameters) {
            assertTrue(body, body.contains(parameter));
        }
    }

    @Test
    public void rescheduleOpensTheRescheduleWorkflowOfTheAppointment() throws Exception {
        server.login(new String[]{"RESCHEDULEAPPT"}, MO);
        assertEquals(pageUrl, open(WebSchedulingActivity.class,
                WebSchedulingActivity.createRescheduleIntent(context, "100", new OrganizationInfo(false))));
        // The appointment's CSN, 100, must reach the server as the csn parameter.
        assertTokenAsked("Reschedule", "<Name>csn</Name><Value>100</Value>");
    }

    @Test
    public void aDirectCancelTellsTheListWhichAppointmentWasCancelled() throws Exception {
        server.login(new String[]{"APPTCANCEL"}, MO);
        Appointment appointment = XmlUtils.parse("<Appointment><CSN>100</CSN><CancelDirectAllowed>true</CancelDirectAllowed></Appointment>",
                "Appointment", Appointment.class);
        // The last argument is true, and the result is expected to report a direct cancel.
        Intent intent = CancelAppointmentActivity.createIntent(context, appointment, true);
        CancelAppointmentActivity activity = Robolectric.buildActivity(CancelAppointmentActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.WebView_WebView);
        assertEquals(pageUrl, PortalStandIn.waitForPage(activity));
        assertTokenAsked("CancelAppointment", "<Name>csn</Name><Value>100</Value>");

        // The web workflow reports that it is complete.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, pageUrl + "?workflowcomplete=1", null);

        assertTrue(activity.isFinishing());
        // The screen must finish with RESULT_APPOINTMENT_CHANGED and list the cancelled CSN, so
        // the appointment list can refresh.
        assertEquals(CancelAppointmentActivity.RESULT_APPOINTMENT_CHANGED, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Collections.singletonList("100"), result.getStringArrayListExtra("extras_canceled_appts"));
        assertTrue(result.getBooleanExtra("isDirCancel", false));
    }

    @Test
    public void eCheckInOpensTheCheckInWorkflow() throws Exception {
        server.login(new String[]{"ECHECKIN"}, MO);
        assertEquals(pageUrl, open(WebCheckInOnlineActivity.class, WPAPIAppointments.makeECheckInIntent(context, "100", false)));
        assertTokenAsked("Echeckin", "<Name>csn</Name><Value>100</Value>");
    }

    @Test
    public void eCheckInIsNotOfferedWithoutItsSecurityPoint() {
        server.login(new String[]{"APPTREVIEW"}, MO);
        // With only APPTREVIEW, the entry point gives no intent, so the screen is never offered.
        assertEquals(null, WPAPIAppointments.makeECheckInIntent(context, "100", false));
    }

    @Test
    public void questionnairesOpenTheirLink() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, MO);
        // A full URL is passed, and the screen loads it directly instead of asking for a login
        // token.
        String link = server.url("MyChart/questionnaires?csn=100");
        assertEquals(link, open(WebAppointmentQuestionnairesActivity.class,
                WebAppointmentQuestionnairesActivity.createIntent(context, link, null)));
    }

    @Test
    public void aVisitsQuestionnairesOpenTheQuestionnairesWorkflowOfItsCsn() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, MO);
        // A bare CSN rather than a link makes the screen ask for the Questionnaires workflow with
        // that CSN.
        assertEquals(pageUrl, open(WebAppointmentQuestionnairesActivity.class,
                WebAppointmentQuestionnairesActivity.createIntent(context, "100", null)));
        assertTokenAsked("Questionnaires", "<Name>csn</Name><Value>100</Value>");
    }

    @Test
    public void theWebVisitSummaryOpensTheSummaryModeOfTheVisit() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, MO);
        assertEquals(pageUrl, open(AppointmentAvsWebViewActivity.class,
                AppointmentAvsWebViewActivity.createAvsIntent(context, "700", new OrganizationInfo(false), false, true)));
        assertTokenAsked("avsvisitsummary", "<Name>csn</Name><Value>700</Value>");
    }

    @Test
    public void webSchedulingFromTheApiOpensTheSchedulingWorkflow() throws Exception {
        server.login(new String[]{"APPTSCHEDULE"}, MO);
        assertEquals(pageUrl, open(WebSchedulingActivity.class, WPAPIAppointments.makeSchedulingIntent(context)));
        // Scheduling from the API carries no parameters, so only the mode is checked.
        assertTokenAsked("Scheduling");
    }

    @Test
    public void onDemandVideoVisitOpensSchedulingForTelehealth() throws Exception {
        // On-demand video needs three security points. The request is expected in Scheduling mode
        // with the OnDemandTelehealth workflow.
        server.login(new String[]{"QUICKSCHEDULE", "ONDEMANDVIDEOVISITS", "TELEMEDICINESCHEDULING"}, MO);
        assertEquals(pageUrl, open(WebSchedulingActivity.class, WPAPIAppointments.makeOnDemandVideoVisitIntent(context)));
        assertTokenAsked("Scheduling", "<Name>workflow</Name><Value>OnDemandTelehealth</Value>");
    }
}
