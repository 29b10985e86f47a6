/*
 * Runs the same scan-period loop as the pre-21 sampler, but drives it through BluetoothLeScanner
 * and a ScanCallback. The run loop waits on mListenLock until startListening sets mIsScanning.
 * Each period then starts a low-power scan, posts stopLEScan after the strategy's SCAN_TIME, waits
 * on isScanningLock until stopLEScan clears mScanInProgress, and sleeps SLEEP_TIME. Every scan
 * result goes through the strategy, and codes it returns reach the service immediately. Every
 * result, null included, is added to the period list, which stopLEScan attaches to the code that
 * scanDone picks, if any.
 */
package com.aldavio.sdk.core.internal.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;

import com.aldavio.sdk.core.SignalService;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@TargetApi(21)
public class BluetoothSamplerLInternal extends AbstractSampler {

	private static final String TAG = "SONIC-BLUETOOTH";

	String snUUID = "1F4FB808-E87A-4E0F-8D01-BD9FC717D112";
	String snsUUID = "05237AE-EAE5-4376-8160-65AAB33084C5";

	private final ScanCallback mScanLeCallback = new ScanCallback() {

		// With the report delay of 0 set in run(), results come through onScanResult; if a batch
		// is delivered, each entry is handled the same way as there.
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			Iterator<ScanResult> listIterator = results.iterator();
			ScanResult result;
			while(listIterator.hasNext()){
				result = listIterator.next();


				SignalBluetoothCodeHeard codeHeard = mStrategy.heardCode(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
				if (allCodesHeardThisScanPeriod == null)
					allCodesHeardThisScanPeriod = new LinkedList<SignalBluetoothCodeHeard>();
				allCodesHeardThisScanPeriod.add(codeHeard);
				if (codeHeard != null) {
					Log.v(TAG, "[Code Processing] Emitting Heard Code: " + codeHeard);
					mService.heardCode(codeHeard);
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
		}

		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			SignalBluetoothCodeHeard codeHeard = mStrategy.heardCode(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
			// The list is created on the first result and set to null by stopLEScan, so each
			// period starts with a fresh one.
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
	 * new Handler() binds to the Looper of the constructing thread, so the delayed stopLEScan runs
	 * there and not inside run().
	 */
	private final Handler mHandler = new Handler();
	private final SignalService mService;
	private final SignalInternal mSonicInternal;
	private boolean mIsScanning = false;
	private boolean mScanInProgress = false;
	private List<SignalBluetoothCodeHeard> allCodesHeardThisScanPeriod;

	public BluetoothSamplerLInternal(SignalService service, SignalInternal sonicInternal) {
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

		// The loop starts even without an adapter; it then just waits on mListenLock, because
		// startListening returns early and never sets mIsScanning.
		start();
	}

	final Object isScanningLock = new Object();

	private void stopLEScan() {

		synchronized (isScanningLock ) {
			if (mBluetoothAdapter == null) {
				return;
			}

			try {
				// getBluetoothLeScanner returns null while Bluetooth is off, so stopScan is only
				// called when a scanner exists; scanDone still runs and the period still ends
				// either way.
				if (mBluetoothAdapter.getBluetoothLeScanner() != null)
					mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanLeCallback);
			}catch(Exception ex) {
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
		// stopListening closes the period first so scanDone runs; the interrupt then throws
		// InterruptedException out of wait or sleep, which ends run().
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
					if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getBluetoothLeScanner() != null) {
						try {

							ScanSettings settings = null;
							// A report delay of 0 asks for each result as it arrives rather than
							// in batches, and SCAN_MODE_LOW_POWER trades detection speed for
							// battery.
							settings = new ScanSettings.Builder()
									.setReportDelay(0)
									.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
									.build();

							List<ScanFilter> filters = new LinkedList<ScanFilter>();

							// the filters are built but not added, so the scan runs unfiltered
							ScanFilter nordicFilter =  new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(snUUID)).build();
							ScanFilter sonicFilter =   new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(snsUUID)).build();

							mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanLeCallback);
						} catch(Exception ex) {
							Log.v(TAG, "Unable to start bluetooth scan");
						}
					}



					// This is set even if no scan could be started, so the period still lasts
					// SCAN_TIME and scanDone runs at its end.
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
						// The sleep happens while isScanningLock is held, so a stopLEScan from
						// stopListening blocks until it finishes.
						Thread.sleep(mStrategy.SLEEP_TIME);
					}
				}
				else {
					synchronized (mListenLock) {
						// The notifyAll in startListening or stopListening wakes this wait, and
						// the outer loop then re-reads mIsScanning.
						mListenLock.wait();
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
		// Ends the current period at once, which releases the wait in run(), instead of waiting
		// for the posted stop.
		stopLEScan();
	}


}
