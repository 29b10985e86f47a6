/*
 * Tests AuthenticationService.libraryPasscodeLogin against passcode data that setUp stores for the
 * app's own organization. Host implements the login's ActivityHost by recording the intents it is
 * asked to start and, for each onActivityResult call, the result code and the parsed LoginResult,
 * so tests read outcomes by call index. The count of wrong passcodes is kept in
 * DeviceCredentialStore and set back to 0 before every test.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The passcode login of a branded app: a passcode is checked on the device before anything is
 * sent, and the fifth wrong passcode in a row removes the saved passcode login.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLoginTest {

    /** Records the screens the login opens and the results it hands back. */
    static final class Host implements AuthenticationService.ActivityHost {
        final Context context;
        final List<Intent> started = new ArrayList<>();
        final List<AuthenticationService.LoginResult> results = new ArrayList<>();
        final List<Integer> resultCodes = new ArrayList<>();

        Host(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public FragmentManager getSupportFragmentManager() {
            return null;
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Intents are only recorded, never started, so a test can build the screen itself from
            // started.get(i).
            started.add(intent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            resultCodes.add(resultCode);
            // resultCodes and results grow together, one entry per call, so index i of each
            // belongs to the same login attempt.
            results.add(AuthenticationService.parseLoginResult(data));
        }
    }

    private Application app;
    private String orgId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        InMemoryAndroidKeyStore.install();
        MyChartManager.sPrefKeyCustomServer = app.getString(R.string.wp_key_preferences_custom_server);
        // The branded app must have a server of its own, and its identifier keys every credential
        // stored below.
        WebServer current = WebServer.getCurrent(app);
        assertNotNull("the app is branded, so it has a server of its own", current);
        orgId = current.getIdentifier();
        DeviceCredentialStore.setUsernameFor("pat", orgId);
        DeviceCredentialStore.setPasscodeFor("2468", orgId);
        DeviceCredentialStore.setTokenFor("device-token", orgId);
        // Every test starts from zero misses, whatever an earlier test left behind.
        DeviceCredentialStore.setPasscodeAttempts(0, orgId);
    }

    @Test
    public void fiveWrongPasscodesRemoveThePasscodeLogin() {
        Host host = new Host(app);
        for (int i = 0; i < 4; i++) {
            // Misses 1 to 4 each return null, and the passcode stays stored; the fourth result
            // must be IncorrectPasscode.
            assertNull(AuthenticationService.libraryPasscodeLogin(host, "1111", 7));
        }
        assertEquals(AuthenticationService.LoginResult.SecondaryLoginIncorrectPasscode, host.results.get(3));
        assertTrue(DeviceCredentialStore.hasPasscodeFor(orgId));

        // The fifth miss in a row reports IncorrectPasscodeDisabled with RESULT_CANCELED and
        // deletes the stored passcode.
        assertNull(AuthenticationService.libraryPasscodeLogin(host, "1111", 7));
        assertEquals(AuthenticationService.LoginResult.SecondaryLoginIncorrectPasscodeDisabled, host.results.get(4));
        assertEquals(Activity.RESULT_CANCELED, (int) host.resultCodes.get(4));
        assertFalse(DeviceCredentialStore.hasPasscodeFor(orgId));

        // With the passcode gone even the right one is refused, without counting a miss.
        assertNull(AuthenticationService.libraryPasscodeLogin(host, "2468", 7));
        assertEquals(AuthenticationService.LoginResult.SecondaryLoginInvalidAuthToken, host.results.get(5));
    }

    @Test
    public void aPasscodeOfAnotherLengthIsWrong() {
        Host host = new Host(app);
        // '24680' has five digits against the stored four and still counts as a single miss, so
        // attempts go from 0 to 1.
        assertNull(AuthenticationService.libraryPasscodeLogin(host, "24680", 7));
        assertEquals(AuthenticationService.LoginResult.SecondaryLoginIncorrectPasscode, host.results.get(0));
        assertEquals(1, DeviceCredentialStore.getPasscodeAttempts(orgId));
    }
}
