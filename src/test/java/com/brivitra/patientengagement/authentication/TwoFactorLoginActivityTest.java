/*
 * Checks which fragment the login two-factor activities show and how they report the end of the
 * workflow, under Robolectric with no server responses. The open helper builds the login intent
 * from raw delivery codes with a null user context, sets the activity up and drains the main
 * looper; shown then looks up the current fragment by its tag. The end-of-workflow test listens
 * through a LocalBroadcastManager receiver and checks both the broadcast extra and the activity
 * result code. The enrollment test builds its intents from TwoFactorInformation parsed with Gson.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.authentication.activities.TwoFactorEnrollmentActivity;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.twofactor.DeliverySelectionFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorAuthenticationFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorEnrollmentFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorMissingContactFragment;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The login-time two-factor screens: the component API's intent opens the screen the delivery
 * methods call for, and ending the workflow tells the waiting login.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorLoginActivityTest {

    /**
     * deliveryTypes are raw code strings passed through unchanged, so an unknown one can be given
     * to reach the missing-contact path.
     */
    private static TwoFactorAuthenticationActivity open(String... deliveryTypes) {
        Context context = RuntimeEnvironment.getApplication();
        // With a null user context, the screen is chosen from the delivery codes alone.
        Intent intent = new AuthenticationComponentAPI().getIntentForTwoFactorAuthentication(context, null, deliveryTypes, true);
        TwoFactorAuthenticationActivity activity = Robolectric.buildActivity(TwoFactorAuthenticationActivity.class, intent).setup().get();
        // Idling the main looper lets any work posted during setup run before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(TwoFactorAuthenticationActivity activity) {
        // TwoFactorEnrollmentActivity is also passed to this helper, so it must be a
        // TwoFactorAuthenticationActivity and keep its screen under the same tag.
        return activity.getSupportFragmentManager().findFragmentByTag("fragmentTag");
    }

    @Test
    public void codeEntryOpensTheScreenTheDeliveryMethodsCallFor() {
        // Two codes, email and SMS, give the user a choice of method; a single code skips the
        // choice and goes straight to code entry.
        assertTrue(shown(open("1", "2")) instanceof DeliverySelectionFragment);
        assertTrue(shown(open("2")) instanceof TwoFactorAuthenticationFragment);
    }

    @Test
    public void noUsableContactShowsInstructions() {
        // "fax" is not a delivery method (fromValue returns null for it), so no usable method is
        // left and the missing-contact screen is shown.
        TwoFactorAuthenticationActivity activity = open("fax");
        Fragment fragment = shown(activity);
        assertTrue(fragment instanceof TwoFactorMissingContactFragment);

        TextView instructions = fragment.requireView().findViewById(R.id.wp_instructions_text_view);
        // The instructions are two paragraphs joined by a blank line; the second is the pre-login
        // variant because this intent comes from the login path.
        assertEquals(activity.getString(R.string.wp_two_factor_missing_contact_info_instructions_p1) + "\n\n"
                + activity.getString(R.string.wp_two_factor_missing_contact_info_instructions_p2_prelogin), instructions.getText().toString());
        // The activity title stays the authentication title even while the missing-contact
        // fragment is shown.
        assertEquals(activity.getString(R.string.wp_two_factor_authentication_title), activity.getTitle().toString());
    }

    @Test
    public void endingTheWorkflowTellsTheLogin() {
        final List<Intent> received = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        // The receiver is registered before any activity opens, so the broadcast sent on
        // completion cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(IAuthenticationComponentAPI.ACTION_TWO_FACTOR_FINISHED));

        TwoFactorAuthenticationActivity activity = open("1");
        // onComplete is called directly rather than through the UI; true reports a workflow that
        // finished.
        activity.onComplete(true);
        // LocalBroadcastManager delivers through the main looper, so the looper must idle before
        // the receiver has run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertTrue(received.get(0).getBooleanExtra(IAuthenticationComponentAPI.EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE, false));
        assertTrue(activity.isFinishing());
        assertEquals(IAuthenticationComponentAPI.RESULT_CONTINUE_LOGIN, shadowOf(activity).getResultCode());

        // A second activity reports failure, and the same receiver now holds two broadcasts, so
        // index 1 is this one.
        TwoFactorAuthenticationActivity failed = open("1");
        failed.onComplete(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        // The default of true makes this pass only if the extra is present and false.
        assertFalse(received.get(1).getBooleanExtra(IAuthenticationComponentAPI.EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE, true));
        // Failure ends with RESULT_FORCE_LOGOUT instead of continuing the login.
        assertEquals(IAuthenticationComponentAPI.RESULT_FORCE_LOGOUT, shadowOf(failed).getResultCode());
    }

    @Test
    public void requiredEnrollmentOffersSkipOnlyWhenOptInIsAllowed() {
        Context context = RuntimeEnvironment.getApplication();
        AuthenticationComponentAPI api = new AuthenticationComponentAPI();
        // The two payloads differ only in AllowOptIn; both list email ("1") as the single method.
        TwoFactorInformation required = new Gson().fromJson("{\"AllowOptIn\":false,\"UserDeliveryMethods\":[\"1\"],\"SystemDeliveryMethods\":[\"1\"]}", TwoFactorInformation.class);
        TwoFactorInformation optional = new Gson().fromJson("{\"AllowOptIn\":true,\"UserDeliveryMethods\":[\"1\"],\"SystemDeliveryMethods\":[\"1\"]}", TwoFactorInformation.class);

        TwoFactorEnrollmentActivity activity = Robolectric.buildActivity(TwoFactorEnrollmentActivity.class,
                api.getIntentForTwoFactorEnrollment(context, null, required)).setup().get();
        Fragment fragment = shown(activity);
        assertTrue(fragment instanceof TwoFactorEnrollmentFragment);
        // Without opt-in, enrollment is required, so the skip button is gone.
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.wp_skip_enrollment_button).getVisibility());

        activity = Robolectric.buildActivity(TwoFactorEnrollmentActivity.class,
                api.getIntentForTwoFactorEnrollment(context, null, optional)).setup().get();
        // A fresh activity is built from the optional payload, and this time the same skip button
        // is visible.
        assertNotNull(shown(activity));
        assertEquals(View.VISIBLE, shown(activity).requireView().findViewById(R.id.wp_skip_enrollment_button).getVisibility());
    }
}
