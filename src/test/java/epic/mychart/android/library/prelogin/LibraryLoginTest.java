/*
 * Runs AuthenticationService.libraryLogin against a LoginTestServer, with an organization parsed
 * from XML whose URL is that server's /MyChart. setUp clears the session and queues the patient
 * list reply, and each test then queues its own authenticate reply. A PasscodeLoginTest.Host
 * collects the result codes and results. libraryLogin returns before its work is done, so each
 * test waits for a result code before checking the recorded requests, the session and the saved
 * username.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Logging in with a username and password: the library posts to the organization's server, loads
 * the patients the user may see, starts the session and saves the username; a refused login
 * comes back with its result and starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryLoginTest {

    private LoginTestServer server;
    private Application app;
    /**
     * The organization passed to libraryLogin. Saving the username is checked on this same object.
     */
    private WebServer webServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        SessionStore.clear();
        server = new LoginTestServer();
        webServer = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>"
                + server.url("MyChart") + "</Url></WebServer>", "WebServer", WebServer.class);
        // Both tests serve the patient list, but the refused login must never request it.
        server.reply("/MyChart/patientAccesses", "<PatientAccesses><PatientAccess><AccountId>A1</AccountId>"
                + "<Name>Pat Doe</Name></PatientAccess></PatientAccesses>");
    }

    @After
    public void tearDown() {
        server.stop();
        SessionStore.clear();
    }

    @Test
    public void logsInAndLoadsThePatients() throws Exception {
        // A successful reply carrying a ticket, an account and both timeouts, after which the
        // library loads the patient list.
        server.reply("/MyChart/authenticate", "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket>"
                + "<AccountId>A1</AccountId><Name>Pat Doe</Name><IsPatient>true</IsPatient>"
                + "<DeviceTimeout>15</DeviceTimeout><TicketTimeout>20</TicketTimeout></AuthenticateResponse>");
        PasscodeLoginTest.Host host = new PasscodeLoginTest.Host(app);

        AuthenticationService.libraryLogin(host, "pat", "secret", webServer, 9);
        // libraryLogin returns before the outcome is known, so the test waits until the host has
        // its first result code.
        LoginTestServer.waitFor(() -> !host.resultCodes.isEmpty());

        assertEquals(Activity.RESULT_OK, (int) host.resultCodes.get(0));
        assertTrue(server.requests.contains("POST /MyChart/authenticate"));
        assertTrue(server.requests.contains("GET /MyChart/patientAccesses"));
        // Body index 0 belongs to the authenticate call, which is the first request made.
        assertTrue(server.bodies.get(0).contains("pat"));
        assertTrue(SessionStore.isLoggedIn());
        // The username is saved on the same WebServer object that was passed in.
        assertEquals("pat", webServer.getSavedUsername());
    }

    @Test
    public void aRefusedLoginReportsItsResult() throws Exception {
        // A reply with Status Failed and no ticket is the refusal.
        server.reply("/MyChart/authenticate", "<AuthenticateResponse><Status>Failed</Status></AuthenticateResponse>");
        PasscodeLoginTest.Host host = new PasscodeLoginTest.Host(app);

        AuthenticationService.libraryLogin(host, "pat", "wrong", webServer, 9);
        LoginTestServer.waitFor(() -> !host.resultCodes.isEmpty());

        assertEquals(Activity.RESULT_CANCELED, (int) host.resultCodes.get(0));
        // Along with RESULT_CANCELED, the host receives the LoginResult value Failed.
        assertEquals(AuthenticationService.LoginResult.Failed, host.results.get(0));
        // The patient list is loaded only after a successful authenticate, so it must be absent
        // here.
        assertFalse(server.requests.contains("GET /MyChart/patientAccesses"));
        // A refused login must leave no saved username on the organization.
        assertFalse(webServer.hasSavedUsername());
    }
}
