/*
 * Makes PortalTestBase's server the custom server, installs an in-memory key store and grants the
 * fingerprint permission. It then arranges DeviceCredentialStore and CipherUtil for the current
 * organization. The test calls WPAPIAuthentication.loginWithFingerprint with a listener backed by
 * a plain FragmentActivity and waits for the fingerprint fragment. After checking that nothing was
 * sent yet, it has the shadow reader report a match and waits for the listener's result. tearDown
 * stops the idle and session timers and removes the custom server so none of them outlives the
 * test.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.CipherUtil;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fingerprint login of a branded app: the host asks for it, the library shows the fingerprint
 * prompt, and a recognised finger logs in with the device token saved for the organization.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest extends PortalTestBase {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MyChartManager.sPrefKeyCustomServer = app.getString(R.string.wp_key_preferences_custom_server);
        // The server's URL is saved as the custom server, so WebServer.getCurrent below resolves
        // to this test server.
        PreferenceStore.putString(MyChartManager.sPrefKeyCustomServer, server.url("MyChart"));
        InMemoryAndroidKeyStore.install();
        // USE_FINGERPRINT is granted to the app before any fingerprint call is made.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    @After
    public void tearDown() {
        IdleTimerManager.stop();
        SessionTimeoutTimer.cancelTimer();
        PreferenceStore.remove(MyChartManager.sPrefKeyCustomServer);
    }

    @Test
    public void aRecognisedFingerLogsInWithTheSavedDeviceToken() throws Exception {
        // The shadow controls the system reader: it reports hardware as present with one enrolled
        // fingerprint, and later reports a successful match.
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        // As the account settings leave it after the fingerprint login was turned on.
        String orgId = WebServer.getCurrent(app).getIdentifier();
        DeviceCredentialStore.setUsernameFor("pat", orgId);
        DeviceCredentialStore.setTokenFor("device-token", orgId);
        DeviceCredentialStore.enableFingerprintFor(orgId);
        // CipherUtil encrypts the identifier and stores it with the flag true, going through the
        // in-memory key store installed in setUp.
        CipherUtil.storeKey(CipherUtil.encrypt(orgId), true);
        // The authenticate reply is a success carrying a ticket and both timeouts, and the
        // patientAccesses reply answers the patient list call.
        server.reply("/authenticate", "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket><AccountId>A1</AccountId>"
                + "<Name>Pat Doe</Name><IsPatient>true</IsPatient><DeviceTimeout>15</DeviceTimeout><TicketTimeout>20</TicketTimeout>"
                + "</AuthenticateResponse>");
        server.reply("/patientAccesses", "<PatientAccesses><PatientAccess><AccountId>A1</AccountId><Name>Pat Doe</Name>"
                + "</PatientAccess></PatientAccesses>");

        final FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<Integer> resultCodes = new ArrayList<>();
        // The listener supplies the context and the fragment manager. startActivityForResult is
        // left empty because the result arrives through onActivityResult.
        WPAPIAuthentication.loginWithFingerprint(new WPAPIAuthentication.IWPOnLoginListener() {
            @Override
            public Context getContext() {
                return screen;
            }

            @Override
            public FragmentManager getSupportFragmentManager() {
                return screen.getSupportFragmentManager();
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                resultCodes.add(resultCode);
            }
        }, 5);
        // The wait ends once the fragment with this tag is attached, which means the prompt is
        // showing.
        PortalStandIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("AuthenticationService#libraryFingerprintLogin") != null);
        // Nothing may be sent while the prompt is still waiting for a finger.
        assertTrue(server.requests.isEmpty());

        // Reports a matching finger to the prompt's callback, and the login goes on from there.
        reader.authenticationSucceeds();
        PortalStandIn.waitFor(() -> !resultCodes.isEmpty());
        assertEquals(Activity.RESULT_OK, (int) resultCodes.get(0));
        String login = server.bodyOf("/authenticate");
        // The login body must carry the stored username and device token, each matched as the
        // whole element text.
        assertTrue(login, login.contains(">pat<") && login.contains(">device-token<"));
    }
}
