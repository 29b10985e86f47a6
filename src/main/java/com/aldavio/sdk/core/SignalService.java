/*
 * Runs the listening side of the SDK in its own service and keeps it in step with the settings
 * that SignalInternal holds in preferences. Callers reach it only through sendWakefulWork, whose
 * reference-counted wake lock is taken per intent and given back in onStartCommand, so the device
 * stays awake between the two. Delayed stops go through one handler runnable, which every start
 * cancels first, so the most recent request decides. Codes from the sampler come back through
 * heardCode, which drops repeats per code and forwards the rest to SignalInternal.reportCodeHeard.
 */
package com.aldavio.sdk.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.bluetooth.BluetoothSampler;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.core.objects.SignalEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The core service: owns the Bluetooth sampler and turns it on and off as the SDK asks.
 *
 * Work arrives through {@link #sendWakefulWork(Context, Intent)}, which holds a wake lock until the
 * service has taken the intent:
 * - ACTION_IPC with IPC_ACTION_START starts listening. MODE_FOREGROUND listens until told to stop;
 *   MODE_GEO (a geofence was entered while the app is in the background) listens for the location
 *   timeout.
 * - ACTION_STOP_LISTENING stops after EXTRA_TIME_INTERVAL msec, unless a start comes first.
 * - ACTION_SHUTDOWN stops at once.
 */
public class SignalService extends Service implements Constants {

	private static final String TAG = "SonicService";
	/**
	 * Names the wake lock for the platform's power tools; it plays no part in the logic.
	 */
	private static final String WAKE_LOCK_TAG = "com.aldavio.sdk:SignalService";

	/**
	 * Shared by every sender in the process and created once. Because it is reference counted,
	 * each acquire in sendWakefulWork needs exactly one release, either in onStartCommand or in
	 * the catch when the start fails.
	 */
	private static PowerManager.WakeLock sWakeLock = null;

	private BluetoothSampler mBluetoothSampler = null;
	private Handler mHandler;
	/**
	 * When each beacon code was last reported, so one code is reported at most once per
	 * SIGNAL_HEARD_REPORT_CODE_TIMEOUT.
	 */
	private final Map<Long, Long> mLastReported = new HashMap<Long, Long>();

	/**
	 * Kept as a single instance so that removeCallbacks can cancel a pending delayed stop; a new
	 * Runnable per post could not be removed later.
	 */
	private final Runnable mStopRunnable = new Runnable() {
		@Override
		public void run() {
			shutdown();
		}
	};

	/**
	 * Takes a wake lock and starts the service with the intent; the service releases the lock once
	 * it has handled the intent.
	 *
	 * @param context The valid context
	 * @param intent An intent addressed to the service
	 */
	public static void sendWakefulWork(Context context, Intent intent) {
		// Creation and acquire happen under the class lock, so two threads sending at once cannot
		// each build their own wake lock.
		synchronized (SignalService.class) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
				sWakeLock.setReferenceCounted(true);
			}
			// The lock is taken before startService, so the device cannot sleep between the
			// request and the service taking the intent.
			sWakeLock.acquire();
		}
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// The platform refuses to start services from the background on newer versions.
			Log.w(TAG, "Unable to start the core service: " + e);
			// The service will never run onStartCommand for this intent, so the count taken above
			// must be handed back here or the lock would stay held.
			releaseWakeLock();
		}
	}

	private static void releaseWakeLock() {
		synchronized (SignalService.class) {
			if (sWakeLock != null && sWakeLock.isHeld()) {
				sWakeLock.release();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created on the thread that runs onCreate, the service's main thread, so delayed stops
		// and the sampler's start and destroy all run on that one thread.
		mHandler = new Handler();
		// When the system starts the service in a process where the app never called initialize,
		// this gives SignalInternal the context it needs for preferences and the database.
		// attachContext does nothing if a context is already set.
		SignalInternal.getInternal().attachContext(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null) {
				handleIntent(intent);
			}
		} finally {
			// The release sits in finally, so the lock taken by sendWakefulWork is given back even
			// when the intent is null or handling throws.
			releaseWakeLock();
		}
		// The system will not recreate the service after killing it; listening resumes only when a
		// new intent is sent.
		return START_NOT_STICKY;
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		Log.v(TAG, "Handling " + action);
		if (SignalIntent.ACTION_IPC.equals(action)) {
			if (SignalIntent.IPC_ACTION_START.equals(intent.getStringExtra(SignalIntent.EXTRA_IPC_ACTION))) {
				startListening(intent.getStringExtra(SignalIntent.EXTRA_MODE));
			}
		} else if (SignalIntent.ACTION_STOP_LISTENING.equals(action)) {
			// Removing first means only the latest stop request counts. For example, a stop with a
			// 5000 msec delay followed by one with 1000 msec stops after 1000 msec from the
			// second. A missing EXTRA_TIME_INTERVAL means 0, so the stop runs on the next handler
			// turn.
			mHandler.removeCallbacks(mStopRunnable);
			mHandler.postDelayed(mStopRunnable, intent.getLongExtra(SignalIntent.EXTRA_TIME_INTERVAL, 0));
		} else if (SignalIntent.ACTION_SHUTDOWN.equals(action)) {
			shutdown();
		}
	}

	private void startListening(String mode) {
		SignalInternal sonic = SignalInternal.getInternal();
		// Cancelling here is what lets an activity resume undo the delayed stop sent by the
		// previous pause, as long as it arrives within that delay.
		mHandler.removeCallbacks(mStopRunnable);
		// Settings read here come from preferences, so a start that reaches the service after stop
		// or an opt-out shuts the service down instead of listening.
		if (!sonic.isOn() || sonic.isUserOptedOut()) {
			shutdown();
			return;
		}

		// The sampler is still started when Bluetooth is off; only an event is recorded.
		if (!sonic.isBluetoothEnabled()) {
			sonic.pushEvent(SignalEvent.createBluetoothDisabled(sonic.getSonicAnalyticsInfo()));
		}
		// The sampler is reused across starts, so repeated start intents call startListening on
		// the same instance rather than creating a new one.
		if (mBluetoothSampler == null) {
			mBluetoothSampler = new BluetoothSampler(this, sonic);
		}
		mBluetoothSampler.startListening();

		// Only a geofence start made while the app is in the background gets a timed stop. A
		// foreground start posts none, and the pending stop was removed above, so such a start
		// listens until a stop or shutdown arrives.
		if (SignalIntent.MODE_GEO.equals(mode) && !sonic.isForeground()) {
			mHandler.postDelayed(mStopRunnable, sonic.getLocationTimeout());
		}
	}

	private void shutdown() {
		// Cancelling first keeps a pending stop from running a second shutdown after this one.
		mHandler.removeCallbacks(mStopRunnable);
		if (mBluetoothSampler != null) {
			mBluetoothSampler.destroy();
			mBluetoothSampler = null;
		}
		// stopSelf leads to onDestroy, which finds the sampler already null.
		stopSelf();
	}

	/**
	 * A sampler heard a code. Each code is passed on to the SDK at most once per
	 * SIGNAL_HEARD_REPORT_CODE_TIMEOUT.
	 *
	 * @param codeHeard The code
	 */
	public void heardCode(SignalBluetoothCodeHeard codeHeard) {
		// The time is read before the lock, and the check and the update happen under it, so two
		// sampler threads hearing one code cannot both report it.
		long now = System.currentTimeMillis();
		synchronized (mLastReported) {
			Long last = mLastReported.get(codeHeard.getBeaconCode());
			// With a timeout T and a first report at time t0, the same code heard at t0 + T - 1 is
			// dropped, and at t0 + T it is reported and the stored time moves forward.
			if (last != null && now - last < SIGNAL_HEARD_REPORT_CODE_TIMEOUT) {
				return;
			}
			mLastReported.put(codeHeard.getBeaconCode(), now);
		}
		Log.v(TAG, "Reporting " + codeHeard);
		// Called outside the lock, so the SDK's matching and broadcasting never block other
		// samplers while they check their codes.
		SignalInternal.getInternal().reportCodeHeard(codeHeard);
	}

	@Override
	public void onDestroy() {
		// A delayed stop left queued would otherwise call stopSelf and destroy on a service that
		// is already gone.
		mHandler.removeCallbacks(mStopRunnable);
		if (mBluetoothSampler != null) {
			mBluetoothSampler.destroy();
			mBluetoothSampler = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started with intents, never bound.
		return null;
	}
}
