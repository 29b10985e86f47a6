package epic.mychart.android.library.api.extensibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * A host asks the library for the URL of an extensible (FDI) link of a patient: the link id and
 * the host's context values go to the server, whose link comes back to the host; a reply without
 * a link is a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class FdiLinkTest {

    private HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        SessionStore.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @After
    public void tearDown() {
        IdleTimerManager.stop();
        SessionTimeoutTimer.cancelTimer();
        server.stop(0);
        SessionStore.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (InputStream in = exchange.getRequestBody()) {
            bodies.add(path + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String reply;
        if (path.endsWith("/authenticate")) {
            reply = "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket><AccountId>A1</AccountId>"
                    + "<Name>Pat Doe</Name><IsPatient>true</IsPatient><DeviceTimeout>15</DeviceTimeout>"
                    + "<TicketTimeout>20</TicketTimeout></AuthenticateResponse>";
        } else if (path.endsWith("/patientAccesses")) {
            reply = "<PatientAccesses><PatientAccess><AccountId>A1</AccountId><Name>Pat Doe</Name>"
                    + "<EnabledFeatures></EnabledFeatures></PatientAccess></PatientAccesses>";
        } else if (path.endsWith("/Extensibility/GetExtensibleLink")) {
            reply = bodies.get(bodies.size() - 1).contains("<fdiID>DIARY</fdiID>")
                    ? "<GetExtensibleLinkResponse><Link>https://diary.example.org/open?p=A1</Link></GetExtensibleLinkResponse>"
                    : "<GetExtensibleLinkResponse></GetExtensibleLinkResponse>";
        } else {
            reply = "";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(reply.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final class Result implements WPAPIFDILink.IWPOnGetFDILink {
        final AtomicReference<String> url = new AtomicReference<>();
        final AtomicReference<WPError> error = new AtomicReference<>();

        @Override
        public void onSucceeded(String link) {
            url.set(link);
        }

        @Override
        public void onFailed(WPError wpError) {
            error.set(wpError);
        }
    }

    private void logIn() throws Exception {
        WebServer organization = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>http://127.0.0.1:"
                + server.getAddress().getPort() + "/MyChart</Url></WebServer>", "WebServer", WebServer.class);
        final int[] result = {Integer.MIN_VALUE};
        AuthenticationService.libraryLogin(new AuthenticationService.ActivityHost() {
            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public FragmentManager getSupportFragmentManager() {
                return null;
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                result[0] = resultCode;
            }
        }, "pat", "secret", organization, 9);
        waitFor(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(Activity.RESULT_OK, result[0]);
    }

    @Test
    public void theLinkOfThePatientComesBackToTheHost() throws Exception {
        logIn();
        IWPPatient patient = WPAPIPatientManager.getCurrentPatient();

        Result found = new Result();
        WPAPIFDILink.getUrlString(patient, "DIARY", Collections.singletonMap("Source", "HostApp"), found);
        waitFor(() -> found.url.get() != null || found.error.get() != null);
        assertNull(found.error.get());
        assertEquals("https://diary.example.org/open?p=A1", found.url.get());
        String request = bodies.stream().filter(b -> b.contains("GetExtensibleLink ")).findFirst().orElse("");
        assertTrue(request, request.contains("Source") && request.contains("HostApp"));

        Result missing = new Result();
        WPAPIFDILink.getUrlString(patient, "NOSUCH", missing);
        waitFor(() -> missing.url.get() != null || missing.error.get() != null);
        assertNull(missing.url.get());
        assertEquals(WPError.WPErrorType.GENERIC_FAILURE, missing.error.get().getErrorType());
    }
}
