/*
 * Seeds the session with two patient accounts, A1 and then P2, and stores a pending deep link that
 * names P2. It then calls DeepLinkLauncher.launchPushDeepLink from a plain activity. The test
 * checks that the launch succeeds, that the current account becomes P2, and that the link's
 * "messages" mode starts MessagesActivity. tearDown resets the launcher's static state and the
 * session so a handled link does not carry into other tests.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import epic.mychart.android.library.messages.MessagesActivity;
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

import java.util.Arrays;

/**
 * A deep link stored for after login ("epicmychart://<mode>?orgid=...&wprid=...") is launched for
 * the patient it names: the session switches to that patient's account and the link's screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDeepLinkTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        SessionStore.clear();
        // The first account, A1, becomes the current one; P2 is the account the link will name,
        // and it has INBOX enabled.
        SessionStore.setPatientAccesses(Arrays.asList(account("A1", "Pat Doe", "MEDS"), account("P2", "Kid Doe", "INBOX")));
    }

    @After
    public void tearDown() {
        DeepLinkLauncher.resetDeepLinkState();
        SessionStore.clear();
    }

    /**
     * Builds a PatientAccess by parsing XML with XmlUtils, with the given account ID, name and a
     * single enabled feature.
     */
    private static PatientAccess account(String accountId, String name, String feature) {
        return XmlUtils.parse("<PatientAccess><AccountId>" + accountId + "</AccountId><Name>" + name + "</Name>"
                + "<EnabledFeatures><string>" + feature + "</string></EnabledFeatures></PatientAccess>",
                "PatientAccess", PatientAccess.class);
    }

    @Test
    public void theLinkOpensItsScreenForThePatientItNames() {
        // The link that opened the app waits in the preferences until the user has logged in.
        PreferenceStore.putString("PushNotificationManager#pendingDeepLink", "epicmychart://messages?orgid=ORGA&wprid=P2");
        // Starting on A1 makes the switch to P2 observable afterwards.
        assertEquals("A1", SessionStore.getCurrentAccountId());

        // The screen that launches it after login is an Activity.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        DeepLinkLauncher.LaunchResult result = DeepLinkLauncher.launchPushDeepLink(launcher, true);

        assertEquals(DeepLinkLauncher.LaunchResult.LaunchSuccess, result);
        assertEquals("P2", SessionStore.getCurrentAccountId());
        // The screen is started from the launcher activity, so that activity's shadow holds the
        // intent.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), started.getComponent().getClassName());
    }
}
