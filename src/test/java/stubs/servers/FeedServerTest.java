package stubs.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pririza.android.model.Doctor;
import com.pririza.android.web.DataManager;
import com.pririza.android.web.NovantMobileService;
import com.pririza.android.ws.DoctorSpecialtyEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The feed stand-in (stubs/servers/feed_server.py) answers the host app's own feed requests, found
 * through the feed base-URL preference, with data computed from the request and its data file.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedServerTest {

    private StandInServer server;
    private DataManager dataManager;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("feed_server.py");
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DataManager.PREF_FEED_BASE_URL, server.baseUrl + "/").commit();
        // get() reads the preference only when it builds the shared instance.
        Field instance = DataManager.class.getDeclaredField("sDataManager");
        instance.setAccessible(true);
        instance.set(null, null);
        dataManager = DataManager.get(app);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private List<Doctor> searchPediatrics(String start, String count) throws InterruptedException {
        final boolean[] done = {false};
        dataManager.setDoctorSearchResultsListener(() -> done[0] = true);
        // The app's fixed point when no location is chosen.
        dataManager.fetchDoctorSearchResults("physicianSearch", "36.09986", "-80.24422", "", "Pediatrics", "", start, count);
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the doctor search did not finish", done[0]);
        return dataManager.getDoctors();
    }

    @Test
    public void answersTheSpecialtyListAndPagesADoctorSearchByDistance() throws Exception {
        ArrayList<DoctorSpecialtyEntry> specialties = NovantMobileService.getInstance().getDoctorCategoryList();
        assertNotNull(specialties);
        List<String> names = new ArrayList<>();
        for (DoctorSpecialtyEntry entry : specialties) {
            names.add(entry.categoryName);
        }
        assertTrue(names.contains("Pediatrics"));
        assertTrue(names.contains("Cardiology"));
        assertEquals(names.size(), new java.util.HashSet<>(names).size());

        List<Doctor> first = searchPediatrics("1", "1");
        assertEquals(1, first.size());
        assertEquals("Raman", first.get(0).getLastName());
        // The nearer of her two offices is the primary one; the other is listed as another location.
        assertEquals("3001", first.get(0).getLocationId());
        assertEquals("3003", first.get(0).getOtherLocations().get(0).getLocationId());

        List<Doctor> second = searchPediatrics("2", "25");
        assertEquals(1, second.size());
        assertEquals("Ngata", second.get(0).getLastName());
        assertTrue(second.get(0).getDistance() > first.get(0).getDistance());
    }
}
