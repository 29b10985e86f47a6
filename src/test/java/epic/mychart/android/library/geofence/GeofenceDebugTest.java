/*
 * Stores one geofence in the process-wide GeofenceStore, then shows AllGeofencesDebugFragment in a
 * plain AppCompat host activity. The test checks that the fragment's recycler view has an adapter
 * with at least one row and is visible. The fence must be committed before show() is called so
 * that the screen finds it when it builds its list.
 */
package epic.mychart.android.library.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The geofence debug screen (job 64): it lists the stored fences.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceDebugTest {

    /**
     * commitNow attaches the fragment and creates its view synchronously, and the looper idle then
     * runs any work the fragment posted, so requireView and the adapter are ready when the method
     * returns.
     */
    private static AllGeofencesDebugFragment show() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        AllGeofencesDebugFragment fragment = new AllGeofencesDebugFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void theStoredFencesAreListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The store is a process-wide singleton, so fences from other tests may remain; that is
        // why the row count is checked with at least 1 rather than an exact number.
        GeofenceStore store = GeofenceStore.getInstance();
        // The fence is valid from one minute ago to one hour ahead, with a radius of 150.
        store.addFence(context, new BaseGeofence("org|42", "org", new LatLng(43.07, -89.4),
                new Date(System.currentTimeMillis() - 60_000L), new Date(System.currentTimeMillis() + 3_600_000L), 150));
        // The added fence is committed before the screen is shown.
        store.commitPending(context);

        AllGeofencesDebugFragment fragment = show();

        RecyclerView list = fragment.requireView().findViewById(R.id.wp_fragment_all_geofences_geofenceRecyclerView);
        assertNotNull(list.getAdapter());
        assertTrue(list.getAdapter().getItemCount() >= 1);
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
