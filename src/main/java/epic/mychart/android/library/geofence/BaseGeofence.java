/*
 * Extends MyChartGeofence with an optional start and end time; GeofenceListeners checks isValidAt
 * before acting on an arrival. The times survive persistence as milliseconds under "fence.start"
 * and "fence.end", written by populateJson after the superclass's fields and read back by the JSON
 * constructor. A null time leaves that side of the period open.
 */
package epic.mychart.android.library.geofence;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence that is only valid between a start time and an end time.
 */
public class BaseGeofence extends MyChartGeofence {

    /**
     * The time from which an arrival in this fence counts.
     */
    protected Date startTime;

    /**
     * The time after which an arrival in this fence no longer counts.
     */
    protected Date endTime;

    /**
     * Instantiates a BaseGeofence valid between two times.
     *
     * @param requestId The identifier for the geofence. Should be unique.
     * @param orgId     The organization with registered WPR patient accounts.
     * @param location  The location of the geofence.
     * @param startTime The time from which the fence is valid.
     * @param endTime   The time until which the fence is valid.
     * @param radius    The radius around the location of the geofence.
     */
    public BaseGeofence(String requestId, String orgId, LatLng location, Date startTime, Date endTime, float radius) {
        super(requestId, orgId, location, radius);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Resurrects a BaseGeofence from JSON.
     *
     * @param requestId The identifier for the geofence.
     * @param json      The JSON object persisted at this geofence's last serialization.
     */
    public BaseGeofence(String requestId, JSONObject json) {
        // The superclass reads its own fields first; a missing key leaves the time null, meaning
        // no bound on that side.
        super(requestId, json);
        startTime = json.has("fence.start") ? new Date(json.optLong("fence.start")) : null;
        endTime = json.has("fence.end") ? new Date(json.optLong("fence.end")) : null;
    }

    @Override
    public FenceType getFenceType() {
        return FenceType.TIMED;
    }

    /**
     * Whether the given time lies within this fence's valid period.
     *
     * @param time The time to check.
     * @return true if the time is not before the start time and not after the end time.
     */
    public boolean isValidAt(Date time) {
        // Both ends are inclusive: with a start of 9:00 and an end of 10:00, a time of exactly
        // 10:00 is valid and 10:00:01 is not. A null start or end removes that bound, so a fence
        // with neither is always valid.
        return (startTime == null || !time.before(startTime)) && (endTime == null || !time.after(endTime));
    }

    @Override
    protected void populateJson() {
        // The superclass fills json first; the times are then added to the same object, so they
        // are only written if that object exists.
        super.populateJson();

        if (json != null) {
            try {
                // A null time writes no key, which the JSON constructor reads back as null again.
                if (startTime != null) {
                    json.put("fence.start", startTime.getTime());
                }
                if (endTime != null) {
                    json.put("fence.end", endTime.getTime());
                }
            } catch (JSONException ex) {
                // A failed put discards the whole JSON, not only the times.
                json = null;
            }
        }
    }
}
