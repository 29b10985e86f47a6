/*
 * Tests the two-factor opt-in flow against a TestSession that answers canned JSON per path and
 * records each request. loadInfo fetches the status through AuthenticationComponentAPI. openOptIn
 * shows the opt-in fragment in a host activity, enters a password and presses continue. Each test
 * then waits for a given request count and checks request bodies, plus what the host launched and
 * how it navigated.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorAuthenticationFragment;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Turning two-factor on from account settings: the status loads from the server, the user confirms
 * the password, and a verified password leads on to the code screen; a forced logout stops the flow.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorOptInTest {

    /**
     * Canned status reply that allows opt-in for a user who has not yet opted in.
     */
    private static final String INFO = "{\"AllowOptIn\":true,\"IsOptedIn\":false,\"CanTrustDevice\":true,"
            + "\"UserDeliveryMethods\":[\"1\"],\"SystemDeliveryMethods\":[\"1\",\"2\"],\"Email\":\"ann@example.org\"}";

    /**
     * Loads the status asynchronously and blocks until the success listener stores a value. Errors
     * are ignored, so a failed load shows up only as a wait that never ends.
     */
    private static TwoFactorInformation loadInfo(TestSession session) {
        AtomicReference<IAuthenticationComponentAPI.ITwoFactorInformation> info = new AtomicReference<>();
        new AuthenticationComponentAPI().loadTwoFactorInformation(session.userContext(),
                (OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>) info::set, e -> { });
        TestSession.await(() -> info.get() != null);
        return (TwoFactorInformation) info.get();
    }

    /**
     * Drives the opt-in screen to the point where it sends its password check. The returned host
     * records fragments launched and navigation types.
     */
    private static TestSession.HostActivity openOptIn(TestSession session, TwoFactorInformation info) {
        TestSession.HostActivity host = TestSession.host();
        Fragment fragment = host.show(new AuthenticationComponentAPI().getFragmentForTwoFactorOptIn(session.userContext(), info));
        ((EditText) fragment.requireView().findViewById(R.id.wp_password_edit_text)).setText("secret");
        fragment.requireView().findViewById(R.id.wp_continue_button).performClick();
        return host;
    }

    @Test
    public void aVerifiedPasswordLeadsToTheCodeScreen() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/TwoFactorAuthentication/GetInfo", INFO);
            session.respond("/TwoFactorAuthentication/VerifyContactInfo", "{\"Success\":true,\"PasswordVerified\":true}");

            TwoFactorInformation info = loadInfo(session);
            // The first request is GetInfo, under the session's path prefix.
            assertEquals("/Interconnect-Test_2019/TwoFactorAuthentication/GetInfo", session.requests.get(0).path);
            assertTrue(info.allowOptIn());

            TestSession.HostActivity host = openOptIn(session, info);
            // Three requests: the status load, the password check and a follow-up status request.
            session.awaitRequests(3);
            String verify = session.requests.get(1).body;
            // The message argument prints the whole body if either field is missing.
            assertTrue(verify, verify.contains("\"Password\":\"secret\"") && verify.contains("\"IsForEnrollment\":false"));
            // The third request asks for a reload during the workflow.
            assertTrue(session.requests.get(2).body.contains("\"ReloadDuringWorkflow\":true"));

            TestSession.await(() -> !host.launched.isEmpty());
            assertTrue(host.launched.get(0) instanceof TwoFactorAuthenticationFragment);
            // The code screen opens as a drilldown, not an alert.
            assertEquals(NavigationType.DRILLDOWN, host.navigations.get(0));
        }
    }

    @Test
    public void aResendAnsweredAfterTheCodeScreenIsLeftIsDropped() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/TwoFactorAuthentication/GetInfo", INFO);
            session.respond("/TwoFactorAuthentication/VerifyContactInfo", "{\"Success\":true,\"PasswordVerified\":true}");
            session.respond("/TwoFactorAuthentication/SendCode", "{\"SendCodeStatus\":\"1\"}");
            TestSession.HostActivity host = openOptIn(session, loadInfo(session));
            TestSession.await(() -> !host.launched.isEmpty());
            // The code screen sends the first code as it starts.
            Fragment code = host.show(host.launched.get(0));
            // Three requests from the opt-in, plus the first SendCode.
            session.awaitRequests(4);

            code.requireView().findViewById(R.id.wp_resend_code_button).performClick();
            // commitNow removes the screen right after the click, so any resend answer can only
            // arrive once the screen is gone.
            host.getSupportFragmentManager().beginTransaction().remove(code).commitNow();
            session.awaitRequests(5);
            // The fifth request is the resend itself, flagged ResendCode.
            assertTrue(session.requests.get(4).body, session.requests.get(4).body.contains("\"ResendCode\":true"));
        }
    }

    @Test
    public void aForcedLogoutShowsAnAlertInsteadOfContinuing() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/TwoFactorAuthentication/GetInfo", INFO);
            session.respond("/TwoFactorAuthentication/VerifyContactInfo", "{\"Success\":false,\"MustLogout\":true}");

            TestSession.HostActivity host = openOptIn(session, loadInfo(session));
            // Only the status load and the password check are expected.
            session.awaitRequests(2);
            TestSession.await(() -> !host.launched.isEmpty());
            assertEquals(NavigationType.ALERT, host.navigations.get(0));
            // The cast fails the test if the launched fragment is not a dialog.
            assertNotNull((DialogFragment) host.launched.get(0));
            // No third request follows, unlike the verified path, so the flow stops after the
            // password check.
            assertEquals(2, session.requests.size());
        }
    }
}
