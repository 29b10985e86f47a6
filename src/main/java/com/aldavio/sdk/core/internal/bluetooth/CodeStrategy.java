package com.aldavio.sdk.core.internal.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

/**
 * Decides which beacon codes a sampler emits: each advertisement goes through heardCode while a
 * scan period runs, and scanDone picks the period's code when it ends.
 */
public interface CodeStrategy {

	/**
	 * Length of one scan period. A low-power scan listens for about half a second every five, so
	 * a period spans at least one such window.
	 */
	long SCAN_TIME = 6000; // msec

	/**
	 * Pause between scan periods; a period and its pause together take BEACON_SEARCH_MAX_TIME.
	 */
	long SLEEP_TIME = Constants.BEACON_SEARCH_MAX_TIME - SCAN_TIME; // msec

	/**
	 * Reads one advertisement.
	 *
	 * @return The code it carries, or null if it is not a beacon of ours
	 */
	SignalBluetoothCodeHeard heardCode(BluetoothDevice device, int rssi, byte[] scanRecord);

	/**
	 * Ends a scan period.
	 *
	 * @return The code to emit for the period, or null
	 */
	SignalBluetoothCodeHeard scanDone();
}
