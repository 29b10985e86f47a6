/*
 * Exercises ServiceRequest against a local HttpServer that records each request's method and path,
 * its Authorization header and its body, and answers with the current status and reply fields.
 * setUp clears the session and points MyChartManager at the server's port; tearDown undoes both,
 * so no ticket or URL carries over to the next test. Callbacks may be posted to the main looper,
 * so waitFor idles it until an answer is stored. The login test depends on order: the ticket saved
 * by the first request must be sent with the second.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.prelogin.AuthenticationService.LoginResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The legacy XML transport against a server on 127.0.0.1: a login keeps the session's ticket,
 * later requests go to the version's URL for the patient with that ticket, and a server failure
 * reaches the error handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestTest {

    private HttpServer server;
    /**
     * Thread-safe lists, because the server's handler thread appends while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * volatile, so values set on the test thread are seen by the handler thread.
     */
    private volatile int status = 200;
    private volatile String reply = "";

    @Before
    public void setUp() throws IOException {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
        SessionStore.clear();
        // Port 0 lets the system pick a free port and backlog 0 takes the default; the chosen port
        // is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        MyChartManager.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/MyChart/MobileServices/");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the URL and session keeps the next test from inheriting this server's address
        // or ticket.
        MyChartManager.setServerUrl(null);
        SessionStore.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        // A missing header is recorded as the string null through String.valueOf, which the login
        // check relies on.
        authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        try (InputStream in = exchange.getRequestBody()) {
            // The body is read fully before responding, for GET and POST alike.
            bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        // A length of -1 tells HttpServer there is no body, while 0 would mean chunked output, so
        // an empty reply uses -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the main looper until the request has answered, for at most 10 s. */
    private static void waitFor(AtomicReference<?> answer) throws InterruptedException {
        // Gives up after 10 s without failing; the caller's assertions then fail on the missing
        // answer.
        long end = System.currentTimeMillis() + 10000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aLoginTicketGoesWithTheNextVersionedRequest() throws Exception {
        reply = "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket>"
                + "<AccountId>A1</AccountId><IsPatient>true</IsPatient></AuthenticateResponse>";
        final AtomicReference<Object> login = new AtomicReference<>();
        // Login posts the credentials to authenticate with no Authorization header, and the & in
        // the password must be escaped as &amp; in the XML body.
        new ServiceRequest<LoginResult>(new ResponseCallback<LoginResult>() {
            @Override
            public void onResponse(LoginResult result) {
                login.set(result);
            }

            @Override
            public void onError(ServiceError error) {
                login.set(error);
            }
        }).login("pat", "s&cret", "ORGA");
        waitFor(login);

        // A Success reply stores T-1 as the session token and marks the session as logged in.
        assertEquals(LoginResult.Success, login.get());
        assertEquals("POST /MyChart/MobileServices/authenticate", requests.get(0));
        assertEquals("null", authorizations.get(0));
        assertTrue(bodies.get(0), bodies.get(0).contains("<Password>s&amp;cret</Password>"));
        assertTrue(SessionStore.isLoggedIn());
        assertEquals("T-1", SessionStore.getSessionToken());

        reply = "<CheckInResponse><Status>1</Status></CheckInResponse>";
        final AtomicReference<String> checkIn = new AtomicReference<>();
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String result) {
                checkIn.set(result);
            }
        });
        // The 2017 version switches the base path to MobileServices_2017, and execute's last
        // argument, 2, becomes the path segment after it.
        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        request.execute("Visits/CheckInAppointment", "<CheckInRequest/>", 2);
        waitFor(checkIn);

        // The raw reply text is handed to onSuccess as the String result.
        assertEquals(reply, checkIn.get());
        assertEquals("POST /MyChart/MobileServices_2017/2/Visits/CheckInAppointment", requests.get(1));
        // The stored ticket travels as the Authorization value after a fixed scheme word, and the
        // body is sent unchanged.
        assertEquals("MyChart T-1", authorizations.get(1));
        assertEquals("<CheckInRequest/>", bodies.get(1));
    }

    @Test
    public void aServerFailureReachesTheErrorHandler() throws Exception {
        // A 500 status with an XML body; the error handed to onError must carry that status code.
        status = 500;
        reply = "<Error>down</Error>";
        final AtomicReference<Object> answer = new AtomicReference<>();
        // sendRequest joins the path parts with slashes and issues a GET under the unversioned
        // base, so appointments and past become /appointments/past.
        new ServiceRequest<String>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String result) {
                answer.set("success");
            }

            @Override
            public void onError(ServiceError error) {
                answer.set(error);
            }
        }).sendRequest("appointments", new String[]{"past"});
        waitFor(answer);

        assertTrue(String.valueOf(answer.get()), answer.get() instanceof ServiceError);
        assertEquals(500, ((ServiceError) answer.get()).getStatusCode());
        assertEquals("GET /MyChart/MobileServices/appointments/past", requests.get(0));
    }
}
