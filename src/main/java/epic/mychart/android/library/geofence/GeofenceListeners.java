/*
 * Keeps GeofenceStore and the location services' registered fences in step and routes fence
 * arrivals. Add and remove calls first change the store, then register or unregister with the
 * GeofencingClient; registration only happens with the fine-location permission. All registered
 * fences share one broadcast PendingIntent aimed at GeofenceTransitionReceiver, which loads the
 * crossed fence from the store and calls handleTransition. handleTransition drops timed fences
 * outside their period and sends appointment fences to ArrivalMonitor, other fences to their own
 * onArrival.
 */
package epic.mychart.android.library.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import epic.mychart.android.library.utilities.PermissionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Keeps the stored geofences (GeofenceStore) and the fences registered with the location services
 * in step, and hands fence transitions to the arrival listener.
 */
public class GeofenceListeners {

    /**
     * Told when the device arrives in a monitored geofence.
     */
    public interface ArrivalCallback {
        void onArrival(Context context, MyChartGeofence geofence);
    }

    /**
     * Created on first getInstance and kept for the process; peekInstance lets GeofenceManager
     * tell whether any fence was handled yet.
     */
    private static GeofenceListeners s_instance;

    private final Context appContext;
    private final GeofencingClient client;
    /**
     * Built once and reused, so every registration and the remove-all in stopMonitoring use the
     * same intent.
     */
    private PendingIntent transitionIntent;

    private GeofenceListeners(Context context) {
        // The application context is kept so the singleton never holds an activity; the given
        // context is used only when it has none.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        client = LocationServices.getGeofencingClient(appContext);
    }

    /**
     * Get the shared instance for the application.
     *
     * @param context Any context of the application.
     * @return The shared instance.
     */
    public static synchronized GeofenceListeners getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new GeofenceListeners(context);
        }
        return s_instance;
    }

    /**
     * Same as {@link #getInstance(Context)}.
     */
    public static GeofenceListeners getListeners(Context context) {
        return getInstance(context);
    }

    /**
     * The instance made so far, or null if no fence has been handled in this process yet.
     */
    static synchronized GeofenceListeners peekInstance() {
        return s_instance;
    }

    /**
     * The application context the instance was made with.
     */
    Context getContext() {
        return appContext;
    }

    /**
     * Stores the fence and registers it with the location services.
     *
     * @param context The current context.
     * @param fence   The fence to monitor.
     */
    public void addFence(Context context, MyChartGeofence fence) {
        // The fence is committed to the store before registering, because a transition is resolved
        // by loading the fence from the store by request ID.
        GeofenceStore store = GeofenceStore.getInstance();
        store.addFence(context, fence);
        store.commitPending(context);
        register(Collections.singletonList(fence));
    }

    /**
     * Removes the stored fence with the given ID and stops monitoring it.
     *
     * @param context   The current context.
     * @param requestId The request ID of the fence.
     */
    public void removeFence(Context context, String requestId) {
        GeofenceStore store = GeofenceStore.getInstance();
        store.queueRemoval(context, requestId);
        store.applyRemovals(context);
        // Removing by request ID stops only this fence; others registered with the shared intent
        // stay monitored.
        client.removeGeofences(Collections.singletonList(requestId));
    }

    /**
     * Removes every stored fence and stops all monitoring.
     *
     * @param context The current context.
     */
    public void stopMonitoring(Context context) {
        GeofenceStore store = GeofenceStore.getInstance();
        // Reloaded from storage so fences stored by another path are also removed.
        store.reloadFences(context);
        for (MyChartGeofence fence : store.getActiveFences()) {
            if (fence != null) {
                // Removals are only queued while the active fences are walked, then applied
                // together after the loop.
                store.queueRemoval(context, fence.getRequestId());
            }
        }
        store.applyRemovals(context);
        // Removing by the shared PendingIntent unregisters every fence registered through this
        // class, including ones no longer stored.
        client.removeGeofences(getTransitionIntent());
    }

    /**
     * Adds a fence made on the debug screen.
     */
    public void addGeofence(Activity activity, MyChartGeofence fence) {
        addFence(activity, fence);
    }

    /**
     * Removes all fences from the debug screen.
     */
    public void deleteAllGeofences(Activity activity) {
        stopMonitoring(activity);
    }

    /**
     * Handles the stored fence with the given ID as if the device had arrived in it (debug
     * screen).
     *
     * @param activity  The current screen.
     * @param requestId The request ID of the fence.
     */
    public void handleGeofenceSelected(Activity activity, String requestId) {
        MyChartGeofence fence = GeofenceStore.getInstance().loadFence(activity, requestId);
        if (fence != null) {
            handleTransition(activity, fence);
        }
    }

    /**
     * Whether the last known location lies in a stored fence that is valid now.
     *
     * @param context The current context.
     * @return true if the device is inside such a fence.
     */
    public boolean isInsideValidGeofence(Context context) {
        LocationTracker tracker = LocationTracker.getInstance(context);
        // The tracker's last location is refreshed before the check; each stored fence then must
        // both contain that location and be within its valid period.
        tracker.updateLastLocation();
        Location location = tracker.getLastLocation();
        GeofenceStore store = GeofenceStore.getInstance();
        store.reloadFences(context);
        for (MyChartGeofence fence : store.getActiveFences()) {
            if (fence != null && fence.isWithinRadius(location) && isValidNow(fence)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers all stored fences with the location services again.
     *
     * @param context The current context.
     */
    void registerStoredFences(Context context) {
        GeofenceStore store = GeofenceStore.getInstance();
        // Fences are reloaded and null entries dropped before registering them again as one
        // request.
        store.reloadFences(context);
        List<MyChartGeofence> fences = new ArrayList<>();
        for (MyChartGeofence fence : store.getActiveFences()) {
            if (fence != null) {
                fences.add(fence);
            }
        }
        register(fences);
    }

    /**
     * Hands a fence the device has arrived in to the arrival listener. Appointment fences go
     * through ArrivalMonitor; a timed fence outside its period is ignored.
     *
     * @param context The context of the transition.
     * @param fence   The fence that was crossed.
     */
    void handleTransition(Context context, MyChartGeofence fence) {
        // A timed fence crossed outside its period is ignored here, so neither ArrivalMonitor nor
        // onArrival sees it.
        if (!isValidNow(fence)) {
            return;
        }
        if (fence instanceof AppointmentGeofence) {
            ArrivalMonitor.handleArrival(context, (AppointmentGeofence) fence);
        } else {
            fence.onArrival(context);
        }
    }

    private static boolean isValidNow(MyChartGeofence fence) {
        // Only BaseGeofence has a period; any other fence counts as valid at all times.
        return !(fence instanceof BaseGeofence) || ((BaseGeofence) fence).isValidAt(new Date());
    }

    private void register(List<MyChartGeofence> fences) {
        // Without the location permission the fences stay stored only; ArrivalMonitor still
        // compares them with the last known location.
        if (fences.isEmpty() || !PermissionHelper.hasPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        // Initial triggers for enter and dwell make a device already inside a fence at
        // registration get a transition at once, instead of only after leaving and coming back.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
        for (MyChartGeofence fence : fences) {
            builder.addGeofence(fence.buildGeofence());
        }
        try {
            // The location services may still throw if the permission is taken back between the
            // check and this call.
            client.addGeofences(builder.build(), getTransitionIntent());
        } catch (SecurityException ex) {
            // The permission was withdrawn meanwhile; the fences stay stored only.
        }
    }

    private synchronized PendingIntent getTransitionIntent() {
        if (transitionIntent == null) {
            Intent intent = new Intent(appContext, GeofenceTransitionReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) {
                // The location services fill in the transition, so the intent must stay mutable.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same
            // broadcast, so all fences report to one receiver.
            transitionIntent = PendingIntent.getBroadcast(appContext, 0, intent, flags);
        }
        return transitionIntent;
    }
}
