/*
 * Runs repeated Bluetooth LE scan periods through the pre-21 LeScanCallback API and passes what it
 * hears to the service. A loop started from the constructor waits on mListenLock while mIsScanning
 * is false. Once the flag is set, it starts a scan, posts stopLEScan to run after the strategy's
 * SCAN_TIME, waits on isScanningLock until stopLEScan clears mScanInProgress, then sleeps
 * SLEEP_TIME and repeats. Each advertisement goes through the strategy, and any code it returns
 * reaches the service at once; at the end of a period, scanDone may add one more. stopListening
 * clears the flag and ends the current period, and destroy also interrupts the loop.
 */
package com.aldavio.sdk.core.internal.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.aldavio.sdk.core.SignalService;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

import java.util.LinkedList;
import java.util.List;

@TargetApi(18)
public class BluetoothSamplerInternal extends AbstractSampler {

	private static final String TAG = "SONIC-BLUETOOTH";

	String snUUID = "1F4FB808-E87A-4E0F-8D01-BD9FC717D112";
	String snsUUID = "05237AE-EAE5-4376-8160-65AAB33084C5";

	private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			SignalBluetoothCodeHeard codeHeard = mStrategy.heardCode(device, rssi, scanRecord);
			// The period list is created on the first callback and set to null by stopLEScan, so
			// it holds every result of one period, including nulls for advertisements that matched
			// no format.
			if (allCodesHeardThisScanPeriod == null)
				allCodesHeardThisScanPeriod = new LinkedList<SignalBluetoothCodeHeard>();
			allCodesHeardThisScanPeriod.add(codeHeard);
			if (codeHeard != null) {
				Log.v(TAG, "[Code Processing] Emitting Heard Code: " + codeHeard);
				mService.heardCode(codeHeard);
			}
		}
	};

	private final BluetoothAdapter mBluetoothAdapter;
	private final BluetoothManager mBluetoothManager;
	private final Object mListenLock = new Object();
	private final CodeStrategy mStrategy;
	/**
	 * new Handler() binds to the Looper of the thread that constructs the sampler, so the delayed
	 * stopLEScan runs on that thread rather than inside run().
	 */
	private final Handler mHandler = new Handler();
	private final SignalService mService;
	private final SignalInternal mSonicInternal;
	private boolean mIsScanning = false;
	private boolean mScanInProgress = false;
	private List<SignalBluetoothCodeHeard> allCodesHeardThisScanPeriod;

	public BluetoothSamplerInternal(SignalService service, SignalInternal sonicInternal) {
		mService = service;
		mSonicInternal = sonicInternal;
		mStrategy = new StrongestSignalStrategy(mSonicInternal);

		BluetoothAdapter bluetoothAdapter = null;
		Context context = mService.getApplicationContext();
		if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = mBluetoothManager.getAdapter();
		}
		else {
			mBluetoothManager = null;
		}

		mBluetoothAdapter = bluetoothAdapter;

		// The loop starts even without an adapter; it then only waits on mListenLock, because
		// startListening returns early without an adapter and never sets mIsScanning.
		start();
	}

	final Object isScanningLock = new Object();

	/**
	 * Holds isScanningLock so it cannot interleave with the wait in run(). The period list is
	 * handed over when the strategy picks a code and reset at the end of every period. Clearing
	 * mScanInProgress and notifying releases run().
	 */
	private void stopLEScan() {

		synchronized (isScanningLock ) {
			if (mBluetoothAdapter == null) {
				return;
			}
			try {
				mBluetoothAdapter.stopLeScan(mScanCallback);
			} catch(Exception ex) {
				Log.v(TAG, "Unable to stop scan");
			}
			SignalBluetoothCodeHeard codeHeard = mStrategy.scanDone();
			if (codeHeard != null) {
				Log.v(TAG, "[Code Processing] Bluetooth Emitting Heard Code: " + codeHeard);
				codeHeard.setAllCodesHeard(allCodesHeardThisScanPeriod);
				mService.heardCode(codeHeard);
			}
			allCodesHeardThisScanPeriod = null;
			mScanInProgress = false;
			isScanningLock.notifyAll();
		}
	}

	@Override
	public void destroy() {
		Log.i(TAG, "Bluetooth sampler destroyed");
		// stopListening closes the current period first, so scanDone runs; the interrupt then
		// breaks run() out of its wait or sleep, and the catch ends the loop.
		stopListening();
		this.interrupt();
	}

	@Override
	public boolean isListening() {
		return mIsScanning;
	}

	@Override
	public void run() {
		super.run();

		try {
			while (true) {
				if (mIsScanning && mBluetoothAdapter != null) {
					Log.v(TAG, "Starting LE scan...");

					// check if we still have bluetooth...it could get turned off
					if (mBluetoothAdapter.isEnabled()) {
						try {
							mBluetoothAdapter.startLeScan(mScanCallback);
						} catch (Exception e) {
							Log.v(TAG, "Unable to start bluetooth scan");
						}
					}

					// This is set even when Bluetooth is off and no scan started, so the period
					// still lasts SCAN_TIME and scanDone is still called at its end.
					mScanInProgress = true;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.v(TAG, "Stopped LE scan...");
							stopLEScan();
						}
					}, mStrategy.SCAN_TIME);

					synchronized (isScanningLock) {
						if (mScanInProgress) {
							isScanningLock.wait();
						}
						// The sleep runs while isScanningLock is held, so a stopLEScan called from
						// stopListening blocks until the pause ends.
						Thread.sleep(mStrategy.SLEEP_TIME);
					}
				}
				else {
					synchronized (mListenLock) {
						if (!mIsScanning) {
							mListenLock.wait();
						}
					}
				}
			}
		} catch (final InterruptedException e) {
		}
	}

	@Override
	public void startListening() {
		if (mBluetoothAdapter == null) {
			return;
		}

		try {
			mIsScanning = true;
			synchronized (mListenLock) {
				mListenLock.notifyAll();
			}

			Log.i(TAG, "Bluetooth sampling started");
		}
		catch (final SecurityException e) {
			Log.d(TAG, "Security exception while starting scan.  Are the two bluetooth permissions in the manifest?", e);
		}
	}

	@Override
	public void stopListening() {
		if (mBluetoothAdapter == null) {
			return;
		}
		Log.i(TAG, "Bluetooth sampling stopped");
		
		mIsScanning = false;
		synchronized (mListenLock) {
			mListenLock.notifyAll();
		}
		// Called directly so the period ends at once and run() is released, rather than waiting
		// for the posted stop.
		stopLEScan();
	}
}
