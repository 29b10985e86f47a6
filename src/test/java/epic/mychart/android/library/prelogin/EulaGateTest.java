/*
 * Resets the MyChartManager singleton by reflection and starts it with MyChartManager.initialize,
 * so LoginActivity behaves as in a branded app. It also clears the accepted flag so the agreement
 * is due. Each test builds LoginActivity, takes the EulaActivity intent it started for result,
 * runs that activity and clicks a button. The result is then handed back to the login screen by
 * hand, because Robolectric does not pass results between activities itself. tearDown resets the
 * singleton again and reinitializes it through WPAPIMyChartLibrary so later tests see the host's
 * setup.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/**
 * The licence agreement gate of a branded app: the login screen opens the agreement before
 * anything else, closes the app when it is declined, and stays open only once it is accepted,
 * which is remembered.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaGateTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // sMyChartManager is cleared first so that the manager left by earlier tests is not the
        // one in use.
        Field manager = MyChartManager.class.getDeclaredField("sMyChartManager");
        manager.setAccessible(true);
        manager.set(null, null);
        // A branded app starts the library through the manager itself, not as a self-submitted app.
        MyChartManager.initialize(app);
        // The store is initialized after the manager, and the accepted flag is set to false so
        // every test starts with the agreement not yet accepted.
        PreferenceStore.initialize(app);
        PreferenceStore.putBoolean(EulaActivity.PREF_EULA_ACCEPTED, false);
    }

    @After
    public void tearDown() throws Exception {
        // Back to the host's own setup, as a self-submitted app, for the tests that follow.
        Field manager = MyChartManager.class.getDeclaredField("sMyChartManager");
        manager.setAccessible(true);
        manager.set(null, null);
        WPAPIMyChartLibrary.initializeMyChartLibrary(app);
    }

    /**
     * Asserts that the activity the login screen started for result is EulaActivity and returns
     * its intent. That intent both starts the agreement and is handed back with the result.
     */
    private Intent openEula(ActivityController<LoginActivity> login) {
        // getNextStartedActivityForResult takes the entry off the shadow's queue, so calling it
        // again would return a later one.
        ShadowActivity.IntentForResult eula = shadowOf(login.get()).getNextStartedActivityForResult();
        assertEquals(EulaActivity.class.getName(), eula.intent.getComponent().getClassName());
        return eula.intent;
    }

    @Test
    public void decliningTheAgreementClosesTheLoginScreen() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent eula = openEula(login);

        // The agreement is built from the login screen's own intent, so it runs with whatever
        // extras the login screen put in.
        ActivityController<EulaActivity> agreement = Robolectric.buildActivity(EulaActivity.class, eula).setup();
        agreement.get().findViewById(epic.mychart.android.library.R.id.wp_eula_decline_button).performClick();
        assertTrue(agreement.get().isFinishing());
        // RESULT_CANCELED is the code handed back after a decline, and the login screen must then
        // finish itself.
        shadowOf(login.get()).receiveResult(eula, Activity.RESULT_CANCELED, null);

        assertTrue(login.get().isFinishing());
        assertFalse(PreferenceStore.getBoolean(EulaActivity.PREF_EULA_ACCEPTED, false));
    }

    @Test
    public void acceptingTheAgreementKeepsTheLoginScreenAndIsRemembered() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent eula = openEula(login);

        ActivityController<EulaActivity> agreement = Robolectric.buildActivity(EulaActivity.class, eula).setup();
        agreement.get().findViewById(epic.mychart.android.library.R.id.wp_eula_accept_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(agreement.get()).getResultCode());
        // RESULT_OK is handed back, the same code the agreement set above.
        shadowOf(login.get()).receiveResult(eula, Activity.RESULT_OK, null);

        assertFalse(login.get().isFinishing());
        assertTrue(PreferenceStore.getBoolean(EulaActivity.PREF_EULA_ACCEPTED, false));

        // The next start of the login screen no longer asks.
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        // A new login screen is started with the flag now true. It passes if it starts nothing for
        // result (null) or starts something other than EulaActivity.
        ShadowActivity.IntentForResult next = shadowOf(again.get()).getNextStartedActivityForResult();
        assertFalse(next != null && EulaActivity.class.getName().equals(next.intent.getComponent().getClassName()));
    }
}
