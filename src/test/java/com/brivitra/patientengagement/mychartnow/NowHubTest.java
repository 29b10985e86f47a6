/*
 * Shows the Now hub fragment in the test host and checks the screen built from one current-context
 * reply. All six component APIs are registered before the session opens. The session replays the
 * context and an empty schedule, so the hub makes two requests: the context first, then the
 * schedule. The test polls until the principal reason and the tile grid fill, then checks that the
 * welcome popup started. Finally it clicks the first tile and reads the host's record of launched
 * fragments and navigation types.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsParentFragment;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonComponentAPI;
import com.brivitra.patientengagement.medications.HospitalMedicationsTest;
import com.brivitra.patientengagement.medications.MedicationsComponentAPI;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Open the Now hub: the stay's header, the activity tiles the patient may open and the schedule
 * widget are built from the current context, and the welcome popup opens once.
 */
@RunWith(RobolectricTestRunner.class)
public class NowHubTest {

    @Test
    public void hubShowsTheStayItsActivitiesAndWidgets() throws Exception {
        TestSession.register(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class, new MyChartNowComponentAPI());
        TestSession.register(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class, new ProblemListComponentAPI());
        TestSession.register(ComponentAPIKey.Medications, IMedicationsComponentAPI.class, new MedicationsComponentAPI());
        TestSession.register(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class, new HospitalMedicationsTest.HomeMedications());
        TestSession.register(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class, new HappeningSoonComponentAPI());
        TestSession.register(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class, new TestResultsComponentAPI());
        try (TestSession session = new TestSession()) {
            session.patientSecurity.add("LABS");
            // The context has one principal reason and four features: problems, medications,
            // results and schedule.
            session.respond("/Now/GetCurrentContext", "{\"OnboardingText\":\"Welcome\",\"Encounter\":{"
                    + "\"ContactSerialNumber\":\"CSN1\",\"UniqueContactIdentifier\":\"UCI1\",\"NowContextID\":\"1\",\"LocationName\":\"North Tower\","
                    + "\"EncounterReasons\":[{\"Name\":\"Pneumonia\",\"IsPrincipal\":true}],"
                    + "\"Features\":[{\"Activity\":\"WB_PROBLEMS\"},{\"Activity\":\"WB_MEDICATIONS\"},{\"Activity\":\"WB_RESULTS\"},{\"Activity\":\"WB_SCHEDULE\"}]}}");
            session.respond("/EncounterSchedule/GetInpatientSchedule", "{\"Schedule\":{\"Events\":[]}}");

            TestSession.HostActivity host = TestSession.host();
            Fragment hub = host.show(new MyChartNowComponentAPI().getMyChartNowFragment(session.patientContext()));
            // Two requests are expected: the current context, then the schedule load.
            session.awaitRequests(2);

            TextView principal = hub.requireView().findViewById(R.id.primaryProblemLabel);
            // The header fills after the context arrives, so the label is polled until it holds
            // the principal reason's name.
            TestSession.await(() -> principal.getText().toString().contains("Pneumonia"));

            ViewGroup grid = hub.requireView().findViewById(R.id.activity_grid);
            // Only two tiles are expected, medications then results. The problems feature gets no
            // tile, and the schedule appears as a widget instead.
            TestSession.await(() -> grid.getChildCount() == 2);
            assertEquals(hub.getString(R.string.wp_now_activity_name_medications), ((TextView) grid.getChildAt(0).findViewById(R.id.MainMenuButton_Text)).getText().toString());
            assertEquals(hub.getString(R.string.wp_now_activity_name_results), ((TextView) grid.getChildAt(1).findViewById(R.id.MainMenuButton_Text)).getText().toString());

            ViewGroup widgets = hub.requireView().findViewById(R.id.widget_fragments);
            // One widget is expected, and the second recorded request is the schedule load.
            assertEquals(1, widgets.getChildCount());
            assertEquals("/Interconnect-Test_2018/0/EncounterSchedule/GetInpatientSchedule", session.requests.get(1).path);

            // The welcome popup is started as a separate activity. Robolectric's shadow keeps the
            // intent of the next activity started from the host.
            Intent welcome = shadowOf(host).getNextStartedActivity();
            assertNotNull(welcome);
            assertEquals(MyChartNowWelcomePopupActivity.class.getName(), welcome.getComponent().getClassName());
            assertEquals(View.VISIBLE, hub.requireView().findViewById(R.id.footerImageLeft).getVisibility());

            // Launch a Now activity: the medications tile opens the stay's medicines as a new workflow.
            grid.getChildAt(0).performClick();
            // The tile hands the host a stay medication parent fragment rather than starting an
            // activity.
            assertTrue(host.launched.get(host.launched.size() - 1) instanceof EncounterSpecificMedicationsParentFragment);
            // The host records a navigation type with each launch, and the last entry must be
            // NEW_WORKFLOW.
            assertEquals(NavigationType.NEW_WORKFLOW, host.navigations.get(host.navigations.size() - 1));
        }
    }
}
