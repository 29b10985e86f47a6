/*
 * Tests the portal login screen against a small local server that stands in for the organization's
 * portal. setUp stores the server's address as the library's custom server and registers a reply
 * for the account list. Each test then registers its own authenticate or phone-book reply before
 * typing a login. Results are awaited on the server's wait helper and read from the recorded
 * requests and bodies, the started intents, toasts and the progress bar.
 */
package com.pririza.android.main.mychart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pririza.android.R;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.appointments.PortalStandIn;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The patient-portal calls from the host app: logging in through the library against the
 * organization's server (a small server on 127.0.0.1, set as the library's custom server), and
 * the sign-up sheet's activation-code page.
 */
@RunWith(RobolectricTestRunner.class)
public class MyChartLoginActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private PortalStandIn mServer;

    @Before
    public void setUp() throws IOException {
        // The account-list reply is registered for every test. Each test adds its own authenticate
        // reply.
        mServer = new PortalStandIn();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.wp_key_preferences_custom_server), mServer.url("MyChart"))
                .commit();
        mServer.reply("/MyChart/patientAccesses", "<PatientAccesses><PatientAccess><AccountId>A1</AccountId>"
                + "<Name>Pat Doe</Name></PatientAccess></PatientAccesses>");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Builds a fresh login screen, fills both fields and clicks login. The request then runs in
     * the background, so callers must wait for its outcome.
     */
    private MyChartLoginActivity typeLogin(String username, String password) {
        MyChartLoginActivity activity = Robolectric.buildActivity(MyChartLoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.editTextUsername)).setText(username);
        ((TextView) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    /**
     * A successful reply with a ticket, one account and the timeouts.
     */
    private static final String LOGGED_IN = "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket>"
            + "<AccountId>A1</AccountId><Name>Pat Doe</Name><IsPatient>true</IsPatient>"
            + "<DeviceTimeout>15</DeviceTimeout><TicketTimeout>20</TicketTimeout></AuthenticateResponse>";

    @Test
    public void passwordLoginOpensThePortalUntilLogout() throws Exception {
        mServer.reply("/MyChart/authenticate", LOGGED_IN);

        // The username has spaces around it. The body check below expects ">pat<", which shows
        // they are trimmed before sending.
        MyChartLoginActivity activity = typeLogin(" pat ", "secret");
        PortalStandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        assertTrue(mServer.requests.contains("POST /MyChart/authenticate"));
        assertTrue(mServer.bodies.get(0).contains(">pat<"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyChartContainerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The progress bar is hidden again once the login finishes.
        assertEquals(View.GONE, activity.findViewById(R.id.loginProgressBar).getVisibility());

        // The portal screen holds the library's springboard as its one tab (Robolectric does not
        // run activities inside a tab), and a logout from the library leads back out: the portal
        // screen finishes, and so does the login screen.
        MyChartContainerActivity container = Robolectric.buildActivity(MyChartContainerActivity.class, started.intent)
                .setup().get();
        assertEquals("MyChart", container.getTabHost().getCurrentTabTag());
        // Calls the library's logout listener directly with the portal screen.
        WPAPIAuthentication.getOnLogoutListener().onLogout(container);
        assertTrue(container.isFinishing());
        // Returning a cancelled result from the portal screen is what finishes the login screen.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withAPhoneBookSetTheLoginGoesToTheAppsOrganizationInIt() throws Exception {
        // The setting names the phone book, as README's start command sets it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.wp_key_preferences_custom_server), mServer.url("phonebook/servers.xml"))
                .commit();
        // The phone book lists another organization first. The login must pick the entry whose id
        // matches the app's own organization id and go to that entry's address.
        mServer.reply("/phonebook/servers.xml", "<PhoneBook><WebServer><OrgId>OTHER</OrgId><Url>" + mServer.url("Other")
                + "</Url></WebServer><WebServer><OrgId>" + mApp.getString(R.string.Branding_OrganizationID) + "</OrgId><Url>"
                + mServer.url("MyChart") + "</Url></WebServer></PhoneBook>");
        mServer.reply("/MyChart/authenticate", LOGGED_IN);

        MyChartLoginActivity activity = typeLogin("pat", "secret");
        PortalStandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        // On failure, the message lists every request the server saw.
        assertTrue(mServer.requests.toString(), mServer.requests.contains("POST /MyChart/authenticate"));
    }

    @Test
    public void aRefusedLoginShowsItsMessage() throws Exception {
        // A Failed status leads to the library's failed-login message in a toast and to no next
        // screen.
        mServer.reply("/MyChart/authenticate", "<AuthenticateResponse><Status>Failed</Status></AuthenticateResponse>");

        MyChartLoginActivity activity = typeLogin("pat", "wrong");
        PortalStandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(WPAPIAuthentication.WPLoginResult.FAILED.getErrorMessage(activity), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.loginProgressBar).getVisibility());
    }

    @Test
    public void signUpWithoutACodeShowsTheActivationCodePage() {
        MyChartLoginActivity activity = Robolectric.buildActivity(MyChartLoginActivity.class).setup().get();

        activity.findViewById(R.id.buttonSignUp).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // The "No" choice means the user has no activation code.
        sheet.findViewById(R.id.buttonSignUpNo).performClick();

        assertTrue(!sheet.isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The started intent is used to build the web page screen, whose page must end with the
        // activation-code path.
        MyChartWebViewActivity page = Robolectric.buildActivity(MyChartWebViewActivity.class, next).setup().get();
        WebView webView = page.findViewById(R.id.webViewActivationCode);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/activation-code.aspx"));
    }
}
