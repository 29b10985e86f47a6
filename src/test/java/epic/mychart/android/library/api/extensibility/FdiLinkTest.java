/*
 * Checks, against a PortalStandIn server, that WPAPIFDILink.getUrlString hands the host the link
 * the server sends back and reports a failure when the reply has none. Each step of the test first
 * sets the server's reply for the extensible-link path. It then calls getUrlString with a Result
 * callback and polls with waitFor until either callback slot is filled. setUp makes a new server
 * for every test. tearDown stops the idle and session timers before the server, so none of them
 * outlives the test.
 */
package epic.mychart.android.library.api.extensibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.prelogin.LoginThroughLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A host asks the library for the URL of an extensible (FDI) link of a patient: the link id and
 * the host's context values go to the server, whose link comes back to the host; a reply without
 * a link is a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class FdiLinkTest {

    private PortalStandIn server;

    @Before
    public void setUp() throws IOException {
        server = new PortalStandIn();
    }

    @After
    public void tearDown() {
        IdleTimerManager.stop();
        SessionTimeoutTimer.cancelTimer();
        server.stop();
    }

    /**
     * Collects whichever callback the library calls. A slot that is still null means that callback
     * has not happened yet. AtomicReference is used because the answer may arrive on a thread
     * other than the test's.
     */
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

    @Test
    public void theLinkOfThePatientComesBackToTheHost() throws Exception {
        LoginThroughLibrary.logIn(server, "");
        IWPPatient patient = WPAPIPatientManager.getCurrentPatient();

        // The reply is set before the call, so it is in place when getUrlString sends its request.
        server.reply("/Extensibility/GetExtensibleLink",
                "<GetExtensibleLinkResponse><Link>https://diary.example.org/open?p=A1</Link></GetExtensibleLinkResponse>");
        Result found = new Result();
        WPAPIFDILink.getUrlString(patient, "DIARY", Collections.singletonMap("Source", "HostApp"), found);
        // Waiting on either slot stops the test from waiting out the full timeout when the library
        // fails instead of succeeding; the assertNull below then reports that failure.
        PortalStandIn.waitFor(() -> found.url.get() != null || found.error.get() != null);
        assertNull(found.error.get());
        assertEquals("https://diary.example.org/open?p=A1", found.url.get());
        // The recorded request body shows that the link id travels in an fdiID element and that
        // both the key and the value of the context map are sent.
        String request = server.bodyOf("/Extensibility/GetExtensibleLink");
        assertTrue(request, request.contains("<fdiID>DIARY</fdiID>") && request.contains("Source") && request.contains("HostApp"));

        // The new reply has an empty response element with no Link child, which drives the failure
        // path; this call uses the overload without a context map.
        server.reply("/Extensibility/GetExtensibleLink", "<GetExtensibleLinkResponse></GetExtensibleLinkResponse>");
        Result missing = new Result();
        WPAPIFDILink.getUrlString(patient, "NOSUCH", missing);
        PortalStandIn.waitFor(() -> missing.url.get() != null || missing.error.get() != null);
        assertNull(missing.url.get());
        // A reply without a link comes back as GENERIC_FAILURE, and onSucceeded is never called,
        // so the url slot stays null.
        assertEquals(WPError.WPErrorType.GENERIC_FAILURE, missing.error.get().getErrorType());
    }
}
