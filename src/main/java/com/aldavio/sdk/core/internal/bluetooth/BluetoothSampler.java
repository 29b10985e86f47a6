/*
 * Picks the scanner for the platform: BluetoothSamplerLInternal on SDK 21 and later,
 * BluetoothSamplerInternal before that. If building it throws anything, the delegate stays null,
 * every method does nothing, and isListening returns false.
 */
package com.aldavio.sdk.core.internal.bluetooth;

import android.os.Build;

import com.aldavio.sdk.core.SignalService;
import com.aldavio.sdk.core.internal.SignalInternal;

public class BluetoothSampler {

	private AbstractSampler mDelegateSampler = null;
	
	public BluetoothSampler(SignalService service,SignalInternal sonic) {
		try {
			if(Build.VERSION.SDK_INT >= 21){
				mDelegateSampler = new BluetoothSamplerLInternal(service, sonic);
			}
			else{
				mDelegateSampler = new BluetoothSamplerInternal(service, sonic);
			}
		}
		catch (Throwable t) {
			mDelegateSampler = null;
		}
	}
	
	public void destroy() {
		if (mDelegateSampler != null) {
			mDelegateSampler.destroy();
		}
	}

	public boolean isListening() {
		return mDelegateSampler != null ? mDelegateSampler.isListening() : false;
	}

	public void startListening() {
		if (mDelegateSampler != null) {
			mDelegateSampler.startListening();
		}
	}

	public void stopListening() {
		if (mDelegateSampler != null) {
			mDelegateSampler.stopListening();
		}
	}
}
