package epic.mychart.android.library.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Arrival monitoring (jobs 60, 61 and 63): opting in allows monitoring, whose check reads back the
 * future appointments the appointment list loaded and watches the next one, and opting out stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalMonitoringTest extends PortalTestBase {

    /** Available2017Features with GEOLOCATION_SIGNIN (0x04). */
    private static final String GEOLOCATION = "<Available2017Features>4</Available2017Features>";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ArrivalMonitor.reset();
        server.login(new String[]{"APPTREVIEW", "GEOLOCATIONSELFARRIVAL"}, GEOLOCATION);
        // With the permission granted, the access results below depend on the opt-in calls rather
        // than on location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 86,400,000 ms is 24 hours, so the date is tomorrow's. The pattern fixes the time as a
        // literal, so the result is always 10:00 on that day.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd'T'10:00:00", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L));
        // The appointment carries a department with coordinates, which the monitor needs in order
        // to place a fence.
        String appointment = "<Appointment><CSN>400</CSN><DAT>D400</DAT><Date>" + tomorrow + "</Date>"
                + "<PrimaryProvider><Name>Dr Lee</Name></PrimaryProvider>"
                + "<PrimaryDepartment><Name>North Clinic</Name><Latitude>43.07</Latitude><Longitude>-89.4</Longitude></PrimaryDepartment>"
                + "</Appointment>";
        // The list and details paths answer with the same appointment, so whichever one is read
        // back yields CSN 400.
        server.reply("/Visits/FutureAppointments", "<GetFutureAppointmentsResponse><Appointments>" + appointment
                + "</Appointments></GetFutureAppointmentsResponse>");
        server.reply("/Visits/FutureAppointmentDetails", "<GetFutureAppointmentDetailsResponse>" + appointment
                + "</GetFutureAppointmentDetailsResponse>");
    }

    @After
    public void tearDown() {
        ArrivalMonitor.reset();
    }

    @Test
    public void optingInAllowsMonitoring() throws Exception {
        // Before any opt-in, the access check reports FEATURE_SETTING_DISABLED.
        assertEquals(WPAccessResult.FEATURE_SETTING_DISABLED, WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(app));
        ArrivalMonitor.setGeofenceEnabled(true, app);
        // The first-run offer to turn arrival check-in on has been answered.
        ArrivalMonitor.setDisabledStored(true);
        // Access is asked for only after both calls, the opt-in and the stored answer to the
        // first-run offer, and it is then allowed.
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(app));
    }

    @Test
    public void monitoringWatchesTheAppointmentOfTheLoadedList() throws Exception {
        // A hospital-to-go (0x20) organization, whose appointment list the check reads back.
        server.login(new String[]{"APPTREVIEW", "GEOLOCATIONSELFARRIVAL"}, "<Available2017Features>36</Available2017Features>");
        ArrivalMonitor.setGeofenceEnabled(true, app);
        ArrivalMonitor.setDisabledStored(true);
        // The callback may run on another thread after the call returns, so the response is
        // collected in a list that the poll below watches; errors are ignored.
        List<AppointmentListResponse> lists = new ArrayList<>();
        AppointmentRequests.loadFutureAppointments(new AppointmentRequests.FutureAppointmentsCallback() {
            @Override
            public void onFutureAppointmentsLoaded(AppointmentListResponse response, List<OrganizationInfo> organizations) {
                lists.add(response);
            }

            @Override
            public void onError(ServiceResponse error) {
            }
        });
        PortalStandIn.waitFor(() -> !lists.isEmpty());

        // checkArrival is called only after the list has arrived, since it reads back that loaded
        // list.
        ArrivalMonitor.checkArrival(app);
        // The monitored appointment is set asynchronously, so the test polls until it is non-null.
        PortalStandIn.waitFor(() -> WPAPIAppointmentLocationManager.getCurrentMonitoredAppointment(app) != null);

        assertEquals("400", WPAPIAppointmentLocationManager.getCurrentMonitoredAppointment(app).getCsn());
    }

    @Test
    public void optingOutStopsMonitoring() throws Exception {
        // Opting out here happens without any earlier opt-in in this test, so both checks hold
        // from the disabled state.
        ArrivalMonitor.setGeofenceEnabled(false, app);

        assertEquals(WPAccessResult.FEATURE_SETTING_DISABLED, WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(app));
        assertNull(WPAPIAppointmentLocationManager.getCurrentMonitoredAppointment(app));
    }
}
