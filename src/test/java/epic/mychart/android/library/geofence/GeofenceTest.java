/*
 * Exercises the geofence model without a device. A timed fence is stored and loaded back through
 * GeofenceStore and probed around its period. An appointment fence is built from the JSON keys its
 * constructor reads. Check-in replies are parsed with XmlUtils into statuses. Two appointment
 * fences, one current and one past, are passed to GeofenceListeners.handleTransition while a
 * static arrival listener records which fences reach ArrivalMonitor; the finally block removes
 * that listener so later tests receive nothing.
 */
package epic.mychart.android.library.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 61 and 62 (monitor the next appointment, check in on arrival): fences keep their valid
 * period when stored, and the check-in reply decides the next step.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    @Test
    public void timedFenceKeepsItsPeriodInStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The two fixed instants lie 1,800,000 ms apart, so the fence is valid for 30 minutes.
        Date start = new Date(1_900_000_000_000L);
        Date end = new Date(1_900_001_800_000L);
        BaseGeofence fence = new BaseGeofence("org|42", "org", new LatLng(43.07, -89.4), start, end, 150);

        GeofenceStore store = GeofenceStore.getInstance();
        // The store is shared by the process; drop a fence of this ID left by an earlier test.
        store.queueRemoval(context, "org|42");
        // The queued removal takes effect only when it is applied, before the new fence is added.
        store.applyRemovals(context);
        store.addFence(context, fence);
        store.commitPending(context);

        MyChartGeofence loaded = store.loadFence(context, "org|42");
        // The reloaded fence must keep its concrete type, not only its ID.
        assertTrue(loaded instanceof BaseGeofence);
        // 1,900,000,900,000 is 15 minutes after the start, which is inside the period.
        assertTrue(((BaseGeofence) loaded).isValidAt(new Date(1_900_000_900_000L)));
        // One millisecond after the end, the fence is no longer valid; the exact end instant
        // itself is not probed.
        assertFalse(((BaseGeofence) loaded).isValidAt(new Date(1_900_001_800_001L)));
        // One millisecond before the start, the fence is not yet valid.
        assertFalse(((BaseGeofence) loaded).isValidAt(new Date(1_899_999_999_999L)));
    }

    @Test
    public void appointmentFenceKeepsAppointmentTimeForSameAppointmentCheck() throws Exception {
        JSONObject json = new JSONObject();
        json.put("fence.orgid", "org");
        json.put("fence.lat", 43.07);
        json.put("fence.long", -89.4);
        json.put("fence.radius", 100.0);
        json.put("fence.delay", 60000);
        json.put("fence.start", 1_900_000_000_000L);
        json.put("fence.end", 1_900_001_800_000L);
        json.put("fence.csn", "42");
        json.put("fence.wprId", "W1");

        // The ID "org|42" joins the JSON's fence.orgid and fence.csn with a bar.
        AppointmentGeofence fence = new AppointmentGeofence("org|42", json);

        assertEquals(MyChartGeofence.FenceType.APPOINTMENT, fence.getFenceType());
        assertEquals("42", fence.getCsn());
        // The start time comes straight from fence.start.
        assertEquals(new Date(1_900_000_000_000L), fence.getStartTime());
        // ArrivalMonitor compares this with the appointment's time to keep an unchanged fence.
        assertEquals(new Date(1_900_001_800_000L), fence.getAppointmentDate());
    }

    @Test
    public void checkInReplyGivesNextStep() {
        CheckInAppointmentResponse seated = XmlUtils.parseObject(
                "<CheckInAppointmentResponse><Status>1</Status><Message>Take a seat</Message></CheckInAppointmentResponse>",
                "CheckInAppointmentResponse", CheckInAppointmentResponse.class);
        // A numeric status of 1 maps to SIT_DOWN, and the Message element is kept as text.
        assertEquals(CheckInAppointmentResponse.Status.SIT_DOWN, seated.getStatus());
        assertEquals("Take a seat", seated.getMessage());

        CheckInAppointmentResponse steps = XmlUtils.parseObject(
                "<CheckInAppointmentResponse><Status>AdditionalSteps</Status><IsECheckInAllowed>true</IsECheckInAllowed></CheckInAppointmentResponse>",
                "CheckInAppointmentResponse", CheckInAppointmentResponse.class);
        // A status given by name, "AdditionalSteps", is also accepted and maps to
        // ADDITIONAL_STEPS.
        assertEquals(CheckInAppointmentResponse.Status.ADDITIONAL_STEPS, steps.getStatus());
        assertTrue(steps.isEcheckInAllowed());

        CheckInAppointmentResponse unknown = XmlUtils.parseObject(
                "<CheckInAppointmentResponse><Status>99</Status></CheckInAppointmentResponse>",
                "CheckInAppointmentResponse", CheckInAppointmentResponse.class);
        // An unknown status is handled as an error, which blacklists the appointment.
        assertEquals(CheckInAppointmentResponse.Status.ERROR, unknown.getStatus());
    }

    @Test
    public void transitionReachesArrivalOnlyWithinFencePeriod() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<MyChartGeofence> arrivals = new ArrayList<>();
        // The listener is static, so the finally block below clears it even when an assertion
        // fails.
        ArrivalMonitor.setArrivalListener(new GeofenceListeners.ArrivalCallback() {
            @Override
            public void onArrival(Context arrivalContext, MyChartGeofence geofence) {
                arrivals.add(geofence);
            }
        });
        try {
            long now = System.currentTimeMillis();
            // The current fence runs from 10 minutes before now to 10 minutes after, and the past
            // fence from 2 hours ago to 1 hour ago.
            AppointmentGeofence current = new AppointmentGeofence("org|1", fenceJson("1", now - 600_000L, now + 600_000L));
            AppointmentGeofence past = new AppointmentGeofence("org|2", fenceJson("2", now - 7_200_000L, now - 3_600_000L));

            GeofenceListeners listeners = GeofenceListeners.getInstance(context);
            // Both fences go straight to handleTransition without being stored first.
            listeners.handleTransition(context, current);
            listeners.handleTransition(context, past);

            // Only the current fence arrives, which shows the fence period gates the arrival.
            assertEquals(1, arrivals.size());
            assertEquals("1", ((AppointmentGeofence) arrivals.get(0)).getCsn());
        } finally {
            ArrivalMonitor.setArrivalListener(null);
        }
    }

    /**
     * Builds appointment-fence JSON with a fixed location, a radius of 100 and a delay of 60,000
     * for the given CSN and period. When PatientContext2 has no current organization, "org" is
     * used instead.
     */
    private static JSONObject fenceJson(String csn, long start, long end) throws Exception {
        JSONObject json = new JSONObject();
        // Arrivals pass only for fences of the organization in scope (set when the host app
        // starts the library), so the fences belong to it.
        String org = PatientContext2.getCurrentOrgId();
        json.put("fence.orgid", org != null ? org : "org");
        json.put("fence.lat", 43.07);
        json.put("fence.long", -89.4);
        json.put("fence.radius", 100.0);
        json.put("fence.delay", 60000);
        json.put("fence.start", start);
        json.put("fence.end", end);
        json.put("fence.csn", csn);
        json.put("fence.wprId", "W1");
        return json;
    }
}
