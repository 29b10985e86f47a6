/*
 * Shows the onboarding fragment from the component API in a test host activity and checks its
 * text. The fragment sets the host's title to the onboarding title and hides its own title view.
 * Each of the three step views holds its own step string.
 */
package com.brivitra.patientengagement.authentication;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Learning about two-factor from account settings: the screen names the feature in the host's
 * title and explains it in three steps.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorOnboardingTest {

    private static String text(View view, int id) {
        // Reads the text of a view by id; it throws if the view is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void onboardingExplainsTheThreeSteps() throws Exception {
        // No server response is stubbed; the checks cover only strings from resources.
        try (TestSession session = new TestSession()) {
            TestSession.HostActivity host = TestSession.host();
            Fragment fragment = host.show(new AuthenticationComponentAPI().getFragmentForTwoFactorOnboarding(session.userContext()));
            View view = fragment.requireView();
            assertEquals(host.getString(R.string.wp_two_factor_onboarding_title), host.getTitle().toString());
            assertEquals(View.GONE, view.findViewById(R.id.wp_title_text_view).getVisibility());
            assertEquals(host.getString(R.string.wp_two_factor_onboarding_step_one), text(view, R.id.wp_step_one_text_view));
            assertEquals(host.getString(R.string.wp_two_factor_onboarding_step_two), text(view, R.id.wp_step_two_text_view));
            assertEquals(host.getString(R.string.wp_two_factor_onboarding_step_three), text(view, R.id.wp_step_three_text_view));
        }
    }
}
