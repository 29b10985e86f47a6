/*
 * Robolectric tests that drive LoginActivity. Each test supplies the organizations in one of two
 * ways: as WebServer records put in the intent, or as a phonebook reply from the test server. It
 * then opens the screen and waits with PortalStandIn.waitFor for the asynchronous loading to
 * finish. It checks the pager, title, dot indicators, stored org id, or the login page's
 * WebViewClient. The SAML tests call that client's shouldOverrideUrlLoading directly, the way the
 * WebView would on navigation, and read the outcome from the server's recorded request body or the
 * latest dialog.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.pushnotifications.PushNotificationService;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The login screen with the organizations the user saved: one page per organization to swipe
 * between, and the organization's login web page, whose single sign-on (SAML) ends in a login with
 * the conversation token the page hands over, or in the message of the SAML error page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends PortalTestBase {

    /**
     * Set afresh in setUp before each test and used to read resource strings and build intents.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the EULA flag already stored as accepted.
        PreferenceStore.putBoolean(EulaActivity.PREF_EULA_ACCEPTED, true);
        // A branded app shows the organizations of its custom server list, not only its own.
        MyChartManager.sPrefKeyCustomServer = app.getString(R.string.wp_key_preferences_custom_server);
        // The custom server list points at the test server's phonebook path; only the push test
        // gives that path a reply, naming two organizations.
        PreferenceStore.putString(MyChartManager.sPrefKeyCustomServer, server.url("phonebook/servers.xml"));
        // The selected index is a static field, so it outlives any one activity and must be reset
        // before each test.
        setSelectedIndex(0);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the static state a test may leave behind: the selected index, both timers and the
        // custom server key, so the next test starts from none of it.
        setSelectedIndex(0);
        IdleTimerManager.stop();
        SessionTimeoutTimer.cancelTimer();
        PreferenceStore.remove(MyChartManager.sPrefKeyCustomServer);
    }

    /** The login screen keeps the selected organization for the whole process. */
    private static void setSelectedIndex(int index) throws Exception {
        // The private static field is found by its name, so renaming it makes getDeclaredField
        // throw NoSuchFieldException; setInt takes null as the target because the field is static.
        Field field = LoginActivity.class.getDeclaredField("s_accountIndex");
        field.setAccessible(true);
        field.setInt(null, index);
    }

    private WebServer organization(String orgId, String brandName, String loginPage) {
        // Builds the XML of one WebServer and parses it. Name and MyChartBrandName get the same
        // text, Url is always the test server's MyChart path, and an empty loginPage leaves
        // LoginPageUrl empty.
        return XmlUtils.parse("<WebServer><OrgId>" + orgId + "</OrgId><Name>" + brandName + "</Name><MyChartBrandName>" + brandName
                + "</MyChartBrandName><Url>" + server.url("MyChart") + "</Url><LoginPageUrl>" + loginPage + "</LoginPageUrl></WebServer>",
                "WebServer", WebServer.class);
    }

    private LoginActivity openLogin(WebServer... organizations) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = LoginActivity.createIntent(caller, 0, new ArrayList<>(java.util.Arrays.asList(organizations)));
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the test touches it.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static int dotOf(LoginActivity login, int index) {
        ViewGroup dots = login.findViewById(R.id.Login_IndicatorContainer);
        // Returns the resource id that the drawable of the dot at index was created from, for
        // comparison with the full and empty dot drawables.
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theRightArrowMovesToTheNextOrganization() throws Exception {
        LoginActivity login = openLogin(organization("ORGA", "North Clinic", ""), organization("ORGB", "South Clinic", ""),
                organization("ORGC", "East Clinic", ""));
        // One dot per organization, so three dots show that the whole list is laid out.
        PortalStandIn.waitFor(() -> ((ViewGroup) login.findViewById(R.id.Login_IndicatorContainer)).getChildCount() == 3);
        ViewPager pager = login.findViewById(R.id.Login_Pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.wp_dot_indicator_full, dotOf(login, 0));
        assertEquals("North Clinic", login.getTitle().toString());

        // Calls the click handler directly with the right arrow view, as a tap on it would.
        login.onArrowClicked(login.findViewById(R.id.Login_RightArrow));
        PortalStandIn.waitFor(() -> pager.getCurrentItem() == 1);

        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, login.getSelectedIndex());
        assertEquals(R.drawable.wp_dot_indicator_empty, dotOf(login, 0));
        assertEquals(R.drawable.wp_dot_indicator_full, dotOf(login, 1));
        assertEquals("South Clinic", login.getTitle().toString());
        // Moving to a page stores that organization's OrgId under "PrefOrgId", here ORGB for the
        // second page.
        assertEquals("ORGB", PreferenceStore.getString("PrefOrgId", ""));
    }

    @Test
    public void aPushTappedWhileLoggedOutOpensTheLoginOfItsOrganization() throws Exception {
        server.reply("phonebook/servers.xml", "<Servers><WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>" + server.url("MyChart")
                + "</Url></WebServer><WebServer><OrgId>ORGB</OrgId><Name>South Clinic</Name><Url>" + server.url("South") + "</Url></WebServer></Servers>");
        // The saved list holds only ORGA, while the push names ORGB, which appears only in the
        // phonebook reply.
        PreferenceStore.putString("Preference_Webservers", "ORGA^");
        Bundle data = new Bundle();
        data.putString("orgid", "ORGB");
        // The push data is a bundle with "orgid" set to ORGB, wrapped in a RemoteMessage and
        // delivered to a freshly created service.
        Robolectric.buildService(PushNotificationService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The tap starts a new process, with none of the push's parameters in memory.
        PushNotificationManager.getInstance().clearParameters();

        // The lifecycle steps are run one at a time so the test can wait for the data between
        // postCreate and resume.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class))
                .create().start().postCreate(null);
        LoginActivity login = controller.get();
        // The saved list can arrive before the screen resumes.
        PortalStandIn.waitFor(login::hasData);
        controller.resume().visible();
        // The title switching to South Clinic shows the screen chose the push's organization, even
        // though the saved list held only North Clinic.
        PortalStandIn.waitFor(() -> "South Clinic".contentEquals(login.getTitle()));
        assertEquals("South Clinic", login.getTitle().toString());
        assertEquals("ORGB", PreferenceStore.getString("PrefOrgId", ""));
    }

    @Test
    public void aSamlLoginOnTheLoginPageLogsInWithTheConversationToken() throws Exception {
        String loginPage = server.url("MyChart/Authentication/Login");
        // Canned replies for the login calls: a Success status with a ticket and timeouts, then a
        // single patient access for account A1.
        server.reply("/authenticate", "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket><AccountId>A1</AccountId>"
                + "<Name>Pat Doe</Name><IsPatient>true</IsPatient><DeviceTimeout>15</DeviceTimeout><TicketTimeout>20</TicketTimeout>"
                + "</AuthenticateResponse>");
        server.reply("/patientAccesses", "<PatientAccesses><PatientAccess><AccountId>A1</AccountId><Name>Pat Doe</Name>"
                + "</PatientAccess></PatientAccesses>");
        LoginActivity login = openLogin(organization("ORGA", "North Clinic", loginPage));
        // The web view appears only after the organization's page is built, which happens
        // asynchronously.
        PortalStandIn.waitFor(() -> login.findViewById(R.id.wp_loginitem_webview) != null);
        WebView page = login.findViewById(R.id.wp_loginitem_webview);
        assertEquals(loginPage, shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();

        // The SAML login URL returns false, so the WebView loads it itself. The
        // ShowMobileLoginPage URL returns true: the client takes it over and logs in with its
        // token and username.
        assertFalse(client.shouldOverrideUrlLoading(page, server.url("MyChart/Authentication/SAML/Login?idp=1")));
        assertTrue(client.shouldOverrideUrlLoading(page, server.url("MyChart/Authentication/SAML/ShowMobileLoginPage?token=Tok3n&username=Conv9")));
        PortalStandIn.waitFor(login::isFinishing);

        String request = server.bodyOf("/authenticate");
        // Both values from the intercepted URL, username Conv9 and token Tok3n, must appear as
        // element text in the authenticate request body.
        assertTrue(request, request.contains(">Conv9<") && request.contains(">Tok3n<"));
        assertTrue(SessionStore.isLoggedIn());
        // After login the screen finishes and starts the library's main activity.
        assertEquals(MyChartManager.getMainActivityClassInternal().getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSamlErrorPageShowsItsMessageAndEndsTheSamlLogin() throws Exception {
        String loginPage = server.url("MyChart/Authentication/Login");
        LoginActivity login = openLogin(organization("ORGA", "North Clinic", loginPage));
        PortalStandIn.waitFor(() -> login.findViewById(R.id.wp_loginitem_webview) != null);
        WebView page = login.findViewById(R.id.wp_loginitem_webview);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The WebView starts loading the login page, as on a device.
        client.onPageStarted(page, loginPage, null);

        assertFalse(client.shouldOverrideUrlLoading(page, server.url("MyChart/Authentication/SAML/Login?idp=1")));
        // The ShowMobileErrorPage URL with status SESSION_EXPIRED is intercepted instead of being
        // loaded.
        assertTrue(client.shouldOverrideUrlLoading(page, server.url("MyChart/Authentication/SAML/ShowMobileErrorPage?status=SESSION_EXPIRED")));

        // The expected text is the error-code format string filled with the session-expired
        // message and the number 5.
        assertEquals(app.getString(R.string.wp_prelogin_saml_error_code, app.getString(R.string.wp_prelogin_saml_error_session_expire), 5),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The SAML login has ended: a later page of the organization is loaded as it is.
        assertFalse(client.shouldOverrideUrlLoading(page, server.url("MyChart/Authentication/SAML/ShowMobileErrorPage?status=SESSION_EXPIRED")));
        // A link to another host asks before it opens in the browser.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/page"));
        // The error leaves the login screen open, so the user can try again.
        assertFalse(login.isFinishing());
    }
}
