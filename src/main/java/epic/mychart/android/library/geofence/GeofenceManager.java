/*
 * Lets screens that change appointments re-register the stored geofences and, if asked, re-check
 * arrival, without needing a context of their own. It does nothing until GeofenceListeners exists
 * in this process, and then uses that instance's application context.
 */
package epic.mychart.android.library.geofence;

/**
 * Entry point for screens that change appointments and need the monitored fences refreshed.
 */
public final class GeofenceManager {

    private GeofenceManager() {
    }

    /**
     * Registers the stored fences with the location services again, so that a fence replaced or
     * dropped since the last registration is monitored as stored.
     *
     * @param checkArrival Whether to also check again, with the last known location, whether the
     *                     user has arrived for the monitored appointment.
     */
    public static void refreshGeofences(boolean checkArrival) {
        // The listeners keep the application context; before any fence was handled in this
        // process, nothing has been registered that could need refreshing.
        GeofenceListeners listeners = GeofenceListeners.peekInstance();
        if (listeners == null) {
            return;
        }
        // Re-registration adds the fences now stored; it does not by itself unregister fences that
        // were dropped from the store.
        listeners.registerStoredFences(listeners.getContext());
        if (checkArrival) {
            // The arrival check runs after re-registration, so it sees the refreshed fences.
            ArrivalMonitor.checkArrival(listeners.getContext());
        }
    }
}
