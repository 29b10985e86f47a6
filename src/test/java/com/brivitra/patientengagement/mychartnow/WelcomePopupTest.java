/*
 * Tests the welcome popup activity with a parsed NowInfo and a TestSession patient context. The
 * first test builds the activity through createIntent and checks its labels against formatted
 * string resources. It then taps done and expects the activity to finish with WELCOME_DONE_RESULT.
 * The second test checks that empty JSON gives no context type.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;
import com.brivitra.patientengagement.mychartnow.models.NowContextType;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The welcome popup greets the patient for the stay with the Now context's onboarding text.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomePopupTest {

    @Test
    public void greetsThePatientAndReportsDone() throws Exception {
        try (TestSession session = new TestSession()) {
            // Parsed with the app's own Gson, so field names map the way the app reads them. The
            // Encounter object is what separates this case, Inpatient, from the empty one below.
            NowInfo info = GsonUtil.getGson().fromJson("{\"OnboardingText\":\"See your schedule and care team here.\",\"Encounter\":{"
                    + "\"ContactSerialNumber\":\"CSN1\",\"NowContextID\":\"1\",\"LocationName\":\"North Tower\"}}", NowInfo.class);
            assertEquals(NowContextType.Inpatient, info.getContextType());

            MyChartNowWelcomePopupActivity activity = Robolectric.buildActivity(MyChartNowWelcomePopupActivity.class,
                    MyChartNowWelcomePopupActivity.createIntent(RuntimeEnvironment.getApplication(), session.patientContext(), info)).setup().get();

            // The greeting is formatted with the session patient's nickname, and the header with
            // LocationName from the JSON.
            assertEquals(activity.getString(R.string.wp_now_welcome_greeting, "Ann"), ((TextView) activity.findViewById(R.id.greetingLabel)).getText().toString());
            assertEquals(activity.getString(R.string.wp_now_welcome_header, "North Tower"), ((TextView) activity.findViewById(R.id.welcomeLabel)).getText().toString());
            assertEquals("See your schedule and care team here.", ((TextView) activity.findViewById(R.id.onboardingLabel)).getText().toString());

            // A click runs synchronously under Robolectric, so the finish state can be checked
            // straight away.
            activity.findViewById(R.id.doneButton).performClick();
            assertTrue(activity.isFinishing());
            // The result code is read through the Robolectric shadow.
            assertEquals(MyChartNowWelcomePopupActivity.WELCOME_DONE_RESULT, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void aPatientWithoutAStayHasNoContext() {
        // No TestSession is needed here, because only parsing is checked.
        NowInfo info = GsonUtil.getGson().fromJson("{}", NowInfo.class);
        assertEquals(NowContextType.None, info.getContextType());
    }
}
