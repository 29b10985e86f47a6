package stubs.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.authentication.TwoFactorWebServiceProvider;
import com.brivitra.patientengagement.authentication.enums.CodeRequestResult;
import com.brivitra.patientengagement.authentication.enums.ValidateCodeStatus;
import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceRunner;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The patient-portal stand-in (stubs/servers/portal_server.py) checks the password and the
 * two-factor code before it serves the components' JSON calls, and keeps a task marked done.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalServerTest {

    private StandInServer server;
    private final WebServiceRunner services = new WebServiceRunner();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("portal_server.py");
    }

    @After
    public void tearDown() throws Exception {
        ContextProvider.get().clearContext();
        if (server != null) {
            server.stop();
        }
    }

    /** The legacy login request, as the library's AuthenticateRequest writes it. */
    private String authenticate(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl + "/MyChart/mobile/authenticate").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("X-Epic-DeviceID", "device-1");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("<?xml version='1.0' encoding='UTF-8' ?><AuthenticateRequest xmlns=\"urn:Epic-com:MyChartMobile.2010.Services\">"
                    + "<Username>" + username + "</Username><Password>" + password + "</Password></AuthenticateRequest>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static TaskInstance instance(ServiceResponses.ToDoEventList list, String taskId, String instant) {
        for (Task task : list.getTasks()) {
            if (task.getTaskId().equals(taskId)) {
                for (TaskInstance taskInstance : task.getTaskInstances()) {
                    if (instant.equals(taskInstance.getInstant())) {
                        return taskInstance;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void checksPasswordAndTwoFactorCodeThenKeepsATaskMarkedDone() throws Exception {
        assertEquals("Failed", element(authenticate("jordan", "wrong"), "Status"));
        String reply = authenticate("jordan", "Sunrise#2024");
        assertEquals("Success", element(reply, "Status"));
        assertEquals("6", element(reply, "TwoFactorStatus"));

        String interconnect = server.baseUrl + "/MyChart/mobile";
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, interconnect);
        TestSession.Organization organization = new TestSession.Organization();
        TestSession.User user = new TestSession.User();
        user.token = element(reply, "Ticket");
        TestSession.Patient patient = new TestSession.Patient() {
            @Override
            public int getPatientIndex() {
                return 0;
            }
        };
        patient.url = interconnect;
        ContextProvider.get().clearContext();
        ContextProvider.get().updateOrganization(organization);
        ContextProvider.get().updateUser(organization, Collections.<IPEUser>singletonList(user));
        ContextProvider.get().updatePatients(organization, user, Collections.<IPEPatient>singletonList(patient));
        UserContext userContext = ContextProvider.get().getContext(organization, user);
        PatientContext patientContext = ContextProvider.get().getContext(organization, user, patient);

        // The record stays closed until the two-factor code is entered.
        services.run(ToDoServiceProvider.getService().getToDos(patientContext, Collections.singletonList("1")));
        assertNotNull(services.error);

        assertEquals(CodeRequestResult.CodeDelivered, services.<com.brivitra.patientengagement.authentication.models.SendCodeResponse>run(
                TwoFactorWebServiceProvider.getInstance().createSendCodeService(userContext, "1", "app", false)).getSendCodeStatus());
        Matcher sent = Pattern.compile("code for jordan to \\S+: (\\d{6})").matcher(server.log());
        assertTrue(sent.find());
        assertEquals(ValidateCodeStatus.Success, services.<com.brivitra.patientengagement.authentication.models.ValidateCodeResponse>run(
                TwoFactorWebServiceProvider.getInstance().createValidateCodeWithDeviceService(userContext, sent.group(1), false,
                        new DeviceInfo(userContext))).getValidateCodeStatus());

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String instant = today + "T08:00:00";
        ServiceResponses.ToDoEventList before = services.run(ToDoServiceProvider.getService().getToDos(patientContext, Collections.singletonList("1")));
        assertEquals(null, services.error);
        assertEquals(Task.TaskCompletionStatus.INCOMPLETE, instance(before, "T603", instant).getStatus());

        ServiceResponses.DeleteTaskResponse marked = services.run(ToDoServiceProvider.getService().putTaskStatus(patientContext, "T603", instant, 1, 0));
        assertTrue(marked.isSuccess());

        ServiceResponses.ToDoEventList after = services.run(ToDoServiceProvider.getService().getToDos(patientContext, Collections.singletonList("1")));
        assertEquals(Task.TaskCompletionStatus.COMPLETED, instance(after, "T603", instant).getStatus());
        assertEquals(Task.TaskCompletionStatus.INCOMPLETE, instance(after, "T603", today + "T18:00:00").getStatus());
    }
}
