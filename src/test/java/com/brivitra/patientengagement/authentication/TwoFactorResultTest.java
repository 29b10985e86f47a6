/*
 * Parses VerifyContactInfo JSON into TwoFactorResult with Gson, then checks how the outcome is
 * classified and which error title and message are chosen for a given context and workflow.
 * MustLogout makes a result fatal, with its own title and message. A false PasswordVerified on its
 * own is not fatal and has an empty title. A successful, verified result is neither failed nor
 * fatal.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorResult;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The VerifyContactInfo result decides between success, a retry toast and the fatal must-logout alert.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorResultTest {

    private static TwoFactorResult parse(String json) {
        return new Gson().fromJson(json, TwoFactorResult.class);
    }

    @Test
    public void mustLogoutIsFatalAndWinsOverInvalidContact() {
        Context context = RuntimeEnvironment.getApplication();
        TwoFactorResult result = parse("{\"Success\":false,\"MustLogout\":true,\"EmailInvalid\":true}");

        assertFalse(result.isSuccess());
        assertTrue(result.isFatalError());
        assertEquals(context.getString(R.string.wp_two_factor_error_must_logout_title), result.getErrorTitle(context));
        // MustLogout picks the message even though EmailInvalid is also set, and the password
        // variant is used for OptIn.
        assertEquals(context.getString(R.string.wp_two_factor_error_must_logout_message_password),
                result.getErrorMessage(context, TwoFactorWorkflow.OptIn));
    }

    @Test
    public void unverifiedPasswordIsReportedOnlyAfterLogin() {
        Context context = RuntimeEnvironment.getApplication();
        TwoFactorResult result = parse("{\"Success\":false,\"PasswordVerified\":false}");

        assertFalse(result.isFatalError());
        assertEquals("", result.getErrorTitle(context));
        // For OptOut the incorrect-password message is given, but for Enrollment the same result
        // falls back to the unknown-error message.
        assertEquals(context.getString(R.string.wp_two_factor_error_incorrect_password),
                result.getErrorMessage(context, TwoFactorWorkflow.OptOut));
        assertEquals(context.getString(R.string.wp_two_factor_error_unknown),
                result.getErrorMessage(context, TwoFactorWorkflow.Enrollment));
    }

    @Test
    public void successfulVerification() {
        TwoFactorResult result = parse("{\"Success\":true,\"PasswordVerified\":true}");
        assertTrue(result.isSuccess());
        assertFalse(result.isFatalError());
    }
}
