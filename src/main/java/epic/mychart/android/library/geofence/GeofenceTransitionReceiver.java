/*
 * Handles the broadcast sent through GeofenceListeners' shared PendingIntent. Errored or empty
 * events and exit transitions are ignored; for an enter or dwell, each triggering fence is looked
 * up in GeofenceStore by request ID and passed to GeofenceListeners.handleTransition, which checks
 * its period and routes it.
 */
package epic.mychart.android.library.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions that the location services report for the fences
 * registered by GeofenceListeners, and hands each crossed fence to its arrival handling.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            return;
        }
        int transition = event.getGeofenceTransition();
        // Exits and other transitions are dropped; only entering or dwelling counts as arriving.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            return;
        }
        GeofenceListeners listeners = GeofenceListeners.getInstance(context);
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // A fence registered but since removed from the store loads as null and is skipped.
            MyChartGeofence fence = GeofenceStore.getInstance().loadFence(context, geofence.getRequestId());
            if (fence != null) {
                listeners.handleTransition(context, fence);
            }
        }
    }
}
