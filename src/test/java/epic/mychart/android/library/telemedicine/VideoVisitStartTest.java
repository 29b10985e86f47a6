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
        visit = XmlUtils.parse("<Appointment><CSN>300</CSN><DAT>D300</DAT><IsTelemedicine>true</IsTelemedicine></Appointment>",
                "Appointment", Appointment.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aVisitStartsWhenTheProviderIsReadyAndHangingUpIsReported() throws Exception {
        server.reply("/Telemedicine/GetProviderStatus", "<GetProviderStatusResponse><IsProviderReady>true</IsProviderReady></GetProviderStatusResponse>");
        final AtomicReference<Object> status = new AtomicReference<>();
        TelemedicineHelper.getProviderStatus(visit, new TelemedicineHelper.ProviderStatusCallback() {
            @Override
            public void onResponse(@NonNull GetProviderStatusResponse response) {
                status.set(response);
            }

            @Override
            public void onError(@NonNull ServiceResponse error) {
                status.set("error");
            }
        });
        PortalStandIn.waitFor(() -> status.get() != null);
        assertTrue(String.valueOf(status.get()), ((GetProviderStatusResponse) status.get()).isProviderReady());
        assertEquals("POST /MyChart/MobileServices_2019/0/Telemedicine/GetProviderStatus", server.requests.get(0));
        assertTrue(server.bodies.get(0), server.bodies.get(0).contains("300"));

        server.reply("/Telemedicine/Initialize", "<InitializeResponse><Success>true</Success><VideoVisitKey>ROOM-1</VideoVisitKey></InitializeResponse>");
        final AtomicReference<Object> started = new AtomicReference<>();
        TelemedicineHelper.initVideoVisit(visit, new TelemedicineHelper.VideoInitCallback() {
            @Override
            public void onResponse(@NonNull InitVideoResponse response) {
                started.set(response);
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                started.set("error");
            }
        });
        PortalStandIn.waitFor(() -> started.get() != null);
        assertEquals("ROOM-1", ((InitVideoResponse) started.get()).getSessionId());
        assertEquals("POST /MyChart/MobileServices_2013/0/Telemedicine/Initialize", server.requests.get(1));
        assertTrue(server.bodies.get(1), server.bodies.get(1).contains("D300"));

        server.reply("/Telemedicine/SetConnectionStatus", "<SetConnectionStatusResponse/>");
        final AtomicReference<Object> hungUp = new AtomicReference<>();
        TelemedicineHelper.reportHangup(visit, "ROOM-1", new TelemedicineHelper.HangupListener() {
            @Override
            public void onResponse(@NonNull String response) {
                hungUp.set(response);
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                hungUp.set("error");
            }
        });
        PortalStandIn.waitFor(() -> hungUp.get() != null);
        assertTrue(server.requests.get(2), server.requests.get(2).endsWith("/Telemedicine/SetConnectionStatus"));
        assertTrue(server.bodies.get(2), server.bodies.get(2).contains("ROOM-1"));
    }

    @Test
    public void aFailedStatusRequestReachesTheCaller() throws Exception {
        server.fail("/Telemedicine/GetProviderStatus", 500);
        final AtomicReference<Object> status = new AtomicReference<>();
        TelemedicineHelper.getProviderStatus(visit, new TelemedicineHelper.ProviderStatusCallback() {
            @Override
            public void onResponse(@NonNull GetProviderStatusResponse response) {
                status.set(response);
            }

            @Override
            public void onError(@NonNull ServiceResponse error) {
                status.set(error == null ? "null error" : error);
            }
        });
        PortalStandIn.waitFor(() -> status.get() != null);
        assertTrue(String.valueOf(status.get()), status.get() instanceof ServiceResponse);
    }
}
