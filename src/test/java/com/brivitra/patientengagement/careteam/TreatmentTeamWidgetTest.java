/*
 * Checks the treatment-team widget of a stay. It loads the providers request, shows one row per
 * member under a see-all control, and sends clicks to the host with different navigation types.
 * Clicks are made in a fixed order, so the host's launched and navigations lists line up by index:
 * the bio at 0, then the full list at 1.
 */
package com.brivitra.patientengagement.careteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The treatment-team widget of a stay: featured members load from the server, a member opens
 * their bio as a popover and "see all" opens the full list.
 */
@RunWith(RobolectricTestRunner.class)
public class TreatmentTeamWidgetTest {

    @Test
    public void widgetShowsTheTeamAndOpensABioOrTheWholeList() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/ClinicalInfo/GetEncounterSpecificProviders", "{\"Providers\":["
                    + "{\"ObjectID\":\"P1\",\"Name\":\"Dr. Dana Lee\",\"Roles\":[\"Attending\"],\"IsAttending\":true,\"IsFeatured\":true}]}");

            TestSession.HostActivity host = TestSession.host();
            Fragment widget = host.show(new CareTeamComponentAPI().getTreatmentTeamFragment(session.encounterContext()));
            session.awaitRequests(1);
            assertEquals("/Interconnect-Test_2019/0/ClinicalInfo/GetEncounterSpecificProviders", session.requests.get(0).path);

            View seeAll = widget.requireView().findViewById(R.id.wp_careteam_widget_encounter_seeall_view);
            // The see-all view turning visible is used as the sign that the reply has been applied
            // to the widget.
            TestSession.await(() -> seeAll.getVisibility() == View.VISIBLE);
            ViewGroup providers = widget.requireView().findViewById(R.id.wp_careteam_widget_encounter_linearlayout);
            // Giving the member container bounds lets its child rows be created and found under
            // Robolectric.
            providers.layout(0, 0, 1000, 200);
            // The reply has one provider, so exactly one child row is expected.
            TestSession.await(() -> providers.getChildCount() == 1);
            View member = providers.getChildAt(0);
            assertEquals("Dr. Dana Lee", ((TextView) member.findViewById(R.id.wp_careteam_widget_encounter_provider_item_name)).getText().toString());

            // A member opened from the widget comes up as a popover, while the same bio opened
            // from the full list comes up as a drill-down.
            member.performClick();
            assertTrue(host.launched.get(0) instanceof ProviderBioFragment);
            assertEquals(NavigationType.INFORMATION_POPOVER, host.navigations.get(0));
            // See-all launches the list as a new workflow, recorded at index 1 after the bio
            // launch.
            seeAll.performClick();
            assertTrue(host.launched.get(1) instanceof ProviderListFragment);
            assertEquals(NavigationType.NEW_WORKFLOW, host.navigations.get(1));
        }
    }
}
