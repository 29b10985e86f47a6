package com.brivitra.patientengagement.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IEducationWebViewComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.adapter.LinkItem;
import com.brivitra.patientengagement.todo.adapter.MedsBucketTaskHostFragment;
import com.brivitra.patientengagement.todo.adapter.ToDoDataFragment;
import com.brivitra.patientengagement.todo.adapter.TodoAdapter;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;
import com.brivitra.patientengagement.todo.models.MedicationBucket;
import com.brivitra.patientengagement.todo.models.MedicationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneOption;
import com.brivitra.patientengagement.todo.models.ToDoItem;
import com.sun.net.httpserver.HttpServer;

import epic.mychart.android.library.appointments.PortalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Opens the to-do tab as the host app does, through ToDoComponentAPI.getToDoFragment, against a
 * server on 127.0.0.1, and checks the task list it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoHostFragmentTest {

    /**
     * A host activity with the component frame the to-do fragments are placed in.
     */
    public static class HostActivity extends AppCompatActivity implements IComponentHost {
        /**
         * Launched fragments are only recorded, not shown; tests read the last one and place it in
         * the component frame themselves.
         */
        final List<Fragment> launched = new ArrayList<>();

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that AppCompat views inflated later find
            // the attributes they need.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The to-do screens are placed in, and tests replace, the view with this id.
            frame.setId(R.id.wp_component_frame);
            setContentView(frame);
        }

        @Override
        public void launchComponentFragment(Fragment componentFragment, NavigationType navigationType) {
            launched.add(componentFragment);
        }

        @Override
        public void setComponentTitle(String title) {
            setTitle(title);
        }

        @Override
        public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException e) {
            // Returning false leaves the failure reported as not handled by the host, in both
            // failure callbacks.
            return false;
        }

        @Override
        public boolean handleWebServiceTaskFailedAndClose(@Nullable WebServiceFailedException e) {
            return false;
        }
    }

    private HttpServer server;
    /**
     * Paths and bodies are appended on the server's thread and read on the test thread, so both
     * lists are accessed under the lock on paths.
     */
    private final List<String> paths = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    /**
     * Captured when the test instance is made, so tests that change the default zone can have it
     * restored in stopServer.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private TestSession session;
    /**
     * Flags read by startServer that add an education task, a medication, a group id on that
     * medication, tasks due yesterday and tomorrow, or a health advisory to the reply.
     */
    private boolean withEducation;
    private boolean withMeds;
    private boolean medsGrouped;
    private boolean withOtherDays;
    private boolean withAdvisory;
    /**
     * Raw JSON appended inside the reply's top-level object, so any value set here starts with a
     * comma.
     */
    private String timeZoneSettings = "";

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    /**
     * Each call replaces any running server and clears the recorded paths, but not the bodies; it
     * then builds a new TestSession on the new port with the given features.
     */
    private void startServer(SupportedFeature... features) throws Exception {
        if (server != null) {
            server.stop(0);
            paths.clear();
        }
        // Due times are today at noon in the device zone, so tasks fall on today whatever hour the
        // test runs; only the hour is changed, and minutes and seconds keep their current values.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // The reply always holds the walking task, and each flag adds its own items. The other-day
        // instances fall 86400000 ms, one day, before and after that noon.
        final String todos = "{\"Tasks\":[{\"TaskID\":\"T1\",\"DocType\":{\"Number\":0},\"Title\":\"Walk 20 minutes\","
                + "\"TaskInstances\":[{\"TaskInstant\":\"I1\",\"IsActionable\":true,\"TaskStatus\":{\"Number\":0},\"DueTime\":" + noon.getTimeInMillis() + "}]}"
                + (withEducation ? ",{\"TaskID\":\"T2\",\"DocType\":{\"Number\":6},\"Title\":\"Read about your inhaler\",\"EducationPoint\":{\"ID\":\"EDU7\",\"Title\":\"Inhalers\"},"
                + "\"TaskInstances\":[{\"TaskInstant\":\"I2\",\"IsActionable\":true,\"TaskStatus\":{\"Number\":0},\"DueTime\":" + noon.getTimeInMillis() + "}]}" : "")
                + (withMeds ? ",{\"TaskID\":\"M1\",\"DocType\":{\"Number\":1},\"Title\":\"Metformin 500 mg\",\"Medication\":{\"ProductName\":\"Metformin 500 mg\"},\"TaskInstances\":[{\"TaskInstant\":\"I3\","
                + (medsGrouped ? "\"GroupID\":\"G1\"," : "") + "\"IsActionable\":true,\"TaskStatus\":{\"Number\":0},\"DueTime\":" + noon.getTimeInMillis() + ",\"Bucket\":{\"Number\":1,\"Title\":\"Morning\",\"DefaultTime\":" + noon.getTimeInMillis() + "}}]}" : "")
                + (withOtherDays ? ",{\"TaskID\":\"T3\",\"DocType\":{\"Number\":0},\"Title\":\"Stretch\",\"TaskInstances\":[{\"TaskInstant\":\"I4\",\"IsActionable\":true,\"TaskStatus\":{\"Number\":0},\"DueTime\":" + (noon.getTimeInMillis() - 86400000L) + "},"
                + "{\"TaskInstant\":\"I5\",\"IsActionable\":true,\"TaskStatus\":{\"Number\":0},\"DueTime\":" + (noon.getTimeInMillis() + 86400000L) + "}]}" : "")
                + "]" + (withAdvisory ? ",\"HealthAdvisories\":[{\"TopicId\":\"HM1\",\"Name\":\"Flu shot\",\"DueDate\":" + noon.getTimeInMillis() + "}]" : "")
                + timeZoneSettings + "}";
        // Port 0 lets the system pick a free port, which is read back below to build the session's
        // base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (paths) {
                paths.add(path);
                bodies.add(body);
            }
            // The reply is chosen by how the path ends: the built to-do reply, an empty change
            // list, one progress total, or a generic success for anything else, such as posting
            // task instances or the notification time zone.
            byte[] out = (path.endsWith("/gettodos") ? todos : path.endsWith("/gettodochanges") ? "{\"Changes\":[]}"
                    : path.endsWith("/GetProgressData") ? "{\"Progress\":[{\"ContentType\":-1,\"Total\":4,\"Complete\":1}]}" : "{\"Success\":true}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            OutputStream stream = exchange.getResponseBody();
            stream.write(out);
            stream.close();
        });
        server.start();
        // The session is replaced on each call, so a context taken before a restart points at the
        // old server.
        session = new TestSession("http://127.0.0.1:" + server.getAddress().getPort() + "/api", features);
        // The host app registers its own API, which the to-do screens use to refresh alert badges.
        ComponentAPIProvider provider = ComponentAPIProvider.getComponentAPIProvider();
        // Registered only when nothing is registered yet, so an earlier registration stays; the
        // proxy answers false for methods that return boolean and null for all others.
        if (provider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class) == null) {
            provider.register(ComponentAPIKey.MyChartRef, (IMyChartRefComponentAPI) Proxy.newProxyInstance(
                    IMyChartRefComponentAPI.class.getClassLoader(), new Class<?>[]{IMyChartRefComponentAPI.class},
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
        ContextProvider.get().clearContext();
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Polls for up to 10 seconds, idling the main looper so posted callbacks run, until some
     * recorded path ends with the suffix. It then keeps idling for about 600 ms (200 plus 20 times
     * 20) so the reply can be parsed and shown. On a timeout it returns quietly and leaves the
     * assertions to fail.
     */
    private void waitFor(String pathEnd) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (paths) {
                for (String p : paths) {
                    if (p.endsWith(pathEnd)) {
                        Thread.sleep(200);
                        for (int i = 0; i < 20; i++) {
                            shadowOf(Looper.getMainLooper()).idle();
                            Thread.sleep(20);
                        }
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void toDoTabShowsTodaysTasks() throws Exception {
        // setup() takes the activity through create, start and resume, so fragments can be added
        // to it.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Fragment toDo = new ToDoComponentAPI().getToDoFragment(session.patientContext(), false);
        activity.getSupportFragmentManager().beginTransaction().add(toDo, "todo").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor("/gettodos");

        // The tab adds its host fragment under this tag, which is the only way the test reaches
        // it.
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        assertNotNull("the to-do host was not added", host);
        // The full path is checked, so both the session's base URL and the endpoint must match.
        assertTrue(paths.contains("/api_2017/3/gettodos"));
        // The changes tab loads its summary alongside.
        assertTrue(paths.contains("/api_2017/3/gettodochanges"));
        assertEquals(View.VISIBLE, host.requireView().findViewById(R.id.wp_bottom_navigation).getVisibility());

        RecyclerView list = host.requireView().findViewById(R.id.wp_todo_recycler_view);
        TodoAdapter adapter = (TodoAdapter) list.getAdapter();
        assertNotNull(adapter);
        // The row texts only feed the failure message below.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.append(adapter.getItem(i)).append(' ');
        }
        // Today's header and the task.
        assertEquals(rows.toString(), 2, adapter.getItemCount());
        // The task row is inflated and bound as the list binds it.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(1));
        adapter.onBindViewHolder(row, 1);
        assertEquals("Walk 20 minutes", ((TextView) row.itemView.findViewById(R.id.mainText)).getText().toString());
    }

    @Test
    public void progressTabLoadsTheTotalsOfEachRange() throws Exception {
        // Restarting with the progress feature is what makes the host add the progress tab and its
        // fetch.
        startServer(SupportedFeature.TO_DO_PROGRESS);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(new ToDoComponentAPI().getToDoFragment(session.patientContext(), false), "todo").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor("/GetProgressData");

        Fragment host = activity.getSupportFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        assertNotNull(host);
        Fragment progress = host.getChildFragmentManager().findFragmentByTag("ToDo.tasks.ToDoProgressFragment");
        assertNotNull("the progress tab was not added", progress);
        assertTrue(paths.contains("/api_2019/3/GetProgressData"));
    }

    @Test
    public void aMedicationTimeOpensItsScreenWithTheMarkAllButton() throws Exception {
        withMeds = true;
        startServer();
        Fragment meds = openMedicationTime();

        View markAll = meds.requireView().findViewById(R.id.wp_meds_bucket_markallastaken_button);
        assertEquals(View.VISIBLE, markAll.getVisibility());
        // With one medication due in the time, the button's description counts it, as in Mark 1 as
        // taken.
        assertEquals("Mark 1 as taken", markAll.getContentDescription().toString());
    }

    @Test
    public void aMedicationGroupDueNowShowsItsButtonsAndIsMarkedTaken() throws Exception {
        withMeds = true;
        medsGrouped = true;
        startServer();
        Fragment meds = openMedicationTime();

        RecyclerView list = meds.requireView().findViewById(R.id.wp_meds_bucket_recyclerview);
        TodoAdapter adapter = (TodoAdapter) list.getAdapter();
        // A grouped medication is listed as a MedicationGroup row; binding it checks that a group
        // due now shows its first action button.
        int row = rowOf(adapter, MedicationGroup.class);
        RecyclerView.ViewHolder group = adapter.onCreateViewHolder(list, adapter.getItemViewType(row));
        adapter.onBindViewHolder(group, row);
        assertEquals(View.VISIBLE, group.itemView.findViewById(R.id.firstActionButton).getVisibility());

        // Tapping the mark-all button must post the task instances, which the next two lines wait
        // for and check.
        meds.requireView().findViewById(R.id.wp_meds_bucket_markallastaken_button).performClick();
        waitFor("/puttaskinstances");
        assertTrue(paths.toString(), paths.contains("/api_2018/3/puttaskinstances"));
    }

    /** Opens the to-do tab, taps its medication time and shows the screen that opens. */
    private Fragment openMedicationTime() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(new ToDoComponentAPI().getToDoFragment(session.patientContext(), false), "todo").commitNow();
        waitFor("/gettodos");

        Fragment host = activity.getSupportFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        TodoAdapter adapter = (TodoAdapter) ((RecyclerView) host.requireView().findViewById(R.id.wp_todo_recycler_view)).getAdapter();
        // rowOf returns the item count when no bucket is listed, and the assertion catches that
        // case.
        int row = rowOf(adapter, MedicationBucket.class);
        assertTrue("no medication time is listed", row < adapter.getItemCount());
        // Clicking the bucket row launches the medication screen through the host, which only
        // records it, so the screen is put into the frame here.
        adapter.onCellClick(row);
        Fragment meds = activity.launched.get(activity.launched.size() - 1);
        assertTrue(meds instanceof MedsBucketTaskHostFragment);
        // replace with commitNow creates the screen's view at once, before it is returned.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.wp_component_frame, meds).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return meds;
    }

    @Test
    public void theOverdueAndFuturePagesShowTheirListsAgainOnComingBackToThem() throws Exception {
        withOtherDays = true;
        startServer();
        Fragment tasks = openTasks(session.patientContext());
        checkPageAfterReturning(tasks, LinkItem.LinkType.TODAY_TO_OVERDUE, R.id.wp_overdue_container, R.id.wp_todo_overdue_recycler_view);
        // Takes the overdue page off the back stack before the future page is opened from the same
        // list.
        tasks.requireActivity().getSupportFragmentManager().popBackStackImmediate();
        checkPageAfterReturning(tasks, LinkItem.LinkType.TODAY_TO_FUTURE, R.id.wp_future_container, R.id.wp_todo_future_recycler_view);
    }

    /**
     * Taps the task list's link of the type, shows a screen over the page it opens and goes back,
     * as a row's screen does, and checks that the page's new view shows its list of the one task.
     */
    private static void checkPageAfterReturning(Fragment tasks, LinkItem.LinkType type, int container, int list) {
        // Scans from the top until it finds the link of the type; the loop has no bound, so the
        // link must be listed.
        TodoAdapter adapter = (TodoAdapter) ((RecyclerView) tasks.requireView().findViewById(R.id.wp_todo_recycler_view)).getAdapter();
        int row = 0;
        while (!(adapter.getItem(row) instanceof LinkItem) || ((LinkItem) adapter.getItem(row)).getType() != type) {
            row++;
        }
        adapter.onCellClick(row);
        FragmentManager manager = tasks.requireActivity().getSupportFragmentManager();
        // Runs whatever the click committed, so the page is in the frame before it is covered.
        manager.executePendingTransactions();
        // A blank fragment covers the page and is put on the back stack, so popping it rebuilds
        // the page's view, as returning from a row's screen does.
        manager.beginTransaction().replace(R.id.wp_component_frame, new Fragment()).addToBackStack(null).commit();
        manager.executePendingTransactions();
        manager.popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment in the frame after the pop is the page whose rebuilt view is checked.
        View page = manager.findFragmentById(R.id.wp_component_frame).requireView();
        assertEquals(View.VISIBLE, page.findViewById(container).getVisibility());
        // The day's header and the task.
        RecyclerView rows = page.findViewById(list);
        // Child views count the rows that are actually laid out: the day header and the one task,
        // whose text is in row 1.
        assertEquals(2, rows.getChildCount());
        assertEquals("Stretch", ((TextView) rows.getChildAt(1).findViewById(R.id.mainText)).getText().toString());
    }

    /** The first row of the adapter that holds an item of the type, or its item count when none does. */
    private static int rowOf(TodoAdapter adapter, Class<?> type) {
        int row = 0;
        while (row < adapter.getItemCount() && !type.isInstance(adapter.getItem(row))) {
            row++;
        }
        return row;
    }

    @Test
    public void aHealthAdvisoryWithoutAStatusIsListed() throws Exception {
        withAdvisory = true;
        startServer();
        Fragment tasks = openTasks(session.patientContext());
        RecyclerView list = tasks.requireView().findViewById(R.id.wp_todo_recycler_view);
        TodoAdapter adapter = (TodoAdapter) list.getAdapter();
        int row = rowOf(adapter, ToDoItem.class);
        assertTrue("the advisory is not listed", row < adapter.getItemCount());
        RecyclerView.ViewHolder advisory = adapter.onCreateViewHolder(list, adapter.getItemViewType(row));
        adapter.onBindViewHolder(advisory, row);
        assertEquals("Flu shot", ((TextView) advisory.itemView.findViewById(R.id.mainText)).getText().toString());
    }

    @Test
    public void aReplyLoadedAgainFromTheCacheOffersTheReminderSettings() throws Exception {
        startServer(SupportedFeature.MYC3_PERSONALIZATION);
        Fragment tasks = openTasks(session.patientContext());
        // This reply has no IsFromCache field, and the reminder item is not offered on the first
        // load.
        assertFalse(offered(tasks, R.id.wp_menu_todo_filter_item_manage_reminders));

        // As saving a new time zone does: the kept reply is loaded again.
        ToDoDataFragment data = (ToDoDataFragment) tasks.requireParentFragment().getChildFragmentManager().findFragmentByTag("ToDo.tasks.ToDoDataFragment");
        // Reapplying the kept reply reloads it asynchronously, so the next line polls until
        // loading ends before the menu is checked again.
        data.reapplyLastResponse();
        PortalStandIn.waitFor(() -> !data.isTaskLoading());
        assertTrue(offered(tasks, R.id.wp_menu_todo_filter_item_manage_reminders));
    }

    @Test
    public void aCurrentReplyOffersCreateTaskToThePatientButNotToAProxy() throws Exception {
        // Here the reply carries IsFromCache true, and on the first load the reminder item is
        // offered.
        timeZoneSettings = ",\"IsFromCache\":true";
        startServer(SupportedFeature.MYC3_PERSONALIZATION, SupportedFeature.PATIENT_CREATED_TASK);
        // The test session's user acts for the patient.
        Fragment tasks = openTasks(session.patientContext());
        assertTrue(offered(tasks, R.id.wp_menu_todo_filter_item_manage_reminders));
        assertFalse(offered(tasks, R.id.wp_menu_todo_filter_item_create_task));

        // A user whose getPatient returns the session's patient; registering it with that patient
        // gives a context in which Create task is offered.
        TestSession.User self = new TestSession.User() {
            @Override public IPEPatient getPatient() { return session.patient; }
        };
        ContextProvider.get().updateUser(session.organization, Collections.singletonList(self));
        ContextProvider.get().updatePatients(session.organization, self, Collections.singletonList(session.patient));
        tasks = openTasks(ContextProvider.get().getContext(session.organization, self, session.patient));
        assertTrue(offered(tasks, R.id.wp_menu_todo_filter_item_manage_reminders));
        assertTrue(offered(tasks, R.id.wp_menu_todo_filter_item_create_task));
    }

    @Test
    public void aQuestionnaireResultReloadsTheTasksTwoSecondsLaterUnlessTheScreenIsGone() throws Exception {
        // The tab's host is the task list's parent, and the data fragment is its child under a
        // fixed tag.
        Fragment host = openTasks(session.patientContext()).requireParentFragment();
        ToDoDataFragment data = (ToDoDataFragment) host.getChildFragmentManager().findFragmentByTag("ToDo.tasks.ToDoDataFragment");
        // A result with code 1003 and RESULT_OK schedules a reload; idling the looper's clock for
        // two seconds lets it run.
        host.onActivityResult(1003, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The reload has begun: the list is cleared until the new reply is in.
        assertNull(data.getTaskList());
        PortalStandIn.waitFor(() -> data.getTaskList() != null);
        assertNotNull(data.getTaskList());

        // The second result is followed at once by removing the host, and the list loaded before
        // must remain, so the delayed reload did not run.
        host.onActivityResult(1003, Activity.RESULT_OK, null);
        host.getParentFragmentManager().beginTransaction().remove(host).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull("the closed screen still reloaded", data.getTaskList());
    }

    /** Opens the to-do tab for the context and gives its task list once the reply is in. */
    private Fragment openTasks(PatientContext context) throws Exception {
        // Clearing paths first makes waitFor wait for this tab's own fetch, not one from an
        // earlier open.
        synchronized (paths) {
            paths.clear();
        }
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(new ToDoComponentAPI().getToDoFragment(context, false), "todo").commitNow();
        waitFor("/gettodos");
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        return host.getChildFragmentManager().findFragmentByTag("ToDo.tasks.ToDoTaskFragment");
    }

    /** Opens the to-do filter menu and tells whether it offers the item. */
    private static boolean offered(Fragment tasks, int item) {
        // Selecting the filter item shows a popup; Robolectric keeps the latest popup window,
        // whose content view holds the menu items.
        tasks.onOptionsItemSelected(new RoboMenuItem(R.id.wp_menu_todo_filter));
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow menu = shadowOf(tasks.requireActivity().getApplication()).getLatestPopupWindow();
        boolean offered = menu.getContentView().findViewById(item).getVisibility() == View.VISIBLE;
        // Dismissed so that the next call reads a fresh popup.
        menu.dismiss();
        return offered;
    }

    /** The host's education viewer, which education tasks open. */
    public static class EducationViewer implements IEducationWebViewComponentAPI {
        @Override
        public Intent getEducationActivityIntent(@Nullable PatientContext patientContext, Context context, String toolId, String preferredLanguage, String title, String uniqueId) {
            // The intent is tagged with the tool id, so the test can check which education was
            // opened.
            return new Intent("education").putExtra("tool", toolId);
        }

        @Override
        public ComponentAccessResult hasAccessForEducationActivity(@Nullable PatientContext patientContext) {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Test
    public void aTaskFromANotificationOpensItsLinkedEducation() throws Exception {
        withEducation = true;
        startServer();
        // The host's own education viewer is set aside for this test.
        Map<ComponentAPIKey, IComponentAPI> components = com.brivitra.patientengagement.mychartnow.TestSession.components();
        // put returns the viewer registered before, or null; the finally block restores that, so
        // later tests see the registry unchanged.
        IComponentAPI hostViewer = components.put(ComponentAPIKey.EducationWebView, new EducationViewer());
        try {
            openDeepLinkedEducation();
        } finally {
            if (hostViewer == null) {
                components.remove(ComponentAPIKey.EducationWebView);
            } else {
                components.put(ComponentAPIKey.EducationWebView, hostViewer);
            }
        }
    }

    private void openDeepLinkedEducation() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(new ToDoComponentAPI().getToDoFragment(session.patientContext(), "T2", "I2"), "todo").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor("/gettodos");

        // The education task's EducationPoint ID, EDU7, must reach the viewer as its tool extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the linked education was not opened", started);
        assertEquals("education", started.getAction());
        assertEquals("EDU7", started.getStringExtra("tool"));
    }

    @Test
    public void aDeviceInAnotherZoneThanTheRemindersIsTold() throws Exception {
        // The device zone is set unlike the reply's notification zone; stopServer restores the
        // original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        // This reply has no IsFromCache field, and the difference is told in a toast; the next
        // test's reply sets IsFromCache true and gets a dialog instead.
        timeZoneSettings = ",\"TimeZoneSettings\":{\"NotificationTimeZone\":\"Asia/Tokyo\","
                + "\"AvailableTimeZones\":[\"Asia/Tokyo\",\"America/Chicago\"],\"AlertWhenTimeZoneDiffers\":true}";
        startServer(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
        Fragment tasks = openTasks(session.patientContext());

        // The test session's user acts for the patient, so the message names her.
        assertEquals(tasks.getString(R.string.wp_todo_alert_timezone_diff_toast_subject,
                new TimeZoneOption("America/Chicago").getDaylightName(), "Pat", new TimeZoneOption("Asia/Tokyo").getDaylightName()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCurrentReplyInAnotherZoneOffersToSaveTheDevicesZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        timeZoneSettings = ",\"IsFromCache\":true,\"TimeZoneSettings\":{\"NotificationTimeZone\":\"Asia/Tokyo\","
                + "\"AvailableTimeZones\":[\"Asia/Tokyo\",\"America/Chicago\"],\"AlertWhenTimeZoneDiffers\":true}";
        startServer(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
        Fragment tasks = openTasks(session.patientContext());

        // The dialog's positive button offers the device's zone by its daylight name, and clicking
        // it must post that zone's id.
        TextView update = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(tasks.getString(R.string.wp_todo_alert_timezone_diff_update, new TimeZoneOption("America/Chicago").getDaylightName()),
                update.getText().toString());
        update.performClick();
        waitFor("/putnotificationtimezonesetting");
        synchronized (paths) {
            // The posted body must be exactly the JSON that holds the device zone's title.
            assertTrue(bodies.toString(), bodies.contains("{\"TimeZoneTitle\":\"America/Chicago\"}"));
        }
    }
}
