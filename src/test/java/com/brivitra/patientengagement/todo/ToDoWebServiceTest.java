/*
 * Drives each to-do web-service call through WebServiceRunner against an HttpServer on a free
 * loopback port, then checks both the request the service sent and the objects it read from the
 * canned reply. Before each test the server starts and a TestSession patient context is pointed at
 * it. The handler records the method, path, headers and body of the latest request into fields,
 * and answers with whatever JSON the test put in response. Those fields hold only the last
 * request, so tests that make several calls assert after each one, and run2 swaps in a plain
 * success reply for the follow-up calls. After each test the server stops and the shared context
 * is cleared.
 */
package com.brivitra.patientengagement.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRunner;
import com.brivitra.patientengagement.todo.adapter.DateLabelItem;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.ChangeRecord;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.ReminderSchedule;
import com.brivitra.patientengagement.todo.models.ScheduleEntry;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskUpdateResponse;
import com.brivitra.patientengagement.todo.models.TasksAddedChange;
import com.brivitra.patientengagement.todo.models.ToDoItem2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs the to-do web services, as the to-do screens call them, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoWebServiceTest {

    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread once services.run
     * returns, hence volatile; each new request overwrites the previous values.
     */
    private volatile String method;
    private volatile String path;
    private volatile String body;
    private volatile Map<String, List<String>> requestHeaders;
    /**
     * The body every request gets until a test replaces it; the handler reads it when the request
     * arrives, so a test must set it before making the call.
     */
    private String response = "{}";
    private int status = 200;

    private final WebServiceRunner services = new WebServiceRunner();
    private PatientContext patientContext;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // The base URL ends in /api, and the services append their versioned path to it directly:
        // with this base, the to-do fetch arrives at /api_2017/3/gettodos.
        patientContext = new TestSession("http://127.0.0.1:" + server.getAddress().getPort() + "/api").patientContext();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears the patient context the TestSession set up, so no session carries into the next
        // test.
        ContextProvider.get().clearContext();
    }

    private void handle(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        requestHeaders = exchange.getRequestHeaders();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies the request body until read reports the end; a GET with no body leaves body as an
        // empty string.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        body = bytes.toString("UTF-8");
        byte[] out = response.getBytes(StandardCharsets.UTF_8);
        // A positive length makes the server send a fixed-length reply; closing the stream then
        // ends the exchange.
        exchange.sendResponseHeaders(status, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    private JsonObject requestJson() {
        // Parses the last recorded body; this is only meaningful after a call that posted a JSON
        // object, since getAsJsonObject throws when the body is not an object.
        return new JsonParser().parse(body).getAsJsonObject();
    }

    @Test
    public void toDoListIsFetchedAndLoadedIntoRowsOfToday() throws Exception {
        long now = System.currentTimeMillis();
        // DueTime is the current instant, so the single instance falls on today. The notification
        // zone is the JVM default, so the days are grouped in the zone the test runs in.
        response = "{\"Tasks\":[{\"TaskID\":\"T1\",\"DocType\":{\"Number\":0},\"Title\":\"Walk 20 minutes\","
                + "\"TaskInstances\":[{\"TaskInstant\":\"I1\",\"IsActionable\":true,\"TaskStatus\":{\"Number\":0},\"DueTime\":" + now + "}]}],"
                + "\"TimeZoneSettings\":{\"NotificationTimeZone\":\"" + java.util.TimeZone.getDefault().getID() + "\"}}";

        ServiceResponses.ToDoEventList events = services.run(ToDoServiceProvider.getService().getToDos(patientContext, Collections.singletonList("4")));

        assertNull(services.error);
        assertEquals("POST", method);
        assertEquals("/api_2017/3/gettodos", path);
        assertEquals("MyChart token-1", requestHeaders.get("Authorization").get(0));
        assertEquals("4", requestJson().get("ToDoEventTypes").getAsJsonArray().get(0).getAsString());

        // The task list is built as ToDoDataFragment's loader builds it.
        BindOptions list = new BindOptions();
        list.load(patientContext, events.getAppointments(), events.getHealthAdvisories(), events.getUpcomingOrders(),
                events.getTasks(), null, null, events.getTimeZoneSettings());
        assertTrue(list.hasAssignedTasks());
        // The default filter of the main list: everything, with day headers.
        assertEquals(2, list.countRows(true, true, true, true, false));
        // Two rows for one task: row 0 is the date header for today, and row 1 is the task
        // instance itself.
        assertTrue(list.getRowAt(true, true, true, true, false, 0) instanceof DateLabelItem);
        ToDoItem2 row = list.getRowAt(true, true, true, true, false, 1);
        assertTrue(row instanceof TaskInstance);
        TaskInstance instance = (TaskInstance) row;
        assertEquals("Walk 20 minutes", instance.getDetails().getDescription());
        // With IsActionable true and a due time of now, the instance is expected to count as
        // actionable at the moment of the check.
        assertTrue(instance.isActionableNow());
    }

    @Test
    public void markingATaskDonePutsItsStatus() throws Exception {
        response = "{\"Success\":true}";

        // COMPLETED's long value is narrowed to int for the call; the assertions expect it on the
        // wire as Status 1, next to the task and instance ids.
        ServiceResponses.DeleteTaskResponse reply = services.run(ToDoServiceProvider.getService().putTaskStatus(patientContext, "T1", "I1",
                (int) Task.TaskCompletionStatus.COMPLETED.getLongValue(), 0));

        assertTrue(reply.isSuccess());
        assertEquals("/api_2017/3/puttaskstatus", path);
        JsonObject json = requestJson();
        assertEquals("T1", json.get("TaskID").getAsString());
        assertEquals("I1", json.get("TaskInstant").getAsString());
        assertEquals(1, json.get("Status").getAsInt());
    }

    @Test
    public void medicationGroupUpdateReportsEachInstance() throws Exception {
        // The reply marks the single instance as unsuccessful, so the test can check that the
        // outcome is read per instance.
        response = "{\"TaskInstances\":[{\"TaskID\":\"M1\",\"TaskInstant\":\"I1\",\"Success\":false,\"Status\":0}]}";
        TaskUpdateResponse update = new TaskUpdateResponse();
        update.setTaskId("M1");
        update.setTaskInstant("I1");
        // SKIPPED is set as a long on the update; the request must carry it as Status 5 inside the
        // TaskInstances array.
        update.setStatus(Task.TaskCompletionStatus.SKIPPED.getLongValue());

        ServiceResponses.TaskInstanceList reply = services.run(ToDoServiceProvider.getService().putTaskInstances(patientContext, Collections.singletonList(update)));

        assertEquals("/api_2018/3/puttaskinstances", path);
        assertEquals(5, requestJson().get("TaskInstances").getAsJsonArray().get(0).getAsJsonObject().get("Status").getAsInt());
        assertEquals(1, reply.getUpdates().size());
        assertFalse(reply.getUpdates().get(0).isSuccess());
    }

    @Test
    public void carePlanChangesAreReadIntoTheirKinds() throws Exception {
        response = "{\"Changes\":[{\"ChangeID\":\"C1\",\"ChangeDAT\":\"64000\",\"IsViewed\":false,"
                + "\"TasksAdded\":[{\"Tasks\":[{\"TaskID\":\"T1\",\"Title\":\"Weigh yourself\"}]}],"
                + "\"MessagesSent\":[{\"enabled\":true,\"schedule\":{\"Name\":\"Dr. Lee\",\"CanMessage\":true}}]}]}";

        // The first number goes out as ChangeCount.
        ServiceResponses.ToDoChanges changes = services.run(ToDoServiceProvider.getService().getToDoChanges(patientContext, 5, 6));
        ChangeRecord record = changes.getChangeRecords().get(0);
        // prepare runs before any getChangesOfType call on the record.
        record.prepare();

        assertEquals("/api_2017/3/gettodochanges", path);
        assertEquals(5, requestJson().get("ChangeCount").getAsInt());
        assertEquals(1, record.getChangesOfType(TasksAddedChange.class).size());
        assertEquals("Weigh yourself", record.getChangesOfType(TasksAddedChange.class).get(0).getTasks().get(0).getTitle());
        List<ScheduleEntry> messages = record.getChangesOfType(ScheduleEntry.class);
        assertEquals("Dr. Lee", messages.get(0).getSchedule().getName());
        assertFalse(record.isViewedByUser());

        // Marks the change as viewed by sending back its id and its date string exactly as the
        // reply gave them.
        run2(ToDoServiceProvider.getService().putViewedToDoChange(patientContext, record.getChangeId(), record.getChangeDate()));
        assertEquals("/api_2017/3/putviewedtodochange", path);
        assertEquals("C1", requestJson().get("ChangeID").getAsString());
        assertEquals("64000", requestJson().get("ChangeDAT").getAsString());
    }

    private <T> T run2(IWebService<T> service) throws InterruptedException {
        // The earlier reply was shaped for the fetch, so follow-up calls get a plain success reply
        // instead.
        response = "{\"Success\":true}";
        return services.run(service);
    }

    @Test
    public void progressIsReadPerCategory() throws Exception {
        response = "{\"Progress\":[{\"ContentType\":1,\"Total\":4,\"Complete\":3}]}";

        // The first number goes out as Days.
        ServiceResponses.ProgressData progress = services.run(ToDoServiceProvider.getService().getProgressData(patientContext, 7, "2026-12-15"));

        assertEquals("/api_2019/3/GetProgressData", path);
        assertEquals(7, requestJson().get("Days").getAsInt());
        // The reply's single entry is the one found for MAR.
        assertEquals(3, progress.getProgressFor(Task.TaskCategory.MAR).getCompleteCount());
        // A category the reply lacks gets an empty entry rather than null.
        assertEquals(0, progress.getProgressFor(Task.TaskCategory.FLOWSHEET).getTotalCount());
    }

    @Test
    public void reminderTimeZoneAndGroupsUseTheirEndpoints() throws Exception {
        // Both the groups and the time-zone settings come from one GET reply.
        response = "{\"NotificationGroups\":[{\"Number\":1,\"Title\":\"Morning\"}],\"TimeZoneSettings\":{\"NotificationTimeZone\":\"America/Chicago\",\"AlertWhenTimeZoneDiffers\":true}}";
        ServiceResponses.PersonalizedGroups groups = services.run(ToDoServiceProvider.getService().getPersonalizedGroups(patientContext));
        assertEquals("GET", method);
        assertEquals("/api_2017/3/getpersonalizedgroups", path);
        assertEquals("Morning", groups.getNotificationGroups().get(0).getTitle());
        assertEquals("America/Chicago", groups.getSettings().getNotificationTimeZoneTitle());
        assertTrue(groups.getSettings().isAlertWhenDiffers());

        run2(ToDoServiceProvider.getService().putTimeZoneSetting(patientContext, "America/Denver"));
        assertEquals("/api_2018/3/putnotificationtimezonesetting", path);
        assertEquals("America/Denver", requestJson().get("TimeZoneTitle").getAsString());

        // The group number and the time are passed as strings, and the time is sent on as that
        // same string.
        run2(ToDoServiceProvider.getService().putPersonalizedTime(patientContext, "1", "30600"));
        assertEquals("/api_2017/3/putpersonalizedtime", path);
        assertEquals("30600", requestJson().get("PersonalizedTimeInSeconds").getAsString());
    }

    @Test
    public void patientCreatedTasksAreListedAndDiscontinued() throws Exception {
        response = "{\"Tasks\":[{\"TaskID\":\"P1\",\"Title\":\"Stretch\",\"Schedule\":{\"DueTimeInSeconds\":28800,\"IntervalDays\":7}}]}";
        ServiceResponses.PatientCreatedTasks tasks = services.run(ToDoServiceProvider.getService().getPatientCreatedTasks(patientContext));
        assertEquals("GET", method);
        assertEquals("/api_2019/3/getPatientCreatedTasks", path);
        PatientCreatedTask task = tasks.getTasks().get(0);
        assertEquals(7, task.getSchedule().getIntervalDays());

        // Discontinuing sends the whole task object nested under Task, so its TaskID rides inside
        // it.
        run2(ToDoServiceProvider.getService().discontinuePatientCreatedTask(patientContext, task));
        assertEquals("/api_2019/3/discontinuePatientCreatedTask", path);
        assertEquals("P1", requestJson().get("Task").getAsJsonObject().get("TaskID").getAsString());

        // setRepetition on a new task must reach the wire as Schedule.IntervalDays: a repetition
        // of 2 is sent as IntervalDays 2.
        PatientCreatedTask created = new PatientCreatedTask(new ReminderSchedule());
        created.setTitle("Drink water");
        created.setRepetition(2);
        run2(ToDoServiceProvider.getService().submitPatientCreatedTask(patientContext, created));
        assertEquals("/api_2019/3/submitPatientCreatedTask", path);
        JsonObject sent = requestJson().get("Task").getAsJsonObject();
        assertEquals("Drink water", sent.get("Title").getAsString());
        assertEquals(2, sent.get("Schedule").getAsJsonObject().get("IntervalDays").getAsInt());
    }

    @Test
    public void notificationSettingsAreReadAndSaved() throws Exception {
        response = "{\"ReceiveTaskReminders\":true,\"UseDailyDigest\":false,\"Settings\":{\"IsGeneralTaskReminderSupported\":true,\"ReceiveGeneralTaskReminders\":true}}";
        ServiceResponses.NotificationSettingsResponse settings = services.run(ToDoServiceProvider.getService().getNotificationSettings(patientContext));
        assertEquals("/api_2018/3/getnotificationsettings", path);
        assertTrue(settings.isReceiveTaskReminders());
        assertTrue(settings.getSettings().isReceiveGeneralTaskReminders());

        // The settings object read from the reply's Settings key is posted back under the singular
        // Setting key, and the digest time string goes out as DailyDigestTimeUTC.
        run2(ToDoServiceProvider.getService().putNotificationSettings(patientContext, true, true, "14:30:00", settings.getSettings()));
        assertEquals("/api_2018/3/putnotificationsettings", path);
        assertEquals("14:30:00", requestJson().get("DailyDigestTimeUTC").getAsString());
        assertTrue(requestJson().get("Setting").getAsJsonObject().get("ReceiveGeneralTaskReminders").getAsBoolean());
    }
}
