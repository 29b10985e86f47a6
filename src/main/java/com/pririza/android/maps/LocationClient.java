/*
 * Supplies latitude and longitude to one LocationFinishedListener according to a mode stored as an
 * int in the default shared preferences. Mode 1 asks Google Play services for live fixes, mode 2
 * uses coordinates saved in preferences and mode 3 uses fixed coordinates. Modes 2 and 3 finish
 * synchronously inside determineLocation. Mode 1 finishes later through onConnected and
 * onLocationChanged, or through onConnectionFailed. The static helpers read the same preference so
 * other code can branch on the mode without an instance.
 */
package com.pririza.android.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.util.PermissionsUtil;

public class LocationClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	private GoogleApiClient mGoogleApiClient;
	private Location mLocation;
	
	private LocationFinishedListener listener;
	private Context mContext;
	
	/**
	 * True once any mode has supplied coordinates; set back to false when the connection fails.
	 */
	private boolean mLocationIsSet = false;
	private double mLatitudeCoordinate = 0;
	private double mLongitudeCordinate = 0;
	
	private LocationRequest mLocationRequest;
	
	public LocationClient(Context context) {
		mContext = context;
	}
	
	public void determineLocation() {
		SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A missing preference reads as 0, which matches no case, so nothing happens and the
		// listener is never called.
		int locationState = prefManager.getInt("com.pririza.android.LOCATION", 0);
		
		// 1 = current location, 2 = specified location, 3 = no location
		switch(locationState) {
			case 1: {
				if(mContext != null) {
					buildGoogleApiClient();
					mGoogleApiClient.connect();
				}
			} break;
			
			case 2: {
				// Saved coordinates are integer millionths of a degree, so 35500000 becomes 35.5.
				mLatitudeCoordinate = (double)prefManager.getInt("com.pririza.android.LOCATION_LATITUDE", 0)/1E6;
				mLongitudeCordinate = (double)prefManager.getInt("com.pririza.android.LOCATION_LONGITUDE", 0)/1E6;
				mLocationIsSet = true;
				// Called without a null check, so in modes 2 and 3 the listener must be set before
				// determineLocation.
				listener.onLocationFetchedFinished();
			} break;

			case 3: {
				mLatitudeCoordinate = 36.09986;
				mLongitudeCordinate = -80.24422;
				mLocationIsSet = true;
				listener.onLocationFetchedFinished();
			} break;
			
			default:
				break;
		}		
	}
	
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		mLocationRequest = new LocationRequest();
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		
		// Updates are requested only with location permission, a live connection and a listener;
		// otherwise the listener is never notified in this mode.
		if(PermissionsUtil.checkLocationPermission(mContext)) {
			if (mGoogleApiClient.isConnected() && listener != null) {
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			}
		}
	}
	
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// The listener is still notified so the caller can go on with whatever coordinates were
		// held before, 0 and 0 if none.
		mLocationIsSet = false;
		if (listener != null) {
			listener.onLocationFetchedFinished();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		mLatitudeCoordinate = location.getLatitude();
		mLongitudeCordinate = location.getLongitude();
		mLocationIsSet = true;
		// Every update notifies the listener again until the connection is closed or the listener is reset.
		if (listener != null) {
			listener.onLocationFetchedFinished();
		}
	}
	
	@Override
	public void onConnectionSuspended(int i) {
	}
	
	/**
	 * Relies on buildGoogleApiClient having run, which only mode 1 of determineLocation does.
	 */
	public void destroyConnection() {
		if(mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	private synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}
	
	public double getLatitudeCoordinate() {
		return mLatitudeCoordinate;
	}
	
	public double getLongitudeCordinate() {
		return mLongitudeCordinate;
	}
	
	public boolean locationReady() {
		return mLocationIsSet;
	}
	
	public void setLocationListener(LocationFinishedListener listener) {
		this.listener = listener;
	}
	
	public void resetLocationListener() {
		listener = null;
	}
	
	/**
	 * True only for mode 1; a missing preference counts as not current.
	 */
	public static boolean usingCurrentLocation(Context context) {
		int locationState = PreferenceManager.getDefaultSharedPreferences(context).getInt("com.pririza.android.LOCATION", 0);
		
		switch(locationState) {
			case 1: {
				return true;
			}
			case 2: {
				return false;
			}
			case 3: {
				return false;
			}
			default: return false;
		}
	}
	
	/**
	 * True only for mode 3; a missing preference counts as false.
	 */
	public static boolean usingNoLocation(Context context) {
		int locationState = PreferenceManager.getDefaultSharedPreferences(context).getInt("com.pririza.android.LOCATION", 0);
		
		switch(locationState) {
			case 1: {
				return false;
			}
			case 2: {
				return false;
			}
			case 3: {
				return true;
			}
			default: return false;
		}
	}
	
	public static boolean locationServicesEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		
		try {
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		
		// True only when neither the GPS nor the network provider reports enabled; a provider
		// whose check throws counts as disabled.
		return !gpsEnabled && !networkEnabled;
	}
}
