/*
 * Builds PreferencesFragmentActivity, types a server URL into the custom-server preference, clicks
 * the third preference and pauses the screen. It then reads WebServer.getCurrent to see that the
 * URL took effect. setUp clears the session and the saved server and resets both preference keys,
 * so no earlier test's values leak in. tearDown resets the keys again for the tests that follow.
 */
package epic.mychart.android.library.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's preferences: a custom server typed there is the server the app logs in to from then
 * on, and asking to choose the organizations again is kept for the next login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        SessionStore.clear();
        // With no saved organization, what WebServer.getCurrent returns can only come from the
        // custom server typed in the test.
        SessionStore.saveWebServer(app, null);
        // The static key is filled from the string resource before it is used to clear the
        // preference and to look up the custom server.
        MyChartManager.sPrefKeyCustomServer = app.getString(R.string.wp_key_preferences_custom_server);
        PreferenceStore.remove(MyChartManager.sPrefKeyCustomServer);
        // The reset flag starts at false, so a true value afterwards can only come from the click.
        PreferenceStore.putBoolean(TextViewUtils.getResetOrganizationsKey(), false);
    }

    @After
    public void tearDown() {
        PreferenceStore.remove(MyChartManager.sPrefKeyCustomServer);
        PreferenceStore.putBoolean(TextViewUtils.getResetOrganizationsKey(), false);
    }

    @Test
    public void aCustomServerTypedThereIsTheAppsServer() {
        ActivityController<PreferencesFragmentActivity> screen = Robolectric.buildActivity(PreferencesFragmentActivity.class).setup();
        // The activity hosts the preference fragment in android.R.id.content, so it is found
        // there.
        PreferenceFragment fragment = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference customServer = (EditTextPreference) fragment.findPreference(app.getString(R.string.wp_key_preferences_custom_server));
        // setText stores the value in the preference, just as confirming its dialog would.
        customServer.setText("https://portal.example.org/MyChart");
        // The preference at index 2 is the one whose click sets the reset-organizations flag
        // checked below. Its listener is called directly with that same preference.
        fragment.getPreferenceScreen().getPreference(2).getOnPreferenceClickListener()
                .onPreferenceClick(fragment.getPreferenceScreen().getPreference(2));
        // The current server is read only after the pause, when the screen leaves the foreground.
        screen.pause();

        WebServer server = WebServer.getCurrent(app);
        assertEquals("https://portal.example.org/MyChart", server.getServerUrl());
        assertTrue(PreferenceStore.getBoolean(TextViewUtils.getResetOrganizationsKey(), false));
    }
}
