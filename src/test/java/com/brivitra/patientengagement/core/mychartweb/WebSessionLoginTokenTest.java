/*
 * Checks the login-token request made before a logged-in web page opens. A local HTTP server
 * records the request path and body and answers with a redirect that asks for an SSO post with two
 * parameters. The test builds page arguments from a TestSession, runs the helper, idles the main
 * looper until its completion listener stores the result, and then checks both the outgoing JSON
 * and how the reply decodes.
 */
package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Opening a logged-in MyChart page first asks the server for a login token of the page's mode.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSessionLoginTokenTest {

    private HttpServer _server;
    /**
     * Written by the server's handler thread and read by the test thread.
     */
    private volatile String _path;
    private volatile String _body;
    private GetLoginTokenResponse _response;

    @After
    public void stop() {
        // The server is created inside the test, so it is null if the test failed before creating
        // it.
        if (_server != null) {
            _server.stop(0);
        }
        ContextProvider.get().clearContext();
    }

    @Test
    public void loginTokenRequestCarriesModeAndParametersAndItsSsoPostIsEncoded() throws Exception {
        // The space in the value a b tests how the SSO post data is encoded.
        final byte[] response = ("{\"RedirectURL\":\"https://mychart.example/sso\",\"IsSSOPost\":true,"
                + "\"SSOParams\":[{\"Name\":\"token\",\"Value\":\"a b\"},{\"Name\":\"mode\",\"Value\":\"patienteducation\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port, which is passed on through the TestSession URL.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            _path = exchange.getRequestURI().getPath();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads the request body until read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            _body = body.toString("UTF-8");
            exchange.sendResponseHeaders(200, response.length);
            OutputStream out = exchange.getResponseBody();
            out.write(response);
            out.close();
        });
        _server.start();
        // No features are needed; the request is sent to the /ic path of this local URL.
        TestSession session = new TestSession("http://127.0.0.1:" + _server.getAddress().getPort() + "/ic");
        // The request below shows lang placed after the single caller parameter iedID=77.
        MyChartWebArgs args = new MyChartWebArgs(ContextProvider.get().getContext(session.organization, session.user),
                session.patientContext(), "patienteducation",
                new ArrayList<>(Collections.singletonList(new Parameter("iedID", "77"))));

        // run() finishes in the background, and the completion listener is the only place
        // _response gets set.
        WebSessionWebServiceAPIHelper.getLoginToken(args)
                .setCompleteListener(result -> _response = result)
                .run();
        // The 10-second deadline stops the wait if no result arrives; the assertions then fail on
        // a null _response.
        long end = System.currentTimeMillis() + 10000;
        while (_response == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The /ic comes from the session URL, and the 3 matches TestSession.Patient's index.
        assertEquals("/ic_2015/3/GetMyChartLoginToken", _path);
        JsonObject body = new JsonParser().parse(_body).getAsJsonObject();
        assertEquals("patienteducation", body.get("Mode").getAsString());
        JsonArray parameters = body.get("Parameters").getAsJsonArray();
        assertEquals("iedID", parameters.get(0).getAsJsonObject().get("Name").getAsString());
        assertEquals("77", parameters.get(0).getAsJsonObject().get("Value").getAsString());
        // The en-US value equals TestSession.User.getLocaleString, and it comes after the caller's
        // own parameter.
        assertEquals("lang", parameters.get(1).getAsJsonObject().get("Name").getAsString());
        assertEquals("en-US", parameters.get(1).getAsJsonObject().get("Value").getAsString());

        assertTrue(_response.isSSOPost());
        assertEquals("https://mychart.example/sso", _response.getRedirectURL());
        // The pairs are joined with an ampersand in reply order, and the space in a b becomes %20.
        assertEquals("token=a%20b&mode=patienteducation", _response.getUriEncodedSsoPostData());
    }
}
