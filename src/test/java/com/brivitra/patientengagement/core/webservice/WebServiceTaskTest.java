/*
 * Starts a JDK HttpServer on a free loopback port before each test. Its single handler records the
 * method, path, raw query, headers and body of each request, and answers with the status, body and
 * headers the test set beforehand. Each test builds a TestSession pointing at baseUrl(), runs a
 * service through WebServiceRunner, and checks both what reached the server and what the service
 * reported. After each test the server stops at once and the ContextProvider singleton is cleared.
 */
package com.brivitra.patientengagement.core.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.inlineeducation.GeneratedInlineEducationWebServiceAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs web services through WebService, WebServiceTask and the real processors against a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTaskTest {

    private HttpServer _server;
    /**
     * Volatile because the handler runs on the server's dispatcher thread while the test thread
     * reads these fields after the run.
     */
    private volatile String _method;
    private volatile String _path;
    private volatile String _query;
    private volatile String _body;
    private volatile Map<String, List<String>> _requestHeaders;

    /**
     * Responses default to status 200 with an empty JSON object and no extra headers; each test
     * overwrites what it needs before running a service.
     */
    private int _status = 200;
    private String _response = "{}";
    private String[][] _responseHeaders = new String[0][];

    private final WebServiceRunner _runner = new WebServiceRunner();
    private Object _result;
    private WebServiceFailedException _error;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; baseUrl() reads the chosen port back from the
        // bound address.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> handle(exchange));
        _server.start();
    }

    @After
    public void stopServer() {
        _server.stop(0);
        ContextProvider.get().clearContext();
    }

    private void handle(HttpExchange exchange) throws IOException {
        _method = exchange.getRequestMethod();
        _path = exchange.getRequestURI().getPath();
        _query = exchange.getRequestURI().getRawQuery();
        _requestHeaders = exchange.getRequestHeaders();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies the whole request body; a request with no body leaves _body as the empty string,
        // which the GET test asserts.
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        _body = body.toString("UTF-8");
        for (String[] header : _responseHeaders) {
            exchange.getResponseHeaders().add(header[0], header[1]);
        }
        byte[] response = _response.getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count that is written next, not the string length.
        exchange.sendResponseHeaders(_status, response.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response);
        out.close();
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/api";
    }

    /**
     * Copies the runner's result and error into fields so every test reads them the same way.
     */
    private <T> void run(IWebService<T> service) throws InterruptedException {
        _result = _runner.run(service);
        _error = _runner.error;
    }

    @Test
    public void inlineEducationLinkIsPostedAsJsonWithSessionHeadersAndItsResponseRead() throws Exception {
        TestSession session = new TestSession(baseUrl());
        _response = "{\"Url\":\"https://education.example/leaflet\",\"LaunchMode\":\"1\"}";
        // The response header carries a replacement token, and the last assertion expects it to be
        // stored on session.user.
        _responseHeaders = new String[][]{{"X-Epic-Authenticator", "token-2"}};

        run(GeneratedInlineEducationWebServiceAPI.getApi().getInlineEducationLinkPatientContext(session.patientContext())
                .addParameter("InlineEducationType", 2)
                .addParameter("ContextDictionary", Arrays.asList("LPL", "123")));

        assertNull(_error);
        assertEquals("https://education.example/leaflet", ((WebUrl) _result).getUrl());
        assertEquals("POST", _method);
        // The generated API adds its own versioned path segment and endpoint name to the base
        // path.
        assertEquals("/api_2016/3/Extensibility/GetExtensibleLink", _path);
        // The authorization header carries token-1, the session's token before the response
        // replaces it.
        assertEquals("MyChart token-1", _requestHeaders.get("Authorization").get(0));
        assertEquals("en-US", _requestHeaders.get("X-Epic-Locale").get(0));
        assertEquals("device-1", _requestHeaders.get("X-Epic-DeviceID").get(0));
        assertEquals("application/json", _requestHeaders.get("Content-type").get(0));
        assertEquals(UserAgentProvider.getInstance().getUserAgentString(), _requestHeaders.get("User-Agent").get(0));
        // Both parameters travel in one json object.
        JsonObject body = new JsonParser().parse(_body).getAsJsonObject();
        assertEquals(2, body.get("InlineEducationType").getAsInt());
        assertEquals("123", body.get("ContextDictionary").getAsJsonArray().get(1).getAsString());
        // The rotated token from the response header is stored on the user.
        assertEquals("token-2", session.user.token);
    }

    @Test
    public void serverErrorStatusReachesTheErrorListener() throws Exception {
        TestSession session = new TestSession(baseUrl());
        // A 500 status with a JSON body still reaches the error listener; the message begins with
        // the exception type and then the HTTP status.
        _status = 500;
        _response = "{\"Message\":\"failed\"}";

        run(GeneratedInlineEducationWebServiceAPI.getApi().getInlineEducationLinkPatientContext(session.patientContext()));

        assertNull(_result);
        assertNotNull(_error);
        assertTrue(_error.getMessage(), _error.getMessage().startsWith(WebServiceExceptionType.WebServerError + ": HTTP 500"));
    }

    @Test
    public void malformedResponseIsReportedAsParsingError() throws Exception {
        TestSession session = new TestSession(baseUrl());
        // The body breaks off inside an array, so parsing fails and the error type is
        // ResponseParsingError rather than a server error.
        _response = "{\"Url\": [";

        run(GeneratedInlineEducationWebServiceAPI.getApi().getInlineEducationLinkPatientContext(session.patientContext()));

        assertNotNull(_error);
        assertTrue(_error.getMessage(), _error.getMessage().startsWith(WebServiceExceptionType.ResponseParsingError.toString()));
    }

    @Test
    public void getRequestSendsItsParametersInTheQueryWithoutBody() throws Exception {
        new TestSession(baseUrl());
        _response = "{\"Url\":\"https://x.example/\"}";
        // Built by hand instead of through a generated API, so the Get request processor can be
        // used on a path under the base URL.
        WebService<WebUrl> service = new WebService<>();
        service.setUrl(baseUrl() + "/list");
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, WebUrl.class, null));
        // The value holds a space and an ampersand, which the query must percent-encode: the
        // server sees a%20b%26c, with the space as %20 rather than +.
        service.addParameter("name", "a b&c");

        run(service);

        assertNull(_error);
        assertEquals("GET", _method);
        assertEquals("/api/list", _path);
        assertEquals("name=a%20b%26c", _query);
        // A GET sends no body and sets no Content-type header.
        assertEquals("", _body);
        assertNull(_requestHeaders.get("Content-type"));
        assertEquals("https://x.example/", ((WebUrl) _result).getUrl());
    }

    @Test
    public void communityHeadersListTheOrganizationsThatFailedToLink() throws Exception {
        // This session has the HAPPY_TOGETHER feature, under which the community headers below are
        // read.
        new TestSession(baseUrl(), SupportedFeature.HAPPY_TOGETHER);
        // The link-status header holds records separated by ~, with fields separated by ^: id,
        // name, a status and a logo URL. Only B2, with status 3, counts as failed; A1, with status
        // 1, does not.
        _responseHeaders = new String[][]{
                {"COMMUNITY_LINK_STATUS", "X-Epic-H2G-CommunityLinkHeader~A1^Clinic A^1^~B2^Clinic B^3^https://b.example/logo.png"},
                {"COMMUNITY_HAS_DXR_LINK", "TRUE"}};
        WebService<WebUrl> service = new WebService<>();
        service.setUrl(baseUrl() + "/results");
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, WebUrl.class, null));

        run(service);

        assertNull(_error);
        List<PEOrganizationInfo> failed = service.getFailedOrganizations();
        assertEquals(1, failed.size());
        assertEquals("B2", failed.get(0).getOrganizationID());
        assertEquals("Clinic B", failed.get(0).getOrganizationName());
        // COMMUNITY_HAS_DXR_LINK set to TRUE makes hasRefreshableOrganizationLink return true.
        assertTrue(service.hasRefreshableOrganizationLink());
    }
}
