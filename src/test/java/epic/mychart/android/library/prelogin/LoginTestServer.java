/*
 * Serves canned XML over real HTTP for the login tests. reply registers a path suffix. handle logs
 * every request and its body, then answers with the matching XML or a 404. waitFor pumps
 * Robolectric's main looper so that callbacks posted there run while a test waits.
 */
package epic.mychart.android.library.prelogin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A small HTTP server on 127.0.0.1 for the login tests: it answers each path that ends with a
 * registered suffix with that reply (XML), and records the requests it got.
 */
final class LoginTestServer {

    private final HttpServer server;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<String> bodies = new CopyOnWriteArrayList<>();

    LoginTestServer() throws IOException {
        // Port 0 lets the system pick a free port. With no executor set, exchanges run one at a
        // time on the server's own thread, so requests and bodies stay index-aligned.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return The server's base URL, ending with "/". */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    void reply(String pathSuffix, String xml) {
        replies.put(pathSuffix, xml);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        try (InputStream in = exchange.getRequestBody()) {
            bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String reply = null;
        // Every suffix is tried, and if several match, the last in the map's iteration order wins.
        // '/changePassword' also matches '/MyChart_2014/changePassword'.
        for (Map.Entry<String, String> entry : replies.entrySet()) {
            if (path.endsWith(entry.getKey())) {
                reply = entry.getValue();
            }
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        // A length of -1 tells HttpServer there is no body; an unmatched path always gets a 404
        // this way, and a registered empty reply gets a 200.
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    void stop() {
        server.stop(0);
    }

    /**
     * Runs the main looper until the condition holds (the requests run on background threads and
     * answer on the main thread), for at most 10 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, running queued main-thread work each time; after 10 s it returns
        // without throwing, so callers assert for themselves.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
