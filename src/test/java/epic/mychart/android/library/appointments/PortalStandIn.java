/*
 * A local HTTP server that the logged-in tests use in place of the portal. The constructor resets
 * the stored session and the context provider, starts the server and points the library's server
 * URL at it. Tests register replies by path suffix, log a patient in with login (or servePages for
 * the web-mode screens), and call stop afterwards, which undoes the shared state. Each request's
 * method, path and body are recorded in order, so bodyOf can find what was sent. The static wait
 * helpers run the main looper, because replies are delivered on the main thread.
 */
package epic.mychart.android.library.appointments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A small portal server on 127.0.0.1 for the tests of the logged-in jobs: it answers each path
 * that ends with a registered suffix with that XML reply (404 otherwise), records the requests,
 * and is the server of a session whose user has the given security points.
 */
public final class PortalStandIn {

    /**
     * Bound to an ephemeral port chosen at start. Its real port is read back in url.
     */
    private final HttpServer server;
    /**
     * Suffix to reply body. A concurrent map, because the server's handler thread reads it while
     * the test thread writes it.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Holds an entry only for suffixes registered through fail. A matching suffix with no entry
     * here answers 200.
     */
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /** "METHOD path" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The body of each request, in order. */
    public final List<String> bodies = new CopyOnWriteArrayList<>();

    /**
     * The stored session and the context provider are cleared before the server starts, so state
     * left by an earlier test cannot leak in.
     */
    public PortalStandIn() throws IOException {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
        SessionStore.clear();
        ContextProvider.get().clearContext();
        // Port 0 lets the system choose a free port, so parallel or repeated runs do not clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // Points the library's service requests at this server, so every call from the code under
        // test lands in handle.
        MyChartManager.setServerUrl(url("MyChart/MobileServices"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /**
     * Answers paths ending with the suffix with the XML; a suffix that ends with "/" answers every
     * path that holds it (for requests whose last part varies, such as the locale).
     */
    public void reply(String pathSuffix, String xml) {
        replies.put(pathSuffix, xml);
        // Removing any earlier failure means a suffix that was failed and then replied to answers
        // 200 again.
        statuses.remove(pathSuffix);
    }

    /** Answers paths ending with the suffix with an empty reply of that status. */
    public void fail(String pathSuffix, int status) {
        // The empty reply keeps the suffix in replies so it still matches. The status stored
        // beside it is what handle sends.
        replies.put(pathSuffix, "");
        statuses.put(pathSuffix, status);
    }

    /**
     * Logs the patient in as the server's login reply would: ticket T-1, account A1.
     *
     * @param securityPoints The patient's enabled features.
     * @param extraXml       More elements of the AuthenticateResponse (year feature flags ...).
     */
    public AuthenticateResponse login(String[] securityPoints, String extraXml) {
        // Builds the XML of a successful login reply. Each security point becomes a string element
        // inside EnabledFeatures.
        StringBuilder xml = new StringBuilder("<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket>"
                + "<AccountId>A1</AccountId><Name>Pat Doe</Name><IsPatient>true</IsPatient><EnabledFeatures>");
        for (String point : securityPoints) {
            xml.append("<string>").append(point).append("</string>");
        }
        xml.append("</EnabledFeatures>").append(extraXml).append("</AuthenticateResponse>");
        // The reply is parsed from XML rather than built by hand, so it goes through the same
        // reading as a server reply.
        AuthenticateResponse response = XmlUtils.parse(xml.toString(), "AuthenticateResponse", AuthenticateResponse.class);
        // As ServiceRequest.login marks a successful login.
        response.setAuthenticated(true);
        SessionStore.setAuthenticateResponse(response);
        // As AuthenticationService.handleLoginSuccess saves the server and tells the context provider.
        WebServer webServer = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>"
                + url("MyChart") + "</Url></WebServer>", "WebServer", WebServer.class);
        // The web server's URL points back at this server, so web-mode requests are also answered
        // here.
        SessionStore.saveWebServer(RuntimeEnvironment.getApplication(), webServer);
        ContextProvider.get().updateOrganization(webServer);
        // The user is registered under the same web server just given as the organization.
        ContextProvider.get().updateUser(webServer, Collections.<IPEUser>singletonList(response));
        registerPatients();
        return response;
    }

    /**
     * Stores the session's patients in the component context provider, which the springboard's
     * component tiles look them up in. (The library's login does not do this yet: reported.)
     */
    public void registerPatients() {
        // Reads the server, user and accounts back from SessionStore, so it must run after login
        // has stored them.
        ContextProvider.get().updatePatients(SessionStore.getServer(), SessionStore.getUser(),
                new ArrayList<IPEPatient>(SessionStore.getAccounts()));
    }

    /**
     * Runs on the server's own thread for every path, because the only context is "/".
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (InputStream in = exchange.getRequestBody()) {
            // The whole body is read before anything is recorded or answered, so bodies and
            // requests stay in step by index.
            bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Added after its body, so a reader never sees a request without one.
        requests.add(exchange.getRequestMethod() + " " + path);
        // Without a match, the defaults give a 404 with no body.
        String reply = null;
        int status = 404;
        String best = null;
        for (Map.Entry<String, String> entry : replies.entrySet()) {
            // A suffix ending in "/" also matches anywhere inside the path. For example, "/GetX/"
            // matches "/MyChart/GetX/en-US", while a plain suffix must be the end of the path.
            boolean matches = path.endsWith(entry.getKey()) || (entry.getKey().endsWith("/") && path.contains(entry.getKey()));
            // When several suffixes match, the longest wins. For example, for the path
            // "/a/Get/Info", the suffix "/Get/Info" beats "/Info".
            if (matches && (best == null || entry.getKey().length() > best.length())) {
                best = entry.getKey();
            }
        }
        if (best != null) {
            reply = replies.get(best);
            Integer failure = statuses.get(best);
            // Only suffixes registered through fail carry a status. Every other match answers 200.
            status = failure == null ? 200 : failure;
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        // A length of -1 tells HttpServer that there is no body, which is how empty replies and
        // 404s are sent.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for exchanges in progress. The shared session
        // state is then reset, as the constructor does.
        server.stop(0);
        MyChartManager.setServerUrl(null);
        SessionStore.clear();
        ContextProvider.get().clearContext();
    }

    /** @return The last request whose path ends with the suffix, or null. */
    public String bodyOf(String pathSuffix) {
        // Scans from the newest request, so a repeated call returns its latest body. The body is
        // taken from the same index as the matching request.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).endsWith(pathSuffix)) {
                return bodies.get(i);
            }
        }
        return null;
    }

    /**
     * Logs in with mobile-optimized web on and answers the login-token request with a page of this
     * server, as the web-mode screens need.
     *
     * @return The page's URL.
     */
    public String servePages(String[] securityPoints, String extraXml) {
        // Available2015Features set to 1 turns on mobile-optimized web, which the web-mode screens
        // require.
        login(securityPoints, "<Available2015Features>1</Available2015Features>" + extraXml);
        String page = url("MyChart/mobile/page");
        // The RedirectURL sends the screen to a page of this server, and AllowedHosts lets its web
        // view load 127.0.0.1.
        reply("/GetMyChartLoginToken", "<GetMyChartLoginTokenResponse><RedirectURL>" + page
                + "</RedirectURL><IsSSOPost>false</IsSSOPost><AllowedHosts><string>127.0.0.1</string></AllowedHosts>"
                + "</GetMyChartLoginTokenResponse>");
        // Saves the web server again after the token reply is registered, with the same
        // organization and URL as login.
        SessionStore.saveWebServer(RuntimeEnvironment.getApplication(), XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId>"
                + "<Name>North Clinic</Name><Url>" + url("MyChart") + "</Url></WebServer>", "WebServer", WebServer.class));
        return page;
    }

    /** Waits for the web-mode screen's page and returns its URL. */
    public static String waitForPage(Activity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.WebView_WebView);
        // Polls for at most 250 rounds of about 20 ms, roughly 5 s. It returns null if no page was
        // loaded by then.
        for (int i = 0; i < 250 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Runs the main looper until the condition holds (requests run on background threads and
     * answer on the main thread), for at most 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10000 ms from now. The condition is checked before each round, so a
        // condition that is already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One final idle runs any callbacks posted just as the condition became true, or just as
        // the time ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
