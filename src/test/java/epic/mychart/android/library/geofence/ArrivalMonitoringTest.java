package epic.mychart.android.library.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Arrival monitoring (jobs 60, 61 and 63): opting in allows monitoring, whose check reads the
 * future appointments from the cache only, and opting out stops it.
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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd'T'10:00:00", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L));
        String appointment = "<Appointment><CSN>400</CSN><DAT>D400</DAT><Date>" + tomorrow + "</Date>"
                + "<PrimaryProvider><Name>Dr Lee</Name></PrimaryProvider>"
                + "<PrimaryDepartment><Name>North Clinic</Name><Latitude>43.07</Latitude><Longitude>-89.4</Longitude></PrimaryDepartment>"
                + "</Appointment>";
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
        assertEquals(WPAccessResult.FEATURE_SETTING_DISABLED, WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(app));
        ArrivalMonitor.setGeofenceEnabled(true, app);
        // The first-run offer to turn arrival check-in on has been answered.
        ArrivalMonitor.setDisabledStored(true);
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(app));
    }

    @Test
    public void optingOutStopsMonitoring() throws Exception {
        ArrivalMonitor.setGeofenceEnabled(false, app);

        assertEquals(WPAccessResult.FEATURE_SETTING_DISABLED, WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(app));
        assertNull(WPAPIAppointmentLocationManager.getCurrentMonitoredAppointment(app));
    }
}
