/*
 * Robolectric tests for the encounter problem list component, each run inside a TestSession that
 * scripts the server's answers. show registers the API the fragment needs, builds the parent
 * fragment for the session's encounter context and attaches it to a plain activity. Tests then
 * wait for requests, lay out the RecyclerView and check the rows it shows. Other tests cover the
 * server error toast, denial by security point, the tab switcher showing a host fragment, and
 * opening education through a host activity that records launches.
 */
package com.brivitra.patientengagement.problemlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.ui.WebViewHostFragment;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Problems treated this stay: the encounter problem list loads from the server and shows the
 * principal problem apart from the others.
 */
@RunWith(RobolectricTestRunner.class)
public class EncounterProblemListTest {

    private static Fragment show(TestSession session) {
        // register skips keys already present, so calling it in every test keeps the first
        // instance.
        TestSession.register(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class, new MyChartNowComponentAPI());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment fragment = new ProblemListComponentAPI().getProblemListParentFragment(session.encounterContext());
        // commitNow attaches the fragment synchronously, so requireView works once show returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static String rowText(RecyclerView list, int position, int textId) {
        // Returns null for positions that are not laid out, which is why the tests measure and lay
        // out the list first.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(textId)).getText().toString();
    }

    @Test
    public void problemsOfTheStayAreListed() throws Exception {
        try (TestSession session = new TestSession()) {
            assertEquals(ComponentAccessResult.ACCESS_ALLOWED,
                    new ProblemListComponentAPI().hasAccessForEncounterSpecificProblemList(session.encounterContext()));
            // The server sends Asthma before Pneumonia; the rows below show the principal flag,
            // not server order, putting Pneumonia first.
            session.respond("/ClinicalInfo/GetEncounterSpecificProblemList", "{\"Problems\":["
                    + "{\"ID\":\"2\",\"Name\":\"Asthma\"},{\"ID\":\"1\",\"Name\":\"Pneumonia\",\"IsPrincipal\":true}]}");

            Fragment parent = show(session);
            session.awaitRequests(1);

            TestSession.Request request = session.requests.get(0);
            // Pins the full path, including the segment the client adds after the base URL.
            assertEquals("/Interconnect-Test_2018/0/ClinicalInfo/GetEncounterSpecificProblemList", request.path);
            // Built from the token the session's User holds.
            assertEquals("MyChart token-1", request.authorization);
            // The encounter identifiers come from TestSession.Encounter.
            assertTrue(request.body, request.body.contains("\"NowEncounterCSN\":\"CSN1\""));
            assertTrue(request.body, request.body.contains("\"NowEncounterUCI\":\"UCI1\""));

            RecyclerView list = parent.requireView().findViewById(R.id.wp_problemlist_recyclerview);
            // Four rows: two section headers, each followed by one problem.
            TestSession.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 4);
            // A RecyclerView creates no row views until it is measured and laid out, and
            // findViewHolderForAdapterPosition needs those rows.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            // Headers are compared upper-cased, the form in which the row shows them.
            assertEquals(parent.getString(R.string.wp_problem_list_header_title_principal_problem).toUpperCase(),
                    rowText(list, 0, R.id.wp_problemlist_sectionheader_textview));
            assertEquals("Pneumonia", rowText(list, 1, R.id.wp_problemlist_encounterspecific_problemtext));
            assertEquals(parent.getString(R.string.wp_problem_list_header_title_other_problems).toUpperCase(),
                    rowText(list, 2, R.id.wp_problemlist_sectionheader_textview));
            assertEquals("Asthma", rowText(list, 3, R.id.wp_problemlist_encounterspecific_problemtext));
        }
    }

    @Test
    public void aServerErrorShowsTheGenericMessage() throws Exception {
        try (TestSession session = new TestSession()) {
            // A 500 status with an empty body.
            session.fail("/ClinicalInfo/GetEncounterSpecificProblemList", 500);

            Fragment parent = show(session);
            session.awaitRequests(1);

            // After the failure, the latest toast shows the generic server error string and the
            // loading view is gone.
            assertEquals(parent.getString(R.string.wp_generic_servererror), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, parent.requireView().findViewById(R.id.wp_problemlist_encounterspecific_loading).getVisibility());
        }
    }

    @Test
    public void deniedPatientsCannotOpenTheList() throws Exception {
        try (TestSession session = new TestSession()) {
            // Adding this one security point changes the access result, without any request being
            // sent.
            session.patientSecurity.add("DENYMyChartNowProblemList");
            assertEquals(ComponentAccessResult.MISSING_SECURITY,
                    new ProblemListComponentAPI().hasAccessForEncounterSpecificProblemList(session.encounterContext()));
        }
    }

    /** The host's health issues screen, which the switcher's all-records tab shows. */
    public static class HealthIssuesFragment extends Fragment {
    }

    @Test
    public void theAllRecordsTabShowsTheHostsHealthIssues() throws Exception {
        try (TestSession session = new TestSession()) {
            // An empty list still answers the request, so the fragment finishes loading.
            session.respond("/ClinicalInfo/GetEncounterSpecificProblemList", "{\"Problems\":[]}");
            // useHostApi swaps in the host's health summary API for this session only, and close
            // restores the original.
            TestSession.register(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class, new ProblemListComponentAPI());
            session.useHostApi(ComponentAPIKey.HealthSummaryBridging,
                    new IHealthSummaryBridgingComponentAPI() {
                        @Override
                        public Fragment getHealthIssuesFragment(Context context) {
                            return new HealthIssuesFragment();
                        }
                    });
            // The patient holds HealthIssues here, and the test expects the two-tab switcher in
            // this case.
            session.patientSecurity.add("HealthIssues");

            Fragment parent = show(session);
            session.awaitRequests(1);
            // The switcher is a child fragment whose root view holds one child view per tab, so
            // two children means the all-records tab is there.
            ViewGroup tabs = (ViewGroup) parent.getChildFragmentManager().findFragmentById(R.id.wp_problemlist_parent_fragment_switcher_layout).requireView();
            assertEquals(2, tabs.getChildCount());
            tabs.getChildAt(1).performClick();
            // Runs the tab's pending child transaction, so the content container is updated before
            // the assertion.
            parent.getChildFragmentManager().executePendingTransactions();
            assertTrue(parent.getChildFragmentManager().findFragmentById(R.id.wp_problemlist_parent_fragment_content_layout) instanceof HealthIssuesFragment);
        }
    }

    @Test
    public void aProblemsEducationOpensInTheApp() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/ClinicalInfo/GetEncounterSpecificProblemList",
                    "{\"Problems\":[{\"ID\":\"1\",\"Name\":\"Pneumonia\",\"IsPrincipal\":true,\"HasEducationSource\":true}]}");
            session.respond("/Extensibility/GetExtensibleLink",
                    "{\"Url\":\"https://education.example/pneumonia\",\"whitelistedDomains\":[\"education.example\"]}");
            TestSession.register(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class, new MyChartNowComponentAPI());
            // HostActivity records the fragments it is asked to launch, which the plain activity
            // in show cannot do.
            TestSession.HostActivity host = TestSession.host();
            Fragment parent = host.show(new ProblemListComponentAPI().getProblemListParentFragment(session.encounterContext()));
            // Waits only for the problem list request; the link request comes after the click.
            session.awaitRequests(1);

            RecyclerView list = parent.requireView().findViewById(R.id.wp_problemlist_recyclerview);
            // Two rows: the principal header and its one problem.
            TestSession.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 2);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            // Clicking a problem that has an education source sends a second request, for the
            // link.
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.wp_problemlist_cell).performClick();
            session.awaitRequests(2);
            TestSession.Request request = session.requests.get(1);
            assertEquals("/Interconnect-Test_2016/0/Extensibility/GetExtensibleLink", request.path);
            // The link request also carries the encounter's CSN.
            assertTrue(request.body, request.body.contains("\"NowEncounterCSN\":\"CSN1\""));
            // The fragment is launched only after the link answer has been handled, so the test
            // waits for it.
            TestSession.await(() -> !host.launched.isEmpty());
            assertTrue(host.launched.get(0) instanceof WebViewHostFragment);
            assertEquals(NavigationType.DRILLDOWN, host.navigations.get(0));
        }
    }
}
