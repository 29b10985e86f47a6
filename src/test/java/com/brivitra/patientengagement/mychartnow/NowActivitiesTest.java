/*
 * Requests the list of Now activities through MyChartNowComponentAPI and collects the callback in
 * Result. The session replays a current-context reply naming three activities. With the
 * medications denial in place and the problem list and medications components registered, only
 * WB_PROBLEMS may come back. A second request must be answered without another server call. A
 * failing context call must report its error message ID instead of a list.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.medications.MedicationsComponentAPI;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List Now features: the current context comes from the server, only the activities the patient
 * may open are listed, and the answer is reused for a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class NowActivitiesTest {

    /**
     * Three features: problems, medications, and an activity name that no registered component
     * matches.
     */
    private static final String NOW_INFO = "{\"OnboardingText\":\"Welcome to your stay\",\"Encounter\":{"
            + "\"ContactSerialNumber\":\"CSN1\",\"UniqueContactIdentifier\":\"UCI1\",\"NowContextID\":\"1\",\"LocationName\":\"North Tower\","
            + "\"Features\":[{\"Activity\":\"WB_PROBLEMS\",\"Type\":\"2\"},{\"Activity\":\"WB_MEDICATIONS\"},{\"Activity\":\"WB_SOMETHING_NEW\"}]}}";

    /**
     * Captures whichever callback arrives. Until then, activities stays null and error stays -1,
     * which is what the waits poll on.
     */
    private static class Result implements IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded {
        List<String> activities;
        int error = -1;

        @Override
        public void myChartNowActivitiesLoaded(List<String> activities) {
            this.activities = activities;
        }

        @Override
        public void myChartNowActivitiesError(int errorMessageId) {
            error = errorMessageId;
        }
    }

    @Test
    public void onlyPermittedActivitiesAreListedAndTheContextIsCached() throws Exception {
        TestSession.register(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class, new ProblemListComponentAPI());
        TestSession.register(ComponentAPIKey.Medications, IMedicationsComponentAPI.class, new MedicationsComponentAPI());
        try (TestSession session = new TestSession()) {
            session.respond("/Now/GetCurrentContext", NOW_INFO);
            session.patientSecurity.add("DENYMyChartNowMedications");
            MyChartNowComponentAPI api = new MyChartNowComponentAPI();

            Result result = new Result();
            api.getMyChartNowActivities(session.patientContext(), result);
            TestSession.await(() -> result.activities != null);
            // Medications are denied and WB_SOMETHING_NEW is not kept, leaving only the problem
            // list.
            assertEquals(new ArrayList<>(Arrays.asList("WB_PROBLEMS")), result.activities);
            assertEquals("/Interconnect-Test_2018/0/Now/GetCurrentContext", session.requests.get(0).path);

            Result again = new Result();
            api.getMyChartNowActivities(session.patientContext(), again);
            // There is no wait here: the cached context answers the second call before it returns,
            // and the request count stays at one.
            assertNotNull(again.activities);
            assertEquals(1, session.requests.size());
        }
    }

    @Test
    public void aFailedLoadReportsTheContextsErrorMessage() throws Exception {
        try (TestSession session = new TestSession()) {
            session.fail("/Now/GetCurrentContext", 500);
            Result result = new Result();
            new MyChartNowComponentAPI().getMyChartNowActivities(session.patientContext(), result);
            TestSession.await(() -> result.error != -1);
            // An HTTP 500 on the context call is reported as the generic inpatient context error.
            assertEquals(R.string.wp_now_context_inpatient_generic_error, result.error);
        }
    }
}
