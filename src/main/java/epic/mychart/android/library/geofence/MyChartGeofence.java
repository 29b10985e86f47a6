package epic.mychart.android.library.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.utilities.AppConstants;
import epic.mychart.android.library.utilities.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geofence data that can be persisted as JSON and turned into a Google Geofence.
 */
public class MyChartGeofence {

    /**
     * ID for this geofence, used when Google sends a transition event.
     */
    protected String requestId;

    /**
     * The organization that this geofence belongs to.
     */
    protected String orgId;

    /**
     * Lat/Lng of the geofence location.
     */
    protected LatLng location;

    /**
     * Geofence radius, in meters.
     */
    protected float radius;

    /**
     * The delay time in milliseconds before an enter transition becomes a dwell transition.
     */
    protected int loiteringDelay;

    /**
     * Used to persist this geofence to disk.
     */
    protected JSONObject json;

    /**
     * Instantiates a MyChartGeofence with default dwell delay of one minute.
     *
     * @param requestId The identifier for the geofence. Should be unique.
     * @param orgId     The organization with registered WPR patient accounts.
     * @param location  The location of the geofence.
     * @param radius    The radius around the location of the geofence. If less than 100, 100 will
     *                  be used instead.
     */
    public MyChartGeofence(String requestId, String orgId, LatLng location, float radius) {
        // 60000 ms is one minute.
        this(requestId, orgId, location, radius, 60000);
    }

    /**
     * Instantiates a MyChartGeofence with a custom dwell delay.
     *
     * @param requestId The identifier for the geofence. Should be unique.
     * @param orgId     The organization with registered WPR patient accounts.
     * @param location  The location of the geofence.
     * @param radius    The radius around the location of the geofence. If less than 100, 100 will
     *                  be used instead.
     * @param delay     How much time in milliseconds must be spent in the fence to trigger a dwell
     *                  event.
     */
    public MyChartGeofence(String requestId, String orgId, LatLng location, float radius, int delay) {
        this.requestId = requestId;
        this.orgId = orgId;
        this.location = location;
        // The radius is floored at 100 m: 50 becomes 100 and 150 stays 150. NaN fails the
        // comparison and also becomes 100.
        this.radius = radius >= 100 ? radius : 100;
        this.loiteringDelay = delay;
    }

    /**
     * Resurrects a MyChartGeofence from JSON.
     *
     * @param requestId The identifier for the geofence. Should be unique.
     * @param json      The JSON object persisted at this geofence's last serialization.
     */
    protected MyChartGeofence(String requestId, JSONObject json) {
        this.requestId = requestId;

        // The keys must match those written by populateJson. A radius read here is not floored at
        // 100.
        try {
            orgId = json.getString("fence.orgid");
            double lat = json.getDouble("fence.lat");
            double lng = json.getDouble("fence.long");
            location = new LatLng(lat, lng);
            radius = (float) json.getDouble("fence.radius");
            loiteringDelay = json.getInt("fence.delay");
        } catch (JSONException ex) {
            // On any missing key, location, radius and delay fall back to defaults. orgId keeps
            // whatever was read before the failure, which is null if "fence.orgid" itself was
            // missing.
            location = new LatLng(0, 0);
            radius = 100;
            loiteringDelay = 60000;
        }
    }

    /**
     * Creates a new Google Geofence with this MyChartGeofence's parameters.
     */
    Geofence buildGeofence() {
        // Both transitions are registered. The dwell transition fires only after loiteringDelay ms
        // inside the circle.
        return new Geofence.Builder().setRequestId(requestId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(location.latitude, location.longitude, radius)
                .setLoiteringDelay(loiteringDelay)
                .setNotificationResponsiveness(30000)
                .build();
    }

    /**
     * Returns a unique ID for this geofence.
     *
     * @return a unique ID for this geofence.
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns the type of this geofence. Should be overridden so other classes can easily cast
     * geofences for more functionality.
     *
     * @return The type of this geofence. Defaults to BASIC.
     */
    public FenceType getFenceType() {
        return FenceType.BASIC;
    }

    /**
     * The organization that this geofence is for.
     *
     * @return The organization that this geofence is for.
     */
    public String getOrgId() {
        return orgId;
    }

    /**
     * The latitude of the geofence.
     *
     * @return The latitude of the geofence.
     */
    public double getLatitude() {
        return location.latitude;
    }

    /**
     * The longitude of the geofence.
     *
     * @return The longitude of the geofence.
     */
    public double getLongitude() {
        return location.longitude;
    }

    /**
     * The LatLng of this geofence.
     *
     * @return The LatLng of the geofence.
     */
    public LatLng getLatLng() {
        return location;
    }

    /**
     * The geofence data in encoded JSON form.
     *
     * @return The encoded geofence JSON, or an empty string if the JSON could not be built.
     */
    public String getEncodedJson() {
        // The JSON is rebuilt on every call, so it always reflects the current fields and any
        // subclass keys.
        populateJson();

        if (json != null) {
            return Base64Codec.encode(json.toString(), AppConstants.encodedConfigKey);
        }

        return "";
    }

    /**
     * Whether the org in scope matches this geofence's org.
     *
     * @return a boolean indicating if there is no org in scope or it is the same as this geofence's.
     */
    public boolean isOrgMatched() {
        // With no org in scope, every fence counts as matched.
        return PatientContext2.getCurrentOrgId() == null || (TextUtils.equals(PatientContext2.getCurrentOrgId(), orgId));
    }

    /**
     * Whether the location parameter is within this geofence's radius.
     *
     * @param compareLocation The location to compare to this geofence.
     * @return True if compareLocation is within this geofence's radius and the org matches, false
     * otherwise or if compareLocation is null.
     */
    public boolean isWithinRadius(Location compareLocation) {
        boolean retVal = false;

        // A null location or a fence from another org is never within the radius.
        if (compareLocation != null && isOrgMatched()) {
            float[] results = new float[1];
            // distanceBetween writes the distance in meters into results[0].
            Location.distanceBetween(location.latitude, location.longitude,
                    compareLocation.getLatitude(), compareLocation.getLongitude(), results);
            // The comparison is strict, so a point exactly at the radius counts as outside.
            if (results[0] < radius) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Broadcast the action in the intent with an extra identifying the geofence type.
     *
     * @param action  The type of action to broadcast on arrival.
     * @param context The context in which we should broadcast.
     */
    protected void broadcast(String action, Context context) {
        Intent intent = new Intent(action);
        intent.putExtra("epic.mychart.android.library.geofence.MyChartGeofence#EXTRA_GEOFENCE_TYPE", getFenceType().getType());
        intent.setPackage(context.getPackageName());
        // The ordered broadcast requires no receiver permission. Receivers get it one at a time in
        // priority order.
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Called on arrival and does nothing in this class. Can be overridden to do some work
     * in specific derived geofence classes.
     *
     * @param context The context in which the arrival is handled.
     */
    public void onArrival(Context context) {
    }

    /**
     * Populates JSON object to be persisted.
     */
    protected void populateJson() {
        try {
            // A fresh object is built each time, so keys removed from the fields do not linger.
            json = new JSONObject();

            json.put("fence.orgid", orgId);
            // The type comes from getFenceType, so a subclass's override decides the value stored
            // here.
            json.put("fence.type", getFenceType().getType());
            json.put("fence.lat", location.latitude);
            json.put("fence.long", location.longitude);
            json.put("fence.radius", radius);
            json.put("fence.delay", loiteringDelay);
        } catch (JSONException ex) {
            json = null;
        }
    }

    /**
     * Enum of types of geofences that we have custom classes for.
     */
    public enum FenceType {
        /**
         * These numbers are persisted in fence JSON and sent in broadcast extras. Renumbering them
         * changes how stored or broadcast types are read.
         */
        BASIC(0),
        TIMED(1),
        /**
         * Geofence for arrivals at scheduled appointments.
         */
        APPOINTMENT(2);

        private int _type;

        FenceType(int type) {
            _type = type;
        }

        public int getType() {
            return _type;
        }

        /**
         * Gets the FenceType represented by the int. If the type cannot be found, returns BASIC.
         *
         * @param type The int type of the geofence.
         * @return The FenceType for the given int, or BASIC.
         */
        public static FenceType getValue(int type) {
            for (FenceType fenceType : FenceType.values()) {
                if (fenceType.getType() == type) {
                    return fenceType;
                }
            }
            return BASIC;
        }
    }
}
