/*
 * Stands up a local JDK HttpServer on a free port, points the library's server URL at it, and
 * records each request's method and path and its body. Every request is answered with the same XML
 * success reply. The test logs a secure entry and plain audit items through TextViewUtils, then
 * waits for the expected number of requests while pumping the main looper. setUp clears the
 * session and drains the static audit buffer first; tearDown stops the server, resets the server
 * URL and clears the session.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audit trails of saved patient documents: the secure entry is sent at once, the plain audit
 * items are sent in batches of five, and the ones still waiting go with the logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditTrailTest {

    private HttpServer server;
    /**
     * CopyOnWriteArrayList is used because the server's handler threads add entries while the test
     * thread reads them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
        SessionStore.clear();
        // Audit items that earlier tests of this process logged (a viewed document) and never sent
        // would go out with this test's batch.
        Field log = TextViewUtils.class.getDeclaredField("sAuditLog");
        log.setAccessible(true);
        ((AuditLogBuffer) log.get(null)).drainEntries();
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // The port actually bound is read back from the server so the URL matches it.
        MyChartManager.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/MyChart");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the URL keeps later tests from sending to this stopped server.
        MyChartManager.setServerUrl(null);
        SessionStore.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        try (InputStream in = exchange.getRequestBody()) {
            // Reads the whole body before replying, decoded as UTF-8.
            bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] reply = "<Response><Success>true</Success></Response>".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        // The content length given is exactly the reply's byte count, so the client reads a
        // complete response.
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * Polls for up to 10 seconds, running pending main-thread work and then sleeping 20 ms each
     * round. It returns quietly on timeout and leaves the failure to the assertions that follow.
     * The final idle runs callbacks posted after the last request arrived.
     */
    private void waitForRequests(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (requests.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts overlapping matches because each search restarts one past the previous hit. For
     * example, "aaa" with "aa" matches at 0 and at 1, giving 2, and text with no match gives 0.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void savedDocumentsAreAuditedInBatchesAndAtLogout() throws Exception {
        // A saved document, as the PDF and video viewers record it.
        SecureAuditEntry entry = new SecureAuditEntry(SecureAuditEntry.AuditDefinition.DocumentDetailsDownloaded);
        entry.addNameValuePair("DCS", "DCS-77");
        TextViewUtils.logAuditEntry(entry);
        waitForRequests(1);
        assertEquals("POST /MyChart_2019/Utility/logSecureAudit", requests.get(0));
        assertTrue(bodies.get(0), bodies.get(0).contains("DCS-77"));

        // Four items stay one short of a batch of five, so no second request may go out.
        for (int i = 0; i < 4; i++) {
            TextViewUtils.logAuditItem(new AuditItem(AuditItem.AuditType.ViewDocument, AuditItem.AuditAction.Get, "doc " + i));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The 200 ms pause gives any premature batch time to reach the server before the count is
        // checked.
        Thread.sleep(200);
        assertEquals(1, requests.size());
        // The fifth item completes the batch and triggers the send.
        TextViewUtils.logAuditItem(new AuditItem(AuditItem.AuditType.ViewDocument, AuditItem.AuditAction.Get, "doc 4"));
        waitForRequests(2);
        assertTrue(requests.get(1), requests.get(1).endsWith("/logAudit"));
        // All five items, "doc 0" to "doc 4", must travel in that single body.
        assertEquals(5, count(bodies.get(1), "<Comment>doc "));

        // "doc 5" starts a new batch that stays below five, so only the logout can carry it.
        TextViewUtils.logAuditItem(new AuditItem(AuditItem.AuditType.ViewDocument, AuditItem.AuditAction.Get, "doc 5"));
        TextViewUtils.logoutFromServer();
        waitForRequests(3);
        assertTrue(requests.get(2), requests.get(2).endsWith("/logout"));
        assertTrue(bodies.get(2), bodies.get(2).contains("doc 5"));
    }
}
