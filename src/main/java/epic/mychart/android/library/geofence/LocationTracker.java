/*
 * Wraps a Google API client for location services to check whether device settings satisfy a
 * high-accuracy and a balanced-power request, and caches the last known location.
 * connectWithListener stores one listener and either connects or, if already connected, checks
 * settings at once. onConnected also runs the check, and its result callback routes the outcome to
 * that listener. updateLastLocation either starts a connection, whose callback runs a settings
 * check, or reads the fused location directly. Each connect call replaces the listener, and
 * lastLocation is written both by updateLastLocation and by a successful settings check.
 */
package epic.mychart.android.library.geofence;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import epic.mychart.android.library.utilities.PermissionHelper;

/**
 * Class to verify location settings and allow for singular requests of current geolocation
 */
public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Context context;
    /**
     * Shared instance from getInstance; the constructor is public, so separately built trackers do
     * not share this state.
     */
    private static LocationTracker instance;
    private GoogleApiClient apiClient;
    private LocationRequest highAccuracyRequest;
    private LocationRequest lowPowerRequest;
    private LocationSettingsCallback listener;
    private Location lastLocation;

    /**
     * Gets the singular instance of this class
     * @return single instance of LocationTracker
     */
    public static synchronized LocationTracker getInstance(Context context) {
        // Only the first caller's context is kept; later contexts passed here are ignored.
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    public LocationTracker(Context context) {
        this.context = context;
        // In a new object apiClient is still null here, so every construction builds its own
        // client and location requests.
        if (apiClient == null) {
            buildClient(context);
        }
    }

    public void connectWithListener(LocationSettingsCallback listener) {
        // Each call replaces the previous listener, so only the latest one receives settings
        // results.
        this.listener = listener;
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }
        else {
            checkLocationSettings();
        }
    }

    /**
     * Without the fine-location permission, or before the client is connected, the cached
     * location is left unchanged.
     */
    public void updateLastLocation() {
        if (PermissionHelper.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Connecting does not update the location synchronously; the settings check run by
            // onConnected refreshes it on success.
            if (!apiClient.isConnected()) {
                apiClient.connect();
            }
            else {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
        }
    }

    /**
     * Returns null until a location has been read after a successful settings check or while
     * connected.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        checkLocationSettings();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is reported the same way as unresolvable settings.
        if (listener != null) {
            listener.onSettingsUnresolved();
        }
    }

    private synchronized void buildClient(Context context) {
        // The client is built with the application context, not the one passed in.
        apiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The requests must exist before checkLocationSettings builds the settings request from
        // them.
        createLocationRequests();
    }

    private void createLocationRequests() {
        // High accuracy asks for updates every 10 s, but no more often than every 5 s; the
        // low-power request asks for updates hourly, but no more often than every minute.
        highAccuracyRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(10000L)
                    .setFastestInterval(5000L);


        lowPowerRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(3600000L)
                    .setFastestInterval(60000L);
    }

    private LocationSettingsRequest buildSettingsRequest() {
        // Both requests go into one check, so the settings result covers the needs of both.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(highAccuracyRequest)
                .addLocationRequest(lowPowerRequest);

        return builder.build();
    }

    private void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, buildSettingsRequest());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                handleResult(result);
            }

            public void handleResult(LocationSettingsResult result) {
                int statusCode = result.getStatus().getStatusCode();
                switch (statusCode) {
                    // The full result is passed on so the listener can start the system resolution
                    // flow.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        if (listener != null) {
                            listener.onLocationSettingsResult(result);
                        }
                        break;

                    case LocationSettingsStatusCodes.SUCCESS:
                        if (listener != null) {
                            listener.onSettingsSatisfied();
                        }
                        // The location is read only after settings succeed and fine-location
                        // permission is held.
                        if (PermissionHelper.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                        }
                        break;

                    // Unavailable settings changes and any unrecognized status code are both
                    // reported as unresolved.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    default:
                        if (listener != null) {
                            listener.onSettingsUnresolved();
                        }
                        break;
                }
            }
        });
    }

}
