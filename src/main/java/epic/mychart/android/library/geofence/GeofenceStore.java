package epic.mychart.android.library.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import epic.mychart.android.library.utilities.Base64Codec;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles storage, creation, and saving of geofences for the ArrivalMonitor.
 *
 */
public class GeofenceStore
{
    /**
     * Names the legacy preferences file opened as defaultPrefs.
     */
    private final String className = GeofenceStore.class.getName();
    /**
     * getInstance callers share this instance, so the pending queues are shared across the app.
     */
    private static final GeofenceStore sharedInstance = new GeofenceStore();

    private final String storeName = "epic.mychart.android.library.geofence.GeofenceStore";
    private SharedPreferences geofencePrefs;

    /**
     * Keep this here for now in case there are any legacy fences waiting to be picked up.
     */
    private SharedPreferences defaultPrefs;

    /**
     * activeFences is rebuilt from storage by reloadFences. The two pending lists hold changes
     * until commitPending and applyRemovals.
     */
    private List<MyChartGeofence> activeFences;
    private List<MyChartGeofence> pendingFences;
    private List<String> pendingRemovals;

    /**
     * Get the GeofenceStore for the application.
     *
     * @return The shared store instance.
     */
    public static GeofenceStore getInstance()
    {
        return sharedInstance;
    }

    /**
     * Initialize a new, empty GeofenceStore.
     *
     */
    public GeofenceStore()
    {
        activeFences = new ArrayList<>();
        pendingFences = new ArrayList<>();
        pendingRemovals = new ArrayList<>();
    }

    // region Accessors

    /**
     * Return a list of all fences currently in the queue.
     *
     * @return The fences that are waiting for actions to complete.
     */
    List<MyChartGeofence> getPendingFences()
    {
        // Returned as copies, so callers can iterate while the store changes.
        return new ArrayList<>(this.pendingFences);
    }

    /**
     * Return a list of request IDs to remove when applyRemovals is called.
     *
     * @return The list of fences to remove.
     */
    List<String> getPendingRemovals()
    {
        return new ArrayList<>(this.pendingRemovals);
    }

    /**
     * Return a list of all the active fences in this store.
     * @return The list of active, already-committed fences.
     */
    List<MyChartGeofence> getActiveFences()
    {
        return new ArrayList<>(this.activeFences);
    }

    /**
     * Get the actual store list, instead of a copy.
     *
     * @return The actual list of fences.
     */
    List<MyChartGeofence> getFenceList()
    {
        // Live list: changes made through it change the store's active fences.
        return this.activeFences;
    }

    // endregion

    // region Modifiers

    /**
     * Queue up a geofence to be added when "commitPending" is called next, unless a fence
     * with the same request ID has already been saved.
     *
     * @param context The current activity context.
     * @param newFence The fence to add.
     */
    void addFence(Context context, MyChartGeofence newFence)
    {
        ensurePrefs(context);

        // Only saved fences are checked, not the pending queue, so the same fence added twice
        // before commitPending is queued twice.
        if (!hasFence(newFence.getRequestId()))
        {
            // Queue it up.
            if (pendingFences != null)
            {
                pendingFences.add(newFence);
            }
        }
    }

    /**
     * Queue up a geofence to be added when "commitPending" is called next.  This will retrieve the saved
     * fence with the given ID and queue it up.
     *
     * @param context The current activity context.
     * @param requestId The request ID of the fence to add to the main list.
     */
    void addFenceById(Context context, String requestId)
    {
        ensurePrefs(context);
        if (hasFence(requestId))
        {
            MyChartGeofence fence = loadFence(context, requestId);
            if (pendingFences != null && fence != null)
            {
                pendingFences.add(fence);
            }
        }
    }

    /**
     * Queue up a geofence to be removed when "applyRemovals" is called next.
     *
     * @param context The current activity context.
     * @param id The fence to remove.
     */
    void queueRemoval(Context context, String id)
    {
        ensurePrefs(context);
        // IDs that were never saved are ignored.
        if (hasFence(id))
        {
            pendingRemovals.add(id);
        }
    }

    /**
     * Add all pending fences to the list of active fences and save them to storage.
     */
    void commitPending(Context context)
    {
        ensurePrefs(context);

        for (MyChartGeofence newFence : pendingFences)
        {
            if (activeFences != null)
            {
                activeFences.add(newFence);
            }
            // Saved under its request ID, the key that hasFence and findFence look up.
            saveFence(newFence.getRequestId(), newFence.getEncodedJson());
        }

        pendingFences.clear();
        // Broadcast even when nothing was pending.
        context.sendBroadcast(new Intent("epic.mychart.android.library.geofence.STORAGE_ACTION_COMPLETE"));
    }

    /**
     * Handles any removals as dictated by the caller to "queueRemoval."
     */
    void applyRemovals(Context context)
    {
        ensurePrefs(context);

        for (String removeId : pendingRemovals)
        {
            for (int i = 0; i < activeFences.size(); i++)
            {
                if (TextUtils.equals(removeId, activeFences.get(i).getRequestId()))
                {
                    // Only the first active fence with this ID leaves memory, while the ID is
                    // deleted from both preference files.
                    activeFences.remove(i);
                    break;
                }
            }
            deleteFence(removeId);
        }
        pendingRemovals.clear();
        context.sendBroadcast(new Intent("epic.mychart.android.library.geofence.STORAGE_ACTION_COMPLETE"));
    }

    /**
     * Grab the fences from store and reload the list of active, stored fences.
     */
    void reloadFences(Context context)
    {
        ensurePrefs(context);
        // A key stored in both files appears once.
        Map<String, String> storedFences = loadAll();

        // Clear & reload from the store.
        activeFences.clear();
        if (activeFences != null)
        {
            for (String key : storedFences.keySet())
            {
                MyChartGeofence fence = loadFence(context, key);
                if (fence != null)
                {
                    this.activeFences.add(fence);
                }
            }
        }
    }

    /**
     * Handles loading of a geofence from the JSON record using the given ID.
     */
    MyChartGeofence loadFence(Context context, String id)
    {
        // Load in the values and type.
        ensurePrefs(context);
        String value = readFenceJson(id);

        if (!TextUtil.isEmpty(value))
        {
            try
            {
                // The stored form is Base64 text of a JSON object. fence.type picks the subclass,
                // and other types fall back to MyChartGeofence.
                value = Base64Codec.decode(value);
                JSONObject dictionary = new JSONObject(value);
                MyChartGeofence.FenceType fenceType = MyChartGeofence.FenceType.getValue(dictionary.getInt("fence.type"));
                switch (fenceType)
                {
                    case TIMED:
                        return new BaseGeofence(id, dictionary);
                    case APPOINTMENT:
                        return new AppointmentGeofence(id, dictionary);
                    default:
                        return new MyChartGeofence(id, dictionary);
                }
            }
            catch (Exception e)
            {
                // Something went wrong when reading here.
            }
        }
        // Missing, undecodable and malformed records all give null.
        return null;
    }

    public MyChartGeofence findFence(Context context, String prefix)
    {
        ensurePrefs(context);
        Map<String, String> storedFences = loadAll();

        // HashMap order is unspecified, so when several keys share the prefix, which fence is
        // returned is not fixed.
        for (String key : storedFences.keySet())
        {
            if (key.startsWith(prefix))
            {
                return loadFence(context, key);
            }
        }
        return null;
    }

    // endregion

    // region Helpers

    /**
     * Ensure that the preferences objects have been initialized.
     *
     * @param context The current context.
     */
    private synchronized void ensurePrefs(Context context)
    {
        // Synchronized so concurrent first calls open each file once. The helpers below assume
        // this has run.
        if (geofencePrefs == null)
        {
            // The application context is used so the store never holds an activity.
            geofencePrefs = context.getApplicationContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
        }

        if (defaultPrefs == null)
        {
            defaultPrefs = context.getApplicationContext().getSharedPreferences(className, Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns whether or not the given request ID has been saved.
     *
     * @param id The ID to check.
     * @return True if it's been saved.  False if not.
     */
    private boolean hasFence(String id)
    {
        // A fence saved in either file counts.
        return geofencePrefs.contains(id) || defaultPrefs.contains(id);
    }

    /**
     * Save a geofence to storage.
     *
     * @param requestId The request ID of the fence.
     * @param value The encoded value of the fence.
     */
    private void saveFence(String requestId, String value)
    {
        SharedPreferences.Editor prefEditor = geofencePrefs.edit();
        prefEditor.putString(requestId, value);
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // change.
        prefEditor.apply();
    }

    /**
     * If a geofence with the given request ID has been saved, then remove it.
     * Otherwise, do nothing.  Also, since the store may attempt to remove a record
     * that has been converted, search the legacy preferences.
     *
     * @param id The request ID of the fence.
     */
    private void deleteFence(String id)
    {
        if (geofencePrefs.contains(id))
        {
            SharedPreferences.Editor prefEditor = geofencePrefs.edit();
            prefEditor.remove(id);
            prefEditor.apply();
        }

        if (defaultPrefs.contains(id))
        {
            SharedPreferences.Editor prefEditor = defaultPrefs.edit();
            prefEditor.remove(id);
            prefEditor.apply();
        }
    }

    /**
     * Load all the fences from preferences.  Combine the legacy preferences with the full copies.
     *
     * @return A map of all stored key-values.
     */
    private Map<String, String> loadAll()
    {
        Map<String, String> retVal = new HashMap<>();
        Map<String, ?> keys = geofencePrefs.getAll();

        for (String key : keys.keySet())
        {
            retVal.put(key, geofencePrefs.getString(key, null));
        }

        keys = defaultPrefs.getAll();
        for (String key : keys.keySet())
        {
            // Legacy entries overwrite same-key entries here, while readFenceJson prefers
            // geofencePrefs.
            retVal.put(key, defaultPrefs.getString(key, null));
        }

        return retVal;
    }

    /**
     * Loads the raw stored value with the given request ID.
     *
     * @param requestId The request ID to search for.
     * @return The raw stored string of the geofence, or null if missing.
     */
    private String readFenceJson(String requestId)
    {
        // The current file takes precedence over the legacy one.
        if (geofencePrefs.contains(requestId))
        {
            return geofencePrefs.getString(requestId, null);
        }
        else if (defaultPrefs.contains(requestId))
        {
            return defaultPrefs.getString(requestId, null);
        }

        return null;
    }

    // endregion
}
