/*
 * Checks that the sign-up intent from WPAPIPrelogin opens AccountManagementWebViewActivity with
 * the sign-up title. The activity then loads the sign-up page under the custom server address
 * saved in preferences. setUp clears the session and its saved web server, then stores the custom
 * server under its preference key. tearDown removes that key so the address does not reach other
 * tests.
 */
package epic.mychart.android.library.api.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing up before login: the host's sign-up intent opens the sign-up page of the app's own
 * organization server in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        SessionStore.clear();
        // A fresh start: no organization from an earlier session.
        SessionStore.saveWebServer(app, null);
        // The static key field is filled from the resource before use, so the put below and the
        // library's own lookup go through the same key.
        MyChartManager.sPrefKeyCustomServer = app.getString(R.string.wp_key_preferences_custom_server);
        PreferenceStore.putString(MyChartManager.sPrefKeyCustomServer, "https://portal.example.org/MyChart");
    }

    @After
    public void tearDown() {
        PreferenceStore.remove(MyChartManager.sPrefKeyCustomServer);
    }

    @Test
    public void signUpOpensTheOrganizationsSignUpPage() {
        AccountManagementWebViewActivity screen = Robolectric.buildActivity(AccountManagementWebViewActivity.class,
                WPAPIPrelogin.makeSignUpIntent(app)).setup().get();

        // isFinishing being false shows that the activity did not close itself during setup.
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.wp_account_management_signup_title), screen.getTitle().toString());
        WebView page = screen.findViewById(R.id.wp_account_management_webview);
        // The page loaded is the saved server address with signup added after a slash.
        assertEquals("https://portal.example.org/MyChart/signup", shadowOf(page).getLastLoadedUrl());
    }
}
