/*
 * Builds a fake signed-in session for Robolectric component tests, plus a local HTTP server that
 * the components call. The constructor starts the server on a free loopback port and points
 * UrlProvider's base URL at it. It then registers the nested Organization, User, Patient and
 * Encounter with the shared ContextProvider, so the context getters work right away. Tests script
 * answers with respond, respondInTurn or fail before they trigger requests. handle serves each
 * answer on the server's thread and records a Request, and await and awaitRequests pump the main
 * looper until the component has processed the answers. close must run, usually through
 * try-with-resources, to stop the server, restore swapped host APIs and clear the shared context.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.sun.net.httpserver.HttpExchange;
import org.robolectric.Robolectric;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A signed-in session for component tests: an organization, user, patient and hospital encounter
 * registered with the ContextProvider, and a small Interconnect server on 127.0.0.1 that answers
 * the requests the components send.
 */
public class TestSession implements AutoCloseable {

    /** One request the server received. */
    public static class Request {
        /**
         * Holds only the path part of the request URI; the query string is not kept.
         */
        public final String path;
        /**
         * First Authorization header value, or null when the request sent none.
         */
        public final String authorization;
        /**
         * The request body, decoded as UTF-8 after the whole stream was read.
         */
        public final String body;

        Request(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    /** An activity that hosts components the way the host app's component screen does, recording what they launch. */
    public static class HostActivity extends AppCompatActivity implements IComponentHost {
        /**
         * Fragments passed to launchComponentFragment, in call order; navigations holds the
         * matching NavigationType at the same index.
         */
        public final List<Fragment> launched = new ArrayList<>();
        public final List<NavigationType> navigations = new ArrayList<>();

        /** Adds the fragment as the screen's content. */
        public <F extends Fragment> F show(F fragment) {
            // commitNow attaches the fragment synchronously, so requireView works as soon as show
            // returns. Every fragment added this way gets the same fixed tag.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "fragmentTag").commitNow();
            return fragment;
        }

        @Override
        public void launchComponentFragment(Fragment componentFragment, NavigationType navigationType) {
            launched.add(componentFragment);
            navigations.add(navigationType);
        }

        @Override
        public void setComponentTitle(String title) {
            setTitle(title);
        }

        @Override
        public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException e) {
            return false;
        }

        @Override
        public boolean handleWebServiceTaskFailedAndClose(@Nullable WebServiceFailedException e) {
            // Finishing the activity and returning true reports the failure as handled here,
            // unlike handleWebServiceTaskFailed.
            finish();
            return true;
        }
    }

    /** Starts a component host screen. */
    public static HostActivity host() {
        // setup drives the activity through create, start and resume, so fragments can be added to
        // it immediately.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * A copy-on-write list, because handle appends from the server's thread while the test thread
     * reads it.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Every feature starts enabled. Organization.isFeatureAvailable reads this set live, so
     * removing an entry switches that feature off.
     */
    public final Set<SupportedFeature> features = EnumSet.allOf(SupportedFeature.class);
    /**
     * Security points the Patient reports as held. The set starts empty, so hasSecurityPoint is
     * false until a test adds a point.
     */
    public final Set<String> patientSecurity = new HashSet<>();
    public final Set<String> userSecurity = new HashSet<>();
    /**
     * Keyed by method path suffix; handle picks the key that the request path ends with.
     */
    private final Map<String, String> responses = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    /**
     * Bodies still waiting after respondInTurn; handle moves the next one into responses after
     * each answer.
     */
    private final Map<String, List<String>> queued = new HashMap<>();
    private final HttpServer server;
    /**
     * The original registry entries for keys swapped by useHostApi, with null where there was
     * none. close puts these back.
     */
    private final Map<ComponentAPIKey, IComponentAPI> replaced = new HashMap<>();

    public final Organization organization = new Organization();
    public final User user = new User();
    public final Patient patient = new Patient();
    public final Encounter encounter = new Encounter();

    public TestSession() throws IOException {
        // Port 0 lets the OS pick a free port, so each session gets its own. A backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // The base URL ends in a fixed path segment, and the client appends more segments after
        // it. Recorded paths therefore carry a prefix, which is why answers are matched by suffix.
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, "http://127.0.0.1:" + server.getAddress().getPort() + "/Interconnect-Test");

        ContextProvider provider = ContextProvider.get();
        // ContextProvider is shared by the whole process, so clearing first drops anything an
        // earlier session left behind.
        provider.clearContext();
        // Registered in order organization, user, patient, encounter, each call naming its
        // parents, so the three context getters can find the nested objects.
        provider.updateOrganization(organization);
        provider.updateUser(organization, Collections.<IPEUser>singletonList(user));
        provider.updatePatients(organization, user, Collections.<IPEPatient>singletonList(patient));
        provider.updateEncounters(organization, user, patient, Collections.<IPEEncounter>singletonList(encounter));
    }

    /** Registers a component API the way the host app does at start, once per test process. */
    public static <T extends IComponentAPI> void register(ComponentAPIKey key, Class<T> type, T api) {
        // The provider is process-wide and this check skips keys already present. Repeated calls
        // across tests therefore keep the first API instance.
        if (ComponentAPIProvider.getComponentAPIProvider().get(key, type) == null) {
            try {
                ComponentAPIProvider.getComponentAPIProvider().register(key, api);
            } catch (Exception e) {
                // A registration failure becomes a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Puts a stand-in for a host screen API (one the host app registers at start) under the key
     * for this session; the host's own registration comes back on close.
     */
    public void useHostApi(ComponentAPIKey key, IComponentAPI api) {
        // Only the first swap for a key records the original entry. Swapping twice in one session
        // still restores the host's own API, or removes the key if it had none.
        Map<ComponentAPIKey, IComponentAPI> components = components();
        if (!replaced.containsKey(key)) {
            replaced.put(key, components.get(key));
        }
        components.put(key, api);
    }

    /** The registry's map, for swapping a host API in and out around a test. */
    @SuppressWarnings("unchecked")
    public static Map<ComponentAPIKey, IComponentAPI> components() {
        try {
            // Reads the private _components field by reflection and returns the live map, so
            // changes to it act on the registry directly.
            Field field = ComponentAPIProvider.class.getDeclaredField("_components");
            field.setAccessible(true);
            return (Map<ComponentAPIKey, IComponentAPI>) field.get(ComponentAPIProvider.getComponentAPIProvider());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers requests whose path ends with the given method path with this JSON. */
    public void respond(String methodPath, String json) {
        // Sets status 200. Calling again replaces the body for that suffix, and any queue left by
        // respondInTurn stays in place and keeps advancing.
        responses.put(methodPath, json);
        statuses.put(methodPath, 200);
    }

    /** Answers the next requests for the method path with these JSON bodies in turn; the last one repeats. */
    public void respondInTurn(String methodPath, String... jsons) {
        // Example: respondInTurn(p, a, b, c) serves a first and queues [b, c]. From the third
        // request on, c stays in responses and repeats. At least one body is needed because
        // jsons[0] is read.
        respond(methodPath, jsons[0]);
        queued.put(methodPath, new ArrayList<>(Arrays.asList(jsons).subList(1, jsons.length)));
    }

    /** Answers requests whose path ends with the given method path with an HTTP error. */
    public void fail(String methodPath, int status) {
        // An empty body makes handle send the given status with no content.
        responses.put(methodPath, "");
        statuses.put(methodPath, status);
    }

    public UserContext userContext() {
        // Each getter looks up what the constructor registered, so it only finds the context
        // between construction and close.
        return ContextProvider.get().getContext(organization, user);
    }

    public PatientContext patientContext() {
        return ContextProvider.get().getContext(organization, user, patient);
    }

    public EncounterContext encounterContext() {
        return ContextProvider.get().getContext(organization, user, patient, encounter);
    }

    /** Runs the main looper until the condition holds, letting web service tasks finish. */
    public static void await(BooleanSupplier condition) {
        // Ten-second deadline, measured with nanoTime so wall-clock changes don't affect it.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            // Idling the main looper runs posted callbacks, such as results coming back from
            // background tasks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short sleep between polls lets the server and background threads make
                // progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt, the flag is restored and await returns without checking again and
                // without failing.
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the server has received the given number of requests and their answers are in. */
    public void awaitRequests(int count) {
        // The count covers every request this session has recorded, not only new ones. For
        // example, awaitRequests(2) after one earlier request waits for exactly one more.
        await(() -> requests.size() >= count);
        // The server records a request before the client has processed the answer. Twenty rounds
        // of a 20 ms sleep plus looper idling, about 400 ms in all, give the client's callbacks
        // time to run.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            body.write(buffer, 0, read);
        }
        String path = exchange.getRequestURI().getPath();
        String key = null;
        // When several keys end the path, the last one seen overwrites earlier matches, so only
        // one scripted answer applies to each request.
        for (String candidate : responses.keySet()) {
            if (path.endsWith(candidate)) {
                key = candidate;
            }
        }
        byte[] answer = (key == null ? "" : responses.get(key)).getBytes(StandardCharsets.UTF_8);
        // A path that matches no key gets 404 with an empty body.
        int status = key == null ? 404 : statuses.get(key);
        // The body for this request is already held in answer, so advancing the queue affects only
        // the next request. Once the queue is empty, the last body stays and repeats.
        if (key != null && queued.containsKey(key) && !queued.get(key).isEmpty()) {
            responses.put(key, queued.get(key).remove(0));
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // A length of -1 tells HttpServer that no body follows; a positive length sends a body of
        // exactly that size.
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
        // Recorded only after the response is sent and the exchange closed. When requests.size()
        // reaches a count, that many answers have already gone out.
        requests.add(new Request(path, exchange.getRequestHeaders().getFirst("Authorization"), body.toString("UTF-8")));
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        // Undoes useHostApi: a key that had no original entry is removed, and every other key gets
        // the host's API back.
        for (Map.Entry<ComponentAPIKey, IComponentAPI> entry : replaced.entrySet()) {
            if (entry.getValue() == null) {
                components().remove(entry.getKey());
            } else {
                components().put(entry.getKey(), entry.getValue());
            }
        }
        // Clears the shared context so the next session starts empty.
        ContextProvider.get().clearContext();
    }

    /**
     * An inner class, so isFeatureAvailable reads this session's live features set.
     */
    public class Organization implements IPEOrganization {
        @Override public String getIdentifier() { return "ORG"; }
        @Override public IPETheme getTheme() { return new Theme(); }
        @Override public String getWebsiteName() { return "Patient Portal"; }
        @Override public String getMyChartBrandName() { return "Patient Portal"; }
        @Override public boolean isFeatureAvailable(SupportedFeature feature) { return features.contains(feature); }
        @Override public String getCustomString(Context context, OrganizationCustomString customStringType, Map<String, String> params) { return null; }
        @Override public String getCustomString(Context context, OrganizationCustomString customStringType) { return null; }
        /**
         * Allows only the loopback host that the local server listens on.
         */
        @Override public ArrayList<String> getOrganizationAllowedHosts() { return new ArrayList<>(Arrays.asList("127.0.0.1")); }
    }

    public static class Theme implements IPETheme {
        @Override public int getTintColor() { return Color.BLUE; }
        @Override public int getBackgroundColor() { return Color.WHITE; }
        @Override public int getSubtitleColor() { return Color.GRAY; }
        @Override public int getPrimaryHeaderTextColor() { return Color.BLACK; }
        @Override public int getSecondaryHeaderTextColor() { return Color.DKGRAY; }
        @Override public int getPositiveButtonColor() { return Color.GREEN; }
        @Override public int getNegativeButtonColor() { return Color.RED; }
        @Override public int getInconclusiveButtonColor() { return Color.YELLOW; }
        @Override public int getInformationalBannerColor() { return Color.CYAN; }
        @Override public boolean shouldTurnOffToDoTheme(Context context) { return false; }
    }

    public class User implements IPEUser {
        /**
         * Starts with one token of a single type; other token types return null until setToken
         * stores one. The problem list test expects this value in the Authorization header.
         */
        private final Map<TokenType, String> tokens = new HashMap<>(Collections.singletonMap(TokenType.MyChart, "token-1"));
        @Override public String getToken(TokenType type) { return tokens.get(type); }
        @Override public void setToken(String value, TokenType type) { tokens.put(type, value); }
        @Override public String getIdentifier() { return "USER"; }
        @Override public String getAppID() { return "APP"; }
        @Override public String getDeviceID() { return "DEVICE"; }
        @Override public String getLocaleString() { return "en-US"; }
        @Override public boolean isTimeout() { return false; }
        /**
         * Returns the session's patient, which links the user to the patient registered with
         * ContextProvider.
         */
        @Nullable @Override public IPEPatient getPatient() { return patient; }
        @Override public boolean hasSecurityPoint(@NonNull String securityPoint) { return userSecurity.contains(securityPoint); }
    }

    /**
     * Implements both patient interfaces, with a fixed index of 0.
     */
    public class Patient implements IPEPatient, IPEPatientIndex {
        @Override public int getPatientIndex() { return 0; }
        @Override public String getIdentifier() { return "PAT"; }
        @Override public String getFullname() { return "Ann Example"; }
        @Override public String getNickname() { return "Ann"; }
        @Override public String getWPRID() { return "WPR1"; }
        @Override public String getWebServiceUrl(UrlType type) { return null; }
        @Override public boolean hasSecurityPoint(@NonNull String securityPoint) { return patientSecurity.contains(securityPoint); }
        @Override public List<? extends IPEAlert> getAlerts() { return new ArrayList<IPEAlert>(); }
        @Override public String getNowContextId() { return "1"; }
        /**
         * Admitted and not in the ED, which gives an inpatient stay.
         */
        @Override public boolean isAdmitted() { return true; }
        @Override public boolean isInED() { return false; }
    }

    public static class Encounter implements IPEEncounter {
        /**
         * These two identifiers are what the problem list tests expect in request bodies as
         * NowEncounterCSN and NowEncounterUCI.
         */
        @Override public String getIdentifier() { return "CSN1"; }
        @Override public String getUniversalIdentifier() { return "UCI1"; }
        @Override public String getWebServiceUrl(UrlType urlType) { return null; }
        @Override public List<IPEEncounterAlert> getAlerts(IPEPatient patient) { return new ArrayList<>(); }
        @Override public String getNowContext() { return "1"; }
    }
}
