/*
 * Runs the inpatient education titles screen against TestSession's canned server. The
 * GetEducationTitles response holds two titles, one of them complete. The fragment, shown in a
 * test host activity, requests that response with the encounter identifier in the body. The list
 * is then laid out by hand so view holders exist, and each title is checked under its group.
 * Finally a click on the incomplete title must launch a BookFragment as drill-down navigation. The
 * session is closed by try-with-resources.
 */
package com.brivitra.patientengagement.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.education.book.BookFragment;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My education titles during a stay: titles load grouped into in-progress and complete, and
 * tapping one opens it as a book.
 */
@RunWith(RobolectricTestRunner.class)
public class EducationTitlesTest {

    @Test
    public void titlesAreGroupedAndOpenAsABook() throws Exception {
        try (TestSession session = new TestSession()) {
            // now is taken once, so the two assignment times are exactly one and two hours before
            // the same moment.
            long now = System.currentTimeMillis();
            session.respond("/Education/GetEducationTitles", "{\"PatientEducationList\":{\"ChildEducationElements\":["
                    + "{\"ElementId\":\"T1\",\"DisplayName\":\"Heart failure\",\"TitleAssignedAt\":" + (now - 3600_000L) + "},"
                    + "{\"ElementId\":\"T2\",\"DisplayName\":\"Using an inhaler\",\"IsTitleComplete\":true,\"TitleAssignedAt\":" + (now - 7200_000L) + "}]}}");
            EducationComponentAPI api = new EducationComponentAPI();
            // Access is checked with the same encounter context that the fragment is created with.
            assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api.hasAccessForInpatientEducation(session.encounterContext()));

            TestSession.HostActivity host = TestSession.host();
            Fragment fragment = host.show(api.getInpatientEducationTitlesFragment(session.encounterContext()));
            // Waits for the fragment's single request before its path and body are checked.
            session.awaitRequests(1);
            assertEquals("/Interconnect-Test_2018/0/Education/GetEducationTitles", session.requests.get(0).path);
            assertTrue(session.requests.get(0).body.contains("\"NowEncounterUCI\":\"UCI1\""));

            RecyclerView list = fragment.requireView().findViewById(R.id.wp_education_titles_recyclerview);
            // Four items, with titles at positions 1 and 3: each group's header comes before its
            // title, in-progress first and complete second.
            TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
            // Measuring and laying out give the list bounds of 1000 by 3000 so it binds view
            // holders for the positions looked up below.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            RecyclerView.ViewHolder incomplete = list.findViewHolderForAdapterPosition(1);
            assertEquals("Heart failure", ((TextView) incomplete.itemView.findViewById(R.id.title_label)).getText().toString());
            assertEquals("Using an inhaler", ((TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.title_label)).getText().toString());

            // The host records each launched fragment and its navigation type, which the
            // assertions read.
            incomplete.itemView.performClick();
            assertEquals(1, host.launched.size());
            assertTrue(host.launched.get(0) instanceof BookFragment);
            assertEquals(NavigationType.DRILLDOWN, host.navigations.get(0));
        }
    }
}
