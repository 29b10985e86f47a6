package epic.mychart.android.library.geofence;

import com.google.android.gms.location.LocationSettingsResult;

/**
 * Callback for the outcome of a location settings check.
 */
public interface LocationSettingsCallback
{
    void onSettingsSatisfied();
    void onSettingsUnresolved();
    /**
     * Hands over the full result so its status can be inspected.
     */
    void onLocationSettingsResult(LocationSettingsResult result);
}
