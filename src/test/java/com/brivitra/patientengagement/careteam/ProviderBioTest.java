/*
 * Checks that the care-team component builds a provider bio screen from the stay-specific bio
 * request, and that it gives no care-team fragments to a patient holding the deny security point.
 * Each test opens a TestSession in try-with-resources, so its canned replies and recorded requests
 * last only for that test. The first test stubs one reply, shows the fragment in the shared host,
 * waits for the request and then for the list to fill before it reads any rows.
 */
package com.brivitra.patientengagement.careteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Provider bio: a treatment team member's details and About-Me answers load for the stay.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderBioTest {

    @Test
    public void bioShowsTheProviderAndTheirAnswers() throws Exception {
        try (TestSession session = new TestSession()) {
            // The canned reply is registered under the endpoint path alone, while the recorded
            // path checked below also carries the session's prefix.
            session.respond("/ClinicalInfo/GetEncounterSpecificProviderBioDetails", "{\"Provider\":{\"ObjectID\":\"P1\",\"Name\":\"Dr. Dana Lee\","
                    + "\"AboutMeQuestions\":[{\"Question\":\"Why did you choose medicine?\",\"Answer\":\"To help people heal.\"}]}}");

            Fragment fragment = TestSession.host().show(new CareTeamComponentAPI().getProviderBioFragment(session.encounterContext(), "P1"));
            // Waiting for one recorded request before calling get(0) keeps the read from running
            // ahead of the background call.
            session.awaitRequests(1);
            TestSession.Request request = session.requests.get(0);
            assertEquals("/Interconnect-Test_2019/0/ClinicalInfo/GetEncounterSpecificProviderBioDetails", request.path);
            assertTrue(request.body, request.body.contains("P1"));

            RecyclerView list = fragment.requireView().findViewById(R.id.wp_careteam_providerbio_recyclerview);
            // Rows appear only after the reply is parsed. At least two are needed because the
            // header sits at position 0 and the question at the last position.
            TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
            // Robolectric does not lay the list out by itself. Measuring it and laying it out in a
            // 1000x3000 area creates the view holders; without them
            // findViewHolderForAdapterPosition returns null.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            assertEquals("Dr. Dana Lee", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                    .findViewById(R.id.wp_careteam_providerbio_header_name)).getText().toString());
            // Reading the last position instead of 1 keeps the check valid if other rows appear
            // between the header and the question.
            RecyclerView.ViewHolder question = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
            assertEquals("Why did you choose medicine?", ((TextView) question.itemView.findViewById(R.id.wp_careteam_providerbio_question_question)).getText().toString());
            assertEquals("To help people heal.", ((TextView) question.itemView.findViewById(R.id.wp_careteam_providerbio_question_answer)).getText().toString());
        }
    }

    @Test
    public void theTreatmentTeamIsHiddenFromDeniedPatients() throws Exception {
        try (TestSession session = new TestSession()) {
            // The deny point is added before the factory calls, and both calls then return null
            // instead of a fragment.
            session.patientSecurity.add("DENYBedsideCareTeam");
            assertNull(new CareTeamComponentAPI().getProviderBioFragment(session.encounterContext(), "P1"));
            assertNull(new CareTeamComponentAPI().getTreatmentTeamFragment(session.encounterContext()));
        }
    }
}
