/*
 * Runs TelemedicineHelper's three calls for one telemedicine appointment against a test server
 * that records each request's line and body. A fresh server is created and logged in with
 * APPTREVIEW before every test and stopped after it. The appointment is parsed from XML with CSN
 * 300 and DAT D300. Each call gets an Answer that stores whichever callback fires; the test blocks
 * on it, then checks the reply and the request that produced it. Requests are checked by index, so
 * the calls must run in this order.
 */
package epic.mychart.android.library.telemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 53 (start a video visit) against a portal server on 127.0.0.1: the provider's status is
 * asked by the visit's CSN, the visit is started by its DAT, and hanging up reports the room's
 * status.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitStartTest {

    private PortalStandIn server;
    private Appointment visit;

    @Before
    public void setUp() throws Exception {
        server = new PortalStandIn();
        server.login(new String[]{"APPTREVIEW"}, "");
        // CSN 300 and DAT D300 are the values the requests below must carry in their bodies.
        visit = XmlUtils.parse("<Appointment><CSN>300</CSN><DAT>D300</DAT><IsTelemedicine>true</IsTelemedicine></Appointment>",
                "Appointment", Appointment.class);
    }

    @After
    public void tearDown() {
        // Each test creates its own server, so each one is stopped here.
        server.stop();
    }

    /**
     * Records the answer of a request: its response, or its error ("null error" for none).
     */
    private static final class Answer implements TelemedicineHelper.ProviderStatusCallback,
            TelemedicineHelper.VideoInitCallback, TelemedicineHelper.HangupListener {
        /**
         * One slot serves all four callbacks; await ends on the first non-null value stored.
         */
        private final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onResponse(@NonNull GetProviderStatusResponse response) {
            value.set(response);
        }

        @Override
        public void onResponse(@NonNull InitVideoResponse response) {
            value.set(response);
        }

        @Override
        public void onResponse(@NonNull String response) {
            value.set(response);
        }

        @Override
        public void onError(@Nullable ServiceResponse error) {
            // A null error is stored as a string so await still ends; storing null would leave it
            // waiting until the wait gives up.
            value.set(error == null ? "null error" : error);
        }

        /** Waits for the answer and returns it. */
        Object await() throws InterruptedException {
            PortalStandIn.waitFor(() -> value.get() != null);
            return value.get();
        }
    }

    /** Asserts that the request at the index ends with the text and its body holds the part. */
    private void assertSent(int index, String requestEnd, String bodyPart) {
        // On failure the whole request list, or that request's body, is shown as the message.
        assertTrue(server.requests.toString(), server.requests.get(index).endsWith(requestEnd));
        assertTrue(server.bodies.get(index), server.bodies.get(index).contains(bodyPart));
    }

    @Test
    public void aVisitStartsWhenTheProviderIsReadyAndHangingUpIsReported() throws Exception {
        server.reply("/Telemedicine/GetProviderStatus", "<GetProviderStatusResponse><IsProviderReady>true</IsProviderReady></GetProviderStatusResponse>");
        Answer status = new Answer();
        TelemedicineHelper.getProviderStatus(visit, status);
        Object ready = status.await();
        assertTrue(String.valueOf(ready), ((GetProviderStatusResponse) ready).isProviderReady());
        // Index 0 is the status request, so the setUp login has left nothing in the list; the
        // status goes to the 2019 service path with the CSN in its body.
        assertSent(0, "POST /MyChart/MobileServices_2019/0/Telemedicine/GetProviderStatus", "300");

        server.reply("/Telemedicine/Initialize", "<InitializeResponse><Success>true</Success><VideoVisitKey>ROOM-1</VideoVisitKey></InitializeResponse>");
        Answer started = new Answer();
        TelemedicineHelper.initVideoVisit(visit, started);
        assertEquals("ROOM-1", ((InitVideoResponse) started.await()).getSessionId());
        // Initialize goes to the 2013 service path and carries the DAT rather than the CSN.
        assertSent(1, "POST /MyChart/MobileServices_2013/0/Telemedicine/Initialize", "D300");

        server.reply("/Telemedicine/SetConnectionStatus", "<SetConnectionStatusResponse/>");
        Answer hungUp = new Answer();
        TelemedicineHelper.reportHangup(visit, "ROOM-1", hungUp);
        // Only the fact that some hangup callback fired is awaited; its content is not checked,
        // only that the room key was sent.
        hungUp.await();
        assertSent(2, "/Telemedicine/SetConnectionStatus", "ROOM-1");
    }

    @Test
    public void aFailedStatusRequestReachesTheCaller() throws Exception {
        // A 500 reply must reach onError with a real ServiceResponse; a null error would arrive as
        // the string instead and fail the instanceof check.
        server.fail("/Telemedicine/GetProviderStatus", 500);
        Answer status = new Answer();
        TelemedicineHelper.getProviderStatus(visit, status);
        Object answer = status.await();
        assertTrue(String.valueOf(answer), answer instanceof ServiceResponse);
    }
}
