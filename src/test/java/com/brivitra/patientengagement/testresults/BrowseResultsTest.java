/*
 * Exercises the test-results list through TestResultsComponentAPI against a TestSession whose
 * canned /TestResults/List replies are built with the result() helper and the ORG organization.
 * The list fragment is shown in TestSession's host activity; because the RecyclerView has no real
 * window, the tests call measure and layout themselves so rows are created and further pages are
 * asked for. The tests cover paging by the returned lab maps, requests scoped to a stay, an empty
 * lab map ending the list, opening a detail screen the host provides and the source popup for an
 * external organization. Where a test needs them, LABS and LABDETAILS are added to the session's
 * patient security before the fragment is shown.
 */
package com.brivitra.patientengagement.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Browse my results: results load a page at a time, each page asking for the next with the lab maps
 * the previous one returned.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseResultsTest {

    /**
     * The home organization that results and lab maps point to unless a test builds its own;
     * IsExternal false sets it apart from the external organization in the last test.
     */
    private static final String ORG = "{\"OrganizationID\":\"ORG\",\"OrganizationName\":\"Home clinic\",\"IsExternal\":false}";

    /**
     * Builds one TestList entry as JSON; id and name are inserted without escaping, so they must
     * not contain quotes. date is epoch milliseconds, and every entry is marked read and belongs
     * to ORG.
     */
    private static String result(String id, String name, long date) {
        return "{\"ObjectID\":\"" + id + "\",\"Name\":\"" + name + "\",\"ResultDate\":" + date + ",\"Organization\":" + ORG + ",\"Read\":true}";
    }

    @Test
    public void resultsArePagedWithTheReturnedLabMaps() throws Exception {
        try (TestSession session = new TestSession()) {
            // The access check below is expected to pass with LABS in the patient's security.
            session.patientSecurity.add("LABS");
            long now = System.currentTimeMillis();
            // Replies are given in turn: the first has two results (now and one day earlier,
            // 86,400,000 ms) and an incomplete lab map pointing at page-2; the second has one
            // result three days back and a complete map with an empty link, so no third request
            // should follow.
            session.respondInTurn("/TestResults/List",
                    "{\"TestList\":[" + result("1", "Lipid panel", now) + "," + result("2", "CBC", now - 86400_000L) + "],"
                            + "\"nextLabMap\":[{\"Organization\":" + ORG + ",\"NextLink\":\"page-2\",\"IsComplete\":false}]}",
                    "{\"TestList\":[" + result("3", "Urinalysis", now - 3 * 86400_000L) + "],"
                            + "\"nextLabMap\":[{\"Organization\":" + ORG + ",\"NextLink\":\"\",\"IsComplete\":true}]}");
            TestResultsComponentAPI api = new TestResultsComponentAPI();
            assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api.hasAccessForOutpatientTestResults(session.patientContext()));

            // Showing the fragment starts the first list request on its own, with no further call.
            Fragment fragment = TestSession.host().show(api.getTestResultsFragment(session.patientContext()));
            session.awaitRequests(1);
            assertEquals("/Interconnect-Test_2017/0/TestResults/List", session.requests.get(0).path);

            RecyclerView list = fragment.requireView().findViewById(R.id.wp_testreults_recyclerview);
            // Each poll lays the list out in a tall 1000 by 5000 box; the list asks for the next
            // page as its last rows are laid out, so without this loop the second request would
            // not be made.
            TestSession.await(() -> {
                list.measure(0, 0);
                list.layout(0, 0, 1000, 5000);
                return session.requests.size() >= 2;
            });
            session.awaitRequests(2);
            String second = session.requests.get(1).body;
            // The second request sends back the lab map from the first reply, both its NextLink
            // and its organization.
            assertTrue(second, second.contains("\"NextLink\":\"page-2\""));
            assertTrue(second, second.contains("\"OrganizationID\":\"ORG\""));

            // Keeps laying out until all three rows from both pages are in the adapter.
            TestSession.await(() -> {
                list.measure(0, 0);
                list.layout(0, 0, 1000, 5000);
                return list.getAdapter().getItemCount() == 3;
            });
            // Position 2 is the third row, the one result the second page brought.
            assertEquals("Urinalysis", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
                    .findViewById(R.id.wp_testresultslistitem_title)).getText().toString());
            // The complete map in the second reply stops paging: the repeated layouts above made
            // no third request.
            assertEquals(2, session.requests.size());
        }
    }

    @Test
    public void resultsFromThisStayAreAskedForTheEncounter() throws Exception {
        // The MyChartNow component API is registered before the session opens, so it is in place
        // when the encounter context is used.
        TestSession.register(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class, new MyChartNowComponentAPI());
        try (TestSession session = new TestSession()) {
            long now = System.currentTimeMillis();
            session.respond("/TestResults/List", "{\"TestList\":[" + result("9", "Blood culture", now) + "],"
                    + "\"nextLabMap\":[{\"Organization\":" + ORG + ",\"NextLink\":\"\",\"IsComplete\":true}]}");

            // encounterContext() scopes the list to the current stay, so the request body must
            // carry that encounter's CSN1 and UCI1 values.
            Fragment fragment = TestSession.host().show(new TestResultsComponentAPI().getTestResultsFragment(session.encounterContext()));
            session.awaitRequests(1);
            String body = session.requests.get(0).body;
            assertTrue(body, body.contains("\"NowEncounterCSN\":\"CSN1\"") && body.contains("\"NowEncounterUCI\":\"UCI1\""));

            RecyclerView list = fragment.requireView().findViewById(R.id.wp_testreults_recyclerview);
            // The adapter is checked for null as well, since it may only be set once the reply has
            // arrived.
            TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
            // Layout is needed before findViewHolderForAdapterPosition returns a holder.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            assertEquals("Blood culture", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                    .findViewById(R.id.wp_testresultslistitem_title)).getText().toString());
        }
    }

    @Test
    public void noLabMapsLeftEndsTheEncounterList() throws Exception {
        TestSession.register(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class, new MyChartNowComponentAPI());
        try (TestSession session = new TestSession()) {
            // An empty nextLabMap leaves no organization with more to give, so the list must not
            // page.
            session.respond("/TestResults/List", "{\"TestList\":[" + result("9", "Blood culture", System.currentTimeMillis()) + "],\"nextLabMap\":[]}");
            Fragment fragment = TestSession.host().show(new TestResultsComponentAPI().getTestResultsFragment(session.encounterContext()));
            session.awaitRequests(2); // the switcher's load, then the fragment's own
            RecyclerView list = fragment.requireView().findViewById(R.id.wp_testreults_recyclerview);
            // Twenty rounds of layout with short sleeps give any paging request time to go out;
            // the count below must still be the two initial loads.
            for (int i = 0; i < 20; i++) {
                TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                list.measure(0, 0);
                list.layout(0, 0, 1000, 3000);
                Thread.sleep(20);
            }
            assertEquals(2, session.requests.size());
            assertEquals(1, list.getAdapter().getItemCount());
        }
    }

    /** The host's result detail screen. */
    public static class ResultDetails implements ITestResultDetailComponentAPI {
        @Override
        public Intent getTestResultDetailIntent(@Nullable PatientContext patientContext, Context context, String testResultId,
                                                String testResultName, IOrganizationInfo organizationInfo, String testResultExternalId) {
            // Only the action and the id and name extras are set; the tap test reads exactly these
            // back from the started intent.
            return new Intent("result").putExtra("id", testResultId).putExtra("name", testResultName);
        }

        @Override
        public ComponentAccessResult hasAccessToTestResultDetails(@Nullable PatientContext patientContext, @Nullable IOrganizationInfo organizationInfo) {
            // Always allows access, so a tapped row is never refused on detail access.
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Test
    public void aTappedResultOpensTheHostsDetailScreen() throws Exception {
        try (TestSession session = new TestSession()) {
            // Puts this stub in place of the host's detail screen for the session.
            session.useHostApi(ComponentAPIKey.TestResultDetail, new ResultDetails());
            session.patientSecurity.add("LABS");
            // Both entries are added: LABS for the list and LABDETAILS for the detail screen the
            // tap opens.
            session.patientSecurity.add("LABDETAILS");
            session.respond("/TestResults/List", "{\"TestList\":[" + result("5", "Lipid panel", System.currentTimeMillis()) + "],"
                    + "\"nextLabMap\":[{\"Organization\":" + ORG + ",\"NextLink\":\"\",\"IsComplete\":true}]}");
            TestSession.HostActivity host = TestSession.host();
            Fragment fragment = host.show(new TestResultsComponentAPI().getTestResultsFragment(session.patientContext()));
            session.awaitRequests(1);

            RecyclerView list = fragment.requireView().findViewById(R.id.wp_testreults_recyclerview);
            TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            // The tap ends in startActivity on the host, which Robolectric records rather than
            // launches.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals("result", started.getAction());
            assertEquals("5", started.getStringExtra("id"));
            assertEquals("Lipid panel", started.getStringExtra("name"));
        }
    }

    @Test
    public void aResultFromAnotherOrganizationNamesItsSource() throws Exception {
        try (TestSession session = new TestSession()) {
            session.patientSecurity.add("LABS");
            // A second organization flagged external; both the result and its lab map point to it.
            String external = "{\"OrganizationID\":\"EXT\",\"OrganizationName\":\"Lakeside Hospital\",\"IsExternal\":true}";
            session.respond("/TestResults/List", "{\"TestList\":[{\"ObjectID\":\"8\",\"Name\":\"Chest X-ray\",\"ResultDate\":"
                    + System.currentTimeMillis() + ",\"Organization\":" + external + ",\"Read\":true}],"
                    + "\"nextLabMap\":[{\"Organization\":" + external + ",\"NextLink\":\"\",\"IsComplete\":true}]}");
            TestSession.HostActivity host = TestSession.host();
            Fragment fragment = host.show(new TestResultsComponentAPI().getTestResultsFragment(session.patientContext()));
            session.awaitRequests(1);

            RecyclerView list = fragment.requireView().findViewById(R.id.wp_testreults_recyclerview);
            TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            // The row's external data icon is tapped, not the row itself, which opens the source
            // popup.
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wp_external_data_icon).performClick();
            // The popup is added by a fragment transaction, which must run before it can be found
            // by tag.
            host.getSupportFragmentManager().executePendingTransactions();
            DialogFragment source = (DialogFragment) host.getSupportFragmentManager()
                    .findFragmentByTag(".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT");
            assertTrue(source instanceof H2GDataSourceFragment);
            // The popup's title is the result's name, and its first list entry names the source
            // organization.
            assertEquals("Chest X-ray", ((TextView) source.getDialog().findViewById(R.id.wp_community_datasource_title)).getText().toString());
            TextView name = ((android.view.ViewGroup) source.getDialog().findViewById(R.id.wp_community_datasource_listroot))
                    .getChildAt(0).findViewById(R.id.wp_community_datasource_name);
            assertTrue(name.getText().toString(), name.getText().toString().contains("Lakeside Hospital"));
        }
    }
}
