/*
 * Runs MainActivity after login and checks two session flows. A second chart stored in
 * SessionStore shows in the patient bar, and tapping it changes the current account and the name
 * shown. A saved web server leads to a passcode offer, and pressing the negative button suppresses
 * the offer for that user, so a second launch shows none.
 */
package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The home screen's session jobs: switching to a proxy chart from the patient bar (job 35) and
 * the offer to set up a passcode after login (job 38).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSessionTest extends PortalTestBase {

    @Before
    public void setUp() throws Exception {
        // The alerts reply is set before login so the home screen's alerts request gets an empty
        // list rather than no answer.
        server.reply("/alerts", "<GetAlertsResponse><Alerts></Alerts></GetAlertsResponse>");
        server.login(new String[]{"INBOX"}, "");
    }

    /**
     * Twenty rounds of running the main looper and sleeping 10 milliseconds, about 200
     * milliseconds in all, let background work post its results back before the checks.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void tappingAProxyInThePatientBarSwitchesTheChart() throws Exception {
        PatientAccess child = XmlUtils.parse("<PatientAccess><AccountId>P2</AccountId><Name>Kid Doe</Name>"
                + "<EnabledFeatures><string>INBOX</string></EnabledFeatures></PatientAccess>", "PatientAccess", PatientAccess.class);
        // One proxy plus the logged-in user gives two accounts, and registerPatients makes the
        // server answer for both.
        SessionStore.setPatientAccesses(Collections.singletonList(child));
        server.registerPatients();
        assertEquals(2, SessionStore.getAccountCount());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ViewGroup patients = activity.findViewById(R.id.wp_patient_bar_patients);
        assertNotNull("the patient bar shows with two charts", patients);
        assertEquals(2, patients.getChildCount());

        // Child 1 is the proxy, since the logged-in user is at index 0. That is why the local user
        // index becomes 1.
        patients.getChildAt(1).performClick();
        idle();

        assertEquals(1, SessionStore.getLocalUserIndex());
        assertEquals("P2", SessionStore.getCurrentAccount().getAccountId());
        TextView name = activity.findViewById(R.id.wp_main_current_patient_name);
        // The header shows the proxy's nickname as PatientAccess computes it, not the raw Name
        // element.
        assertEquals(child.getNickname(), name.getText().toString());
    }

    @Test
    public void afterLoginAPasscodeIsOfferedUntilTheUserSaysNever() throws Exception {
        WebServer webServer = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>"
                + server.url("MyChart") + "</Url></WebServer>", "WebServer", WebServer.class);
        // A web server with an org id and URL is saved before the main screen opens; the offer is
        // checked only in this state.
        SessionStore.saveWebServer(RuntimeEnvironment.getApplication(), webServer);

        Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the set-up offer is shown", prompt);
        assertTrue(prompt.isShowing());

        // The negative button is the never choice, stored per user account id in
        // DeviceCredentialStore.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(DeviceCredentialStore.isAlertSuppressed(SessionStore.getUserAccountId()));

        // Clearing dialogs first means any dialog found afterwards comes from the second launch.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // A dialog may still appear for other reasons, so only a showing AlertDialog counts as the
        // offer.
        assertFalse("no offer after never", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
