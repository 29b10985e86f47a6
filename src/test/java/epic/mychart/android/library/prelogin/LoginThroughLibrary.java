/*
 * Provides a one-call login for other tests. It registers successful authenticate and
 * patient-accesses replies on a PortalStandIn, runs AuthenticationService.libraryLogin with a
 * PasscodeLoginTest.Host in place of an activity, and blocks until that host records a result.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.utilities.XmlUtils;

import org.robolectric.RuntimeEnvironment;

/**
 * Logs a patient in through the library's own login (AuthenticationService.libraryLogin) against a
 * portal stand-in, for the tests of the jobs that start after login.
 */
public final class LoginThroughLibrary {

    private LoginThroughLibrary() {
    }

    /**
     * Answers the login with ticket T-1 for account A1 (Pat Doe), logs in as "pat" and waits until
     * the login succeeded.
     *
     * @param portal   The server of the organization.
     * @param extraXml More elements of the AuthenticateResponse (year feature flags ...).
     */
    public static void logIn(PortalStandIn portal, String extraXml) throws InterruptedException {
        // The default accesses reply holds a single patient access for the same account as the
        // login reply, with an empty feature list.
        logIn(portal, extraXml, "<PatientAccesses><PatientAccess><AccountId>A1</AccountId><Name>Pat Doe</Name>"
                + "<EnabledFeatures></EnabledFeatures></PatientAccess></PatientAccesses>");
    }

    /**
     * The same, with the server's reply to the patient-accesses request (the user and proxies).
     */
    public static void logIn(PortalStandIn portal, String extraXml, String accessesXml) throws InterruptedException {
        // extraXml is spliced in just before the closing tag, so it must be whole elements or
        // empty.
        portal.reply("/authenticate", "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket>"
                + "<AccountId>A1</AccountId><Name>Pat Doe</Name><IsPatient>true</IsPatient><DeviceTimeout>15</DeviceTimeout>"
                + "<TicketTimeout>20</TicketTimeout>" + extraXml + "</AuthenticateResponse>");
        portal.reply("/patientAccesses", accessesXml);
        WebServer organization = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>"
                + portal.url("MyChart") + "</Url></WebServer>", "WebServer", WebServer.class);
        PasscodeLoginTest.Host host = new PasscodeLoginTest.Host(RuntimeEnvironment.getApplication());
        AuthenticationService.libraryLogin(host, "pat", "secret", organization, 9);
        PortalStandIn.waitFor(() -> !host.resultCodes.isEmpty());
        // If no result arrived, get(0) throws and the calling test fails; otherwise the first
        // result code must be RESULT_OK.
        assertEquals(Activity.RESULT_OK, (int) host.resultCodes.get(0));
    }
}
