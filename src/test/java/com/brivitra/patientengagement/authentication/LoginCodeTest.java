/*
 * Drives the code-entry screen of the login-time two-factor flow under Robolectric against stubbed
 * server responses. Each test opens the activity through the component API's intent with SMS as
 * the only delivery code, then types into or taps the views of the shown fragment. It waits for
 * the recorded request and checks its path and JSON body, then the activity's result or the latest
 * toast. Before finishing is checked, the main looper is advanced by hand so that delayed work
 * posted to it has run.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Entering a one-time code at login: the code is checked against this device, a valid code ends the
 * workflow so login can go on, an incorrect one asks for the code again, and a new code can be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginCodeTest {

    /** Opens the code screen for a code sent by text message, as the login does. */
    private static TwoFactorAuthenticationActivity open(TestSession session) {
        // A single delivery code, here "2" for SMS, opens the code-entry fragment directly; two
        // codes would show the selection screen instead.
        Intent intent = new AuthenticationComponentAPI().getIntentForTwoFactorAuthentication(
                RuntimeEnvironment.getApplication(), session.userContext(), new String[]{"2"}, true);
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // and its view exists when this returns.
        return Robolectric.buildActivity(TwoFactorAuthenticationActivity.class, intent).setup().get();
    }

    private static TwoFactorAuthenticationActivity enterCode(TestSession session, String code) {
        TwoFactorAuthenticationActivity activity = open(session);
        // The activity keeps its current screen under the tag "fragmentTag", which is how the
        // code-entry fragment is found here.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("fragmentTag");
        ((EditText) fragment.requireView().findViewById(R.id.wp_code_edit_text)).setText(code);
        fragment.requireView().findViewById(R.id.wp_authenticate_code_button).performClick();
        return activity;
    }

    @Test
    public void aValidCodeEndsTheWorkflow() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/auth/twofactor/validatecode", "{\"ValidateCodeStatus\":\"1\"}");
            // The code is typed with spaces around it, while the body check below expects
            // "123456", so the screen trims the input before sending it.
            TwoFactorAuthenticationActivity activity = enterCode(session, " 123456 ");
            session.awaitRequests(1);

            TestSession.Request request = session.requests.get(0);
            // The expected path is the stubbed endpoint with a service prefix in front.
            assertEquals("/Interconnect-Test_2015/auth/twofactor/validatecode", request.path);
            // The body is passed as the assertion message so that a failure prints what was
            // actually sent.
            assertTrue(request.body, request.body.contains("\"Code\":\"123456\"") && request.body.contains("\"TrustThisDevice\":true"));

            // Three seconds of main-looper time run any delayed work after the response, so
            // finishing has happened before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(activity.isFinishing());
            // A valid code finishes with RESULT_CONTINUE_LOGIN, not with a logout result.
            assertEquals(IAuthenticationComponentAPI.RESULT_CONTINUE_LOGIN, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void anIncorrectCodeAsksAgain() throws Exception {
        try (TestSession session = new TestSession()) {
            // Status "2" is the incorrect-code answer here; the valid-code test answers with "1".
            session.respond("/auth/twofactor/validatecode", "{\"ValidateCodeStatus\":\"2\"}");
            TwoFactorAuthenticationActivity activity = enterCode(session, "000000");
            session.awaitRequests(1);

            // The error is shown in a custom toast view, so its text is read from
            // core_toast_error_text and not through getTextOfLatestToast.
            assertEquals(activity.getString(R.string.wp_two_factor_error_incorrect_code),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.core_toast_error_text)).getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // After the same three seconds the activity is still open, so the user can enter
            // another code.
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void resendAsksForANewCodeForThisDevice() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/auth/twofactor/sendcode", "{\"SendCodeStatus\":\"1\"}");
            // No code is entered here, so the only request is the send-code call that the resend
            // button makes.
            TwoFactorAuthenticationActivity activity = open(session);
            View resend = activity.getSupportFragmentManager().findFragmentByTag("fragmentTag").requireView()
                    .findViewById(R.id.wp_resend_code_button);
            resend.performClick();
            session.awaitRequests(1);

            TestSession.Request request = session.requests.get(0);
            assertEquals("/Interconnect-Test_2015/auth/twofactor/sendcode", request.path);
            // Destination carries the same delivery code the screen was opened with, and
            // ResendCode marks the request as a resend; only the DeviceID key is checked, not its
            // value.
            assertTrue(request.body, request.body.contains("\"Destination\":\"2\"") && request.body.contains("\"ResendCode\":true")
                    && request.body.contains("\"DeviceID\""));
            // Waiting for the button to be enabled again gives the response time to be handled
            // before the toast is read.
            TestSession.await(resend::isEnabled);
            // The SMS version of the confirmation is expected because the screen was opened for
            // code "2".
            assertEquals(activity.getString(R.string.wp_two_factor_resend_code_confirmation_sms), ShadowToast.getTextOfLatestToast());
        }
    }
}
