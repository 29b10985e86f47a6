/*
 * Routes SDK broadcasts by action. An ACTION_IPC broadcast is rebuilt as an explicit intent for
 * the core service class that SignalInternal reports, with all its extras copied, and handed to
 * SignalService.sendWakefulWork. An ACTION_GEO_UPDATE broadcast becomes a Location passed to
 * SignalInternal.checkLocation. That Location comes either from a "location" extra or from a
 * geofencing event carried by the same intent. Any other action is ignored.
 */
package com.aldavio.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.internal.SignalInternal;

import java.util.List;

/**
 * Signal Internal Broadcast Receiver, responsible for callbacks from location
 * support
 */
public class SignalBroadcastReceiver extends BroadcastReceiver implements Constants {

	private final static String TAG = "SonicBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SignalIntent.ACTION_IPC.equals(intent.getAction())) {
			// The null URI leaves the data unset, and the component is the class SignalInternal
			// returns when each broadcast arrives.
			final SignalIntent iIntent = new SignalIntent(SignalIntent.ACTION_IPC, null, context,
					SignalInternal.getInternal().getCoreServiceClass());

			// get all specific extras
			iIntent.putExtras(intent.getExtras());
			// send to core service
			SignalService.sendWakefulWork(context, iIntent);
		} else if (SignalIntent.ACTION_GEO_UPDATE.equals(intent.getAction())) {
			// A direct "location" extra takes priority; only when it is absent is the intent
			// parsed as a geofencing event.
			Location loc = (Location) intent.getExtras().get("location");
			if (loc != null) {
				SignalInternal.getInternal().checkLocation(loc, false);
			} else {
				final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
				if (geofencingEvent.hasError()) {
					return;
				} else {
					final int transitionType = geofencingEvent.getGeofenceTransition();

					// Test that the reported transition was of interest.
					if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER
							|| transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
						// Dwell and other transitions make no call. For enter or exit,
						// checkLocation gets the triggering location once for each triggering
						// geofence, always with false, the same flag as the direct path.
						List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();

						for (Geofence g : geofences) {
							if (geofencingEvent.getTriggeringLocation() != null) {
								SignalInternal.getInternal().checkLocation(geofencingEvent.getTriggeringLocation(), false);
							}
						}

					}
				}
			}
		}
	}
}
