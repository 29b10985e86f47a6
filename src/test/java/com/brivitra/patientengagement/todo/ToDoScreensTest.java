package com.brivitra.patientengagement.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.todo.reminders.ManageReminderHostFragment;
import com.brivitra.patientengagement.todo.reminders.ManageScheduleHostFragment;
import com.brivitra.patientengagement.todo.reminders.TimeZoneSelectionFragment;
import com.brivitra.patientengagement.todo.tasks.PatientTasksFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoTaskDetailFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens the reminder and own-task screens in a host activity against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoScreensTest {

    private HttpServer server;
    /**
     * Written on the server's thread while waitFor iterates it on the test thread; a copy-on-write
     * list keeps that iteration from failing part way.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the last path segment, so a later request to the same endpoint replaces the earlier
     * body; the settings test reads the second put this way.
     */
    private final Map<String, String> bodies = new HashMap<>();
    /**
     * Keyed by the last path segment, like bodies; it must be filled before the screen sends the
     * request, because the handler looks it up when the request arrives.
     */
    private final Map<String, String> replies = new HashMap<>();
    private TestSession session;
    private ToDoHostFragmentTest.HostActivity activity;

    private void start(SupportedFeature... features) throws Exception {
        // Port 0 lets the system pick a free port, which the session reads back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The text after the last slash, so a request to /api/a/gettimezonelist is stored and
            // answered as gettimezonelist.
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads the whole request body until the stream reports its end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The handler runs on the server's thread, so writes to the plain map are guarded.
            synchronized (bodies) {
                bodies.put(endpoint, bytes.toString("UTF-8"));
            }
            String reply = replies.containsKey(endpoint) ? replies.get(endpoint) : "{\"Success\":true}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            OutputStream stream = exchange.getResponseBody();
            stream.write(out);
            stream.close();
            // Recorded only after the reply has been written and closed, so once waitFor sees the
            // path the body is already stored.
            paths.add(path);
        });
        server.start();
        // The session's base URL takes the port the server was actually given.
        session = new TestSession("http://127.0.0.1:" + server.getAddress().getPort() + "/api", features);
        ComponentAPIProvider provider = ComponentAPIProvider.getComponentAPIProvider();
        if (provider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class) == null) {
            provider.register(ComponentAPIKey.MyChartRef, (IMyChartRefComponentAPI) Proxy.newProxyInstance(
                    IMyChartRefComponentAPI.class.getClassLoader(), new Class<?>[]{IMyChartRefComponentAPI.class},
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        }
        // setup() takes the activity through create, start and resume, so fragments can be added
        // to its frame at once.
        activity = Robolectric.buildActivity(ToDoHostFragmentTest.HostActivity.class).setup().get();
    }

    /**
     * The patient's own session: the user is the patient, as when patients manage their own
     * reminders rather than a proxy's.
     */
    private PatientContext selfContext() {
        // A user whose patient is the session's own patient, so the user and the patient are the
        // same person.
        TestSession.User self = new TestSession.User() {
            @Override
            public IPEPatient getPatient() {
                return session.patient;
            }
        };
        // The session's context is dropped first, then organization, user and patient are
        // registered in that order before the context is read back for exactly that trio.
        ContextProvider.get().clearContext();
        ContextProvider.get().updateOrganization(session.organization);
        ContextProvider.get().updateUser(session.organization, Collections.<IPEUser>singletonList(self));
        ContextProvider.get().updatePatients(session.organization, self, Collections.<IPEPatient>singletonList(session.patient));
        return ContextProvider.get().getContext(session.organization, self, session.patient);
    }

    @After
    public void stop() {
        // Null when a test failed before start ran.
        if (server != null) {
            server.stop(0);
        }
        ContextProvider.get().clearContext();
    }

    private void show(Fragment fragment) {
        // commitNow adds the fragment synchronously, and idling the looper runs whatever it posted
        // while starting up, such as its first request.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.wp_component_frame, fragment, "screen").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(String endpoint) throws InterruptedException {
        // Gives up after ten seconds. Each pass runs the main looper's pending work so the
        // screen's callbacks can go on, then scans the recorded paths.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String p : paths) {
                // The leading slash means the whole last segment must match, not just its ending.
                if (p.endsWith("/" + endpoint)) {
                    // Once the request is seen, the looper is idled 30 times with 20 ms sleeps,
                    // about 0.6 s, so the reply can come back and its posted result can update the
                    // screen before the test reads it.
                    for (int i = 0; i < 30; i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(20);
                    }
                    return;
                }
            }
            Thread.sleep(10);
        }
        // The message lists every recorded path to show what the screen did request.
        throw new AssertionError(endpoint + " was not requested; requests: " + paths);
    }

    @Test
    public void reminderTimesListTheGroupsAndTheTimeZone() throws Exception {
        start(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
        replies.put("getpersonalizedgroups", "{\"NotificationGroups\":[{\"Number\":1,\"Title\":\"Morning\",\"DefaultTime\":28800000},"
                + "{\"Number\":5,\"Title\":\"Bedtime\",\"DefaultTime\":79200000}],"
                + "\"TimeZoneSettings\":{\"NotificationTimeZone\":\"America/Chicago\",\"AlertWhenTimeZoneDiffers\":true}}");

        show(ManageScheduleHostFragment.newInstance(session.patientContext()));
        waitFor("getpersonalizedgroups");

        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("screen");
        RecyclerView list = screen.requireView().findViewById(R.id.wp_notificationgroups_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Header, two reminder groups and the time zone row.
        assertEquals(4, adapter.getItemCount());
        // Rows are created and bound by hand through the adapter instead of relying on laid-out
        // children. Position 1 is the first group, Morning, and position 3 is the zone row, whose
        // toggle follows AlertWhenTimeZoneDiffers.
        RecyclerView.ViewHolder group = adapter.onCreateViewHolder(list, adapter.getItemViewType(1));
        adapter.onBindViewHolder(group, 1);
        assertEquals("Morning", ((TextView) group.itemView.findViewById(R.id.wp_reminder_schedule_bucket_name)).getText().toString());
        RecyclerView.ViewHolder zone = adapter.onCreateViewHolder(list, adapter.getItemViewType(3));
        adapter.onBindViewHolder(zone, 3);
        assertTrue(((CompoundButton) zone.itemView.findViewById(R.id.wp_time_zone_settings_alert_toggle)).isChecked());

        // Tapping the zone opens the zone list; picking a zone saves it as the reminder zone.
        zone.itemView.findViewById(R.id.wp_time_zone_settings_zone_row).performClick();
        // The host keeps each fragment the screens ask it to open in launched, and the newest is
        // last.
        Fragment picker = activity.launched.get(activity.launched.size() - 1);
        assertTrue(picker instanceof TimeZoneSelectionFragment);
        // Put before the picker is shown, because showing it sends this request.
        replies.put("gettimezonelist", "{\"TimeZones\":[\"America/Chicago\",\"America/Denver\"]}");
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.wp_component_frame, picker, "picker").addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("gettimezonelist");
        ListView zones = picker.requireView().findViewById(R.id.wp_time_zone_selection_list);
        assertEquals(2, zones.getAdapter().getCount());
        // Position 1 is America/Denver in the reply's order, and picking it must send that title.
        zones.performItemClick(null, 1, 1);
        waitFor("putnotificationtimezonesetting");
        JsonObject sent = new JsonParser().parse(bodies.get("putnotificationtimezonesetting")).getAsJsonObject();
        assertEquals("America/Denver", sent.get("TimeZoneTitle").getAsString());
    }

    @Test
    public void theTimeZoneRowStaysEnabledAfterTheZoneListIsClosed() throws Exception {
        start(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
        replies.put("getpersonalizedgroups", "{\"NotificationGroups\":[{\"Number\":1,\"Title\":\"Morning\",\"DefaultTime\":28800000}],"
                + "\"TimeZoneSettings\":{\"NotificationTimeZone\":\"America/Chicago\",\"AlertWhenTimeZoneDiffers\":true}}");
        show(ManageScheduleHostFragment.newInstance(session.patientContext()));
        waitFor("getpersonalizedgroups");

        // The zone row opens the zone list, which covers Reminder times; back makes the schedule's view anew.
        View zone = zoneRow();
        // zoneRow binds a new holder each call, so each check reads the row as bound now.
        assertTrue(zone.findViewById(R.id.wp_time_zone_settings_zone_row).isEnabled());
        zone.findViewById(R.id.wp_time_zone_settings_zone_row).performClick();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.wp_component_frame,
                activity.launched.get(activity.launched.size() - 1)).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // Popping back restores the schedule screen with a new view, so the row is bound again
        // from that view's adapter below.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();

        zone = zoneRow();
        assertTrue(zone.findViewById(R.id.wp_time_zone_settings_alert_toggle).isEnabled());
        assertTrue(zone.findViewById(R.id.wp_time_zone_settings_zone_row).isEnabled());
    }

    /**
     * The time zone row of the shown schedule, which has one reminder group.
     */
    private View zoneRow() {
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag("screen").requireView().findViewById(R.id.wp_notificationgroups_list);
        // A header and one group put the zone row at position 2.
        RecyclerView.ViewHolder zone = list.getAdapter().onCreateViewHolder(list, list.getAdapter().getItemViewType(2));
        list.getAdapter().onBindViewHolder(zone, 2);
        return zone.itemView;
    }

    @Test
    public void notificationSettingsShowWhatTheServerHolds() throws Exception {
        start(SupportedFeature.MYC3_NOTIFICATION_SETTINGS);
        replies.put("getnotificationsettings", "{\"ReceiveTaskReminders\":true,\"UseDailyDigest\":false,\"Settings\":{\"IsDailyDigestSupported\":true,"
                + "\"CanChangeDailyDigest\":true,\"IsGeneralTaskReminderSupported\":true,\"CanChangeGeneralTaskReminder\":true,\"ReceiveGeneralTaskReminders\":true}}");

        // Uses the patient's own context rather than the session's default one.
        show(ManageReminderHostFragment.newInstance(selfContext()));
        waitFor("getnotificationsettings");

        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("screen");
        // The on/off toggle follows ReceiveTaskReminders from the reply.
        assertTrue(((CompoundButton) screen.requireView().findViewById(R.id.wp_notification_settings_onoff_toggle)).isChecked());
        // No daily digest: the when-due checkmark shows, and the digest's time row does not.
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.wp_notification_settings_when_due_checkmark).getVisibility());
        assertEquals(View.GONE, screen.requireView().findViewById(R.id.wp_notification_settings_time_row).getVisibility());

        // Once a day sends the digest with reminders still on.
        screen.requireView().findViewById(R.id.wp_notification_settings_daily_digest_row).performClick();
        // Until the reply, the row keeps its spinner and reminders stay on.
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.wp_notification_settings_daily_digest_loading_icon).getVisibility());
        assertTrue(((CompoundButton) screen.requireView().findViewById(R.id.wp_notification_settings_onoff_toggle)).isChecked());
        waitFor("putnotificationsettings");
        JsonObject sent = new JsonParser().parse(bodies.get("putnotificationsettings")).getAsJsonObject();
        assertTrue(sent.get("UseDailyDigest").getAsBoolean());
        assertTrue(sent.get("ReceiveTaskReminders").getAsBoolean());
        // Clearing the paths stops the next waitFor from matching the first put; its body is
        // replaced when the second put arrives.
        paths.clear();

        // Turning reminders off sends every task type off.
        screen.requireView().findViewById(R.id.wp_notification_settings_onoff_row).performClick();
        waitFor("putnotificationsettings");
        sent = new JsonParser().parse(bodies.get("putnotificationsettings")).getAsJsonObject();
        assertFalse(sent.get("ReceiveTaskReminders").getAsBoolean());
        // Reminders off must also clear the general task reminder flag in the nested settings
        // object that is sent.
        assertFalse(sent.get("Setting").getAsJsonObject().get("ReceiveGeneralTaskReminders").getAsBoolean());
    }

    /**
     * My tasks with one task of the patient's, Stretch (P1) at 8:00 every week.
     */
    private Fragment showOwnTasks() throws Exception {
        start(SupportedFeature.PATIENT_CREATED_TASK);
        // The test reads 28800 seconds as 8:00 and 7 interval days as "Every week".
        replies.put("getPatientCreatedTasks", "{\"Tasks\":[{\"TaskID\":\"P1\",\"Title\":\"Stretch\",\"Schedule\":{\"DueTimeInSeconds\":28800,\"IntervalDays\":7}}]}");
        show(PatientTasksFragment.newInstance(session.patientContext()));
        waitFor("getPatientCreatedTasks");
        return activity.getSupportFragmentManager().findFragmentByTag("screen");
    }

    /**
     * Shows the task editor that My tasks asked the host to open.
     */
    private Fragment showEditor() {
        // Create and a row click both ask the host to open the editor, which is the newest
        // launched fragment.
        Fragment editor = activity.launched.get(activity.launched.size() - 1);
        assertTrue(editor instanceof ToDoTaskDetailFragment);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.wp_component_frame, editor, "editor").addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /**
     * Saves the editor's task and returns the task that it sent.
     */
    private JsonObject save(Fragment editor) throws InterruptedException {
        editor.requireView().findViewById(R.id.wp_pct_detail_save_button).performClick();
        waitFor("submitPatientCreatedTask");
        // The sent body wraps the task in a Task object, and only that inner object is returned.
        return new JsonParser().parse(bodies.get("submitPatientCreatedTask")).getAsJsonObject().get("Task").getAsJsonObject();
    }

    @Test
    public void ownTasksAreListedAndANewOneIsSubmitted() throws Exception {
        Fragment screen = showOwnTasks();
        RecyclerView list = screen.requireView().findViewById(R.id.wp_pct_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // Create opens the task editor through the host.
        screen.requireView().findViewById(R.id.wp_pct_create_button).performClick();
        Fragment editor = showEditor();

        ((EditText) editor.requireView().findViewById(R.id.wp_pct_detail_title)).setText("Drink water");
        JsonObject task = save(editor);
        assertEquals("Drink water", task.get("Title").getAsString());
        // A new task with nothing else changed is sent with an interval of 1 day.
        assertEquals(1, task.get("Schedule").getAsJsonObject().get("IntervalDays").getAsInt());
        assertNotNull(activity.getSupportFragmentManager());
    }

    @Test
    public void anOwnTaskOpenedFromTheListShowsItsScheduleAndSavesTheChangedTime() throws Exception {
        Fragment screen = showOwnTasks();
        RecyclerView list = screen.requireView().findViewById(R.id.wp_pct_recycler_view);
        // A row click opens P1's editor through the host.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Fragment editor = showEditor();
        assertTrue(((TextView) editor.requireView().findViewById(R.id.wp_pct_detail_time_value)).getText().toString().startsWith("8:00"));
        assertEquals("Every week", ((TextView) editor.requireView().findViewById(R.id.wp_pct_detail_repetition_value)).getText().toString());

        // The time row's picker set to 6:30 PM.
        editor.requireView().findViewById(R.id.wp_pct_detail_time_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time picker dialog is the editor's first child fragment, and the TimePicker is the
        // first child of the dialog's custom view.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) editor.getChildFragmentManager().getFragments().get(0)).getDialog();
        TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        picker.setHour(18);
        picker.setMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsonObject task = save(editor);
        assertEquals("P1", task.get("TaskID").getAsString());
        // 6:30 PM is 18 × 3600 + 30 × 60 = 66600 seconds. TaskID P1 and the weekly interval are
        // kept, so the save changes the same task rather than making a new one.
        assertEquals(18 * 3600 + 30 * 60, task.get("Schedule").getAsJsonObject().get("DueTimeInSeconds").getAsInt());
        assertEquals(7, task.get("Schedule").getAsJsonObject().get("IntervalDays").getAsInt());
    }
}
