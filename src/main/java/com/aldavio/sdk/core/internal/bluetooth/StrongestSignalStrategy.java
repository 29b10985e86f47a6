package com.aldavio.sdk.core.internal.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

/**
 * Emits, at the end of each scan period, the code heard with the highest RSSI during it.
 */
public class StrongestSignalStrategy extends AbstractStrategy {

	private SignalBluetoothCodeHeard mStrongest = null;

	public StrongestSignalStrategy(SignalInternal sonic) {
		super(sonic);
	}

	@Override
	public synchronized SignalBluetoothCodeHeard heardCode(BluetoothDevice device, int rssi, byte[] scanRecord) {
		SignalBluetoothCodeHeard codeHeard = super.heardCode(device, rssi, scanRecord);
		if (codeHeard != null && heardCode(codeHeard.getBeaconCode(), rssi) != null) {
			mStrongest = codeHeard;
		}
		return codeHeard;
	}

	/**
	 * Returns the code when it is the strongest of the period so far, else null.
	 */
	@Override
	protected Long heardCode(long codeHeard, int rssi) {
		if (mStrongest == null || rssi > mStrongest.getRssi()) {
			return codeHeard;
		}
		return null;
	}

	@Override
	public synchronized SignalBluetoothCodeHeard scanDone() {
		SignalBluetoothCodeHeard strongest = mStrongest;
		mStrongest = null;
		if (strongest != null) {
			Log.v(TAG, "For this scan period, strongest code: " + strongest.getBeaconCode() + " at RSSI: " + strongest.getRssi());
		}
		return strongest;
	}
}
