/*
 * Checks the full treatment team list of a stay. Two members come from the stay-specific providers
 * request, the request body must carry the encounter's CSN, and clicking a row must ask the host
 * for a bio fragment as a drill-down. The host records each launched fragment and its navigation
 * type in two parallel lists, and the test reads those lists instead of real navigation.
 */
package com.brivitra.patientengagement.careteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The full treatment team list of a stay: members load from the server and a tap opens their bio.
 */
@RunWith(RobolectricTestRunner.class)
public class TreatmentTeamListTest {

    @Test
    public void membersAreListedAndOpenTheirBio() throws Exception {
        try (TestSession session = new TestSession()) {
            // Only the first member is marked attending and featured, so the reply mixes both
            // kinds of member.
            session.respond("/ClinicalInfo/GetEncounterSpecificProviders", "{\"Providers\":["
                    + "{\"ObjectID\":\"P1\",\"Name\":\"Dr. Dana Lee\",\"Roles\":[\"Attending\"],\"IsAttending\":true,\"IsFeatured\":true},"
                    + "{\"ObjectID\":\"P2\",\"Name\":\"Sam Ortiz\",\"Roles\":[\"Nurse\"]}]}");

            TestSession.HostActivity host = TestSession.host();
            Fragment fragment = host.show(new CareTeamComponentAPI().getTreatmentTeamListFragment(session.encounterContext()));
            session.awaitRequests(1);
            TestSession.Request request = session.requests.get(0);
            assertEquals("/Interconnect-Test_2019/0/ClinicalInfo/GetEncounterSpecificProviders", request.path);
            // CSN1 comes from the session's encounter context, not from the canned reply.
            assertTrue(request.body, request.body.contains("\"NowEncounterCSN\":\"CSN1\""));

            RecyclerView list = fragment.requireView().findViewById(R.id.wp_careteam_providerlist_recyclerview);
            // Waiting for exactly two rows shows that the list adds no header or extra row for
            // these two members.
            TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
            // Measuring and laying out are needed before view holders exist under Robolectric.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            String name = ((TextView) first.itemView.findViewById(R.id.wp_careteam_providerlist_item_name)).getText().toString();
            // Either name is accepted at position 0, so the test does not depend on how the list
            // sorts its members.
            assertTrue(name, name.equals("Dr. Dana Lee") || name.equals("Sam Ortiz"));

            first.itemView.performClick();
            // Exactly one launch shows that a single click opens one bio and nothing else.
            assertEquals(1, host.launched.size());
            assertTrue(host.launched.get(0) instanceof ProviderBioFragment);
            assertEquals(NavigationType.DRILLDOWN, host.navigations.get(0));
        }
    }
}
