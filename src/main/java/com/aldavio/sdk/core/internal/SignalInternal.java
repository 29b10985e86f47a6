/*
 * Keeps the SDK's running state behind the public API and routes work between the app, the core
 * service and the backend. Settings live in two preference files, while rules, geofences,
 * activations and events live in the database reached through DatabaseHelper. Codes reported by
 * SignalService pass through reportCodeHeard into getActivationsWithCodeHeard, which saves
 * activations and delivers them on the main thread. Every stored event is queued for sending, and
 * all backend calls run one at a time on a single thread, so connect's registration, configuration
 * load and event send keep their order. Most public methods do nothing until initialize or
 * attachContext has set the context.
 */
package com.aldavio.sdk.core.internal;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.TableUtils;
import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalActivationClient;
import com.aldavio.sdk.core.SignalBroadcastReceiver;
import com.aldavio.sdk.core.SignalClient;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.SignalSdkStatus;
import com.aldavio.sdk.core.SignalService;
import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalAnalyticsInfo;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.core.objects.SignalEvent;
import com.aldavio.sdk.core.objects.SignalLocation;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The running SDK behind {@link Signal#get()}. It keeps the settings in preferences, starts and
 * stops the core service, holds the opt-out state, matches heard codes against the activation
 * rules in the database and hands the resulting activations to the client and the activation
 * client (the UI). With a backend set (PREF_SERVER_URL) it registers the device, loads the
 * configuration and sends the queued events.
 */
public class SignalInternal extends Signal implements Constants {
	private static final String TAG = "SonicInternal";
	private static final String SDK_VERSION = "1.0";
	/**
	 * Stored as the opt-out end time; the current time is always below Long.MAX_VALUE, so this
	 * opt-out never lapses on its own.
	 */
	private static final long OPT_OUT_FOREVER = Long.MAX_VALUE;
	private static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);
	/**
	 * The extra key under which the delayed-activation receiver looks for the activation.
	 */
	private static final String EXTRA_ACTIVATION = "activation";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * The backend path of each request kind, indexed by its REQ_* code.
	 */
	private static final String[] REQUEST_PATHS = { "register", "activation", "engaged", "cache", "location",
			"activation/create", "init", "events" };

	/**
	 * Created lazily by getInternal and shared by the app's calls and the core service in the same
	 * process.
	 */
	private static SignalInternal gInstance = null;

	/**
	 * Used to move client callbacks from the backend thread onto the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final OkHttpClient mHttp = new OkHttpClient();
	/**
	 * Backend requests run one at a time, in the order they were asked for.
	 */
	private final ExecutorService mBackend = Executors.newSingleThreadExecutor();
	/**
	 * One shared instance, queued on the backend thread each time an event is pushed, so every
	 * push triggers a send attempt.
	 */
	private final Runnable mSendEvents = new Runnable() {
		@Override
		public void run() {
			sendEvents();
		}
	};
	/**
	 * When each beacon code last produced a signal-heard event (RECENTLY_RECIEVED_TIME).
	 */
	private final Map<Long, Long> mCodeLastReceived = new HashMap<Long, Long>();
	/**
	 * When each content was last activated (SIGNAL_REACTIVATION_TIMEOUT).
	 */
	private final Map<Long, Long> mContentLastActivated = new HashMap<Long, Long>();

	/**
	 * Stays null until initialize or attachContext runs. Most public methods test it and return
	 * early or report NOT_INITIALIZED.
	 */
	private Context mContext = null;
	private String mApplicationGuid = null;
	private SignalClient mClient = null;
	private SignalActivationClient mActivationClient = null;
	private Activity mActivity = null;
	/**
	 * Set by onActivityResume and cleared by onActivityPause. It picks the start mode and tells a
	 * geofence start whether it needs a timeout.
	 */
	private boolean mForeground = false;
	private Location mLastLocation = null;
	/**
	 * Volatile because the identifier thread writes it while other threads read it for analytics.
	 */
	private volatile String mAdvertisingIdentifier = null;
	/**
	 * Guards the receiver registration, so calling initialize again does not register the receiver
	 * a second time.
	 */
	private boolean mDelayedReceiverRegistered = false;

	/**
	 * A delayed card's alarm has gone off: notify the user through the UI.
	 */
	private final BroadcastReceiver mDelayedActivationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The activation is a Parcelable from the SDK, so the SDK's class loader has to be set
			// before the extra can be read.
			intent.setExtrasClassLoader(SignalActivation.class.getClassLoader());
			SignalActivation activation = intent.getParcelableExtra(EXTRA_ACTIVATION);
			// Only the SDK's own UI client can show the notification; with any other activation
			// client, or none, the alarm is dropped.
			if (activation != null && mActivationClient instanceof SignalUIInternal) {
				((SignalUIInternal) mActivationClient).createNotification(activation);
			}
		}
	};

	protected SignalInternal() {
	}

	public static final SignalInternal getInternal() {
		// The first check avoids taking the lock once the instance exists, and the second one,
		// under the lock, stops two threads from each creating one.
		if (gInstance == null) {
			synchronized (SignalInternal.class) {
				if (gInstance == null) gInstance = new SignalInternal();
			}
		}
		return gInstance;
	}

	// -- preferences

	/**
	 * The user's settings: opt-out, identifiers.
	 */
	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(mContext.getPackageName() + "." + PREF_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The SDK's own state: application guid, start called, last reported status.
	 */
	private SharedPreferences getCorePreferences() {
		return mContext.getSharedPreferences(mContext.getPackageName() + "." + PREF_FILE_NAME_CORE, Context.MODE_PRIVATE);
	}

	/**
	 * Gives a process that was started for the core service (and where the app has not called
	 * initialize) the context and the application guid saved by an earlier initialize.
	 */
	public synchronized void attachContext(Context context) {
		if (mContext != null) {
			return;
		}
		// The application context is kept in preference to the given one, so the singleton does
		// not hold on to an activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mApplicationGuid = getCorePreferences().getString(PREF_APPLICATION_GUID, null);
	}

	@Override
	public synchronized boolean initialize(Context context, SignalClient client, String applicationGuid) {
		if (context == null || applicationGuid == null) {
			Log.w(TAG, "Signal initialize needs a context and an application guid");
			return false;
		}
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mClient = client;
		mApplicationGuid = applicationGuid;
		// The guid is saved so that a process started only for the core service can get it back
		// through attachContext.
		getCorePreferences().edit().putString(PREF_APPLICATION_GUID, applicationGuid).commit();
		DatabaseHelper.createDatabaseHelper(mContext);

		if (!mDelayedReceiverRegistered) {
			IntentFilter filter = new IntentFilter(SignalIntent.ACTION_DELAYED_ACTIVATION_RECEIVED);
			// From API 33 on, a receiver registered at runtime must be marked as exported or not;
			// marked not exported, it gets only broadcasts from the app itself.
			if (Build.VERSION.SDK_INT >= 33) {
				mContext.registerReceiver(mDelayedActivationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mDelayedActivationReceiver, filter);
			}
			mDelayedReceiverRegistered = true;
		}

		fetchAdvertisingIdentifier();
		updateStatus();
		if (mClient != null) {
			// The client first gets the rules already stored. connect then loads fresh ones in the
			// background and asks again once they are saved.
			mClient.cacheOfflineContent(this, SignalActivationRule.getActiveActivationRules());
		}
		connect();
		return true;
	}

	@Override
	public SignalSdkStatus getStatus() {
		if (mContext == null) {
			return SignalSdkStatus.NOT_INITIALIZED;
		}
		if (isUserOptedOut()) {
			return SignalSdkStatus.OPTED_OUT;
		}
		// Opt-out outranks the listening flag, so a user who has opted out shows OPTED_OUT even
		// while start is in effect.
		return isOn() ? SignalSdkStatus.STARTED : SignalSdkStatus.STOPPED;
	}

	/**
	 * Tells the client when the status differs from the one last told.
	 */
	private void updateStatus() {
		SignalSdkStatus status = getStatus();
		SharedPreferences prefs = getCorePreferences();
		// The last status sent to the client is kept in preferences, so a change is reported once
		// across restarts. A fresh install has no stored value, so the first call always tells the
		// client.
		if (!status.name().equals(prefs.getString(PREF_SDK_STATUS, null))) {
			prefs.edit().putString(PREF_SDK_STATUS, status.name()).commit();
			if (mClient != null) {
				mClient.didStatusChange(status);
			}
		}
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public SignalClient getClient() {
		return mClient;
	}

	@Override
	public void setClient(SignalClient client) {
		mClient = client;
	}

	@Override
	public String getSdkVersion() {
		return SDK_VERSION;
	}

	@Override
	public void setActivationClient(SignalActivationClient client) {
		mActivationClient = client;
	}

	@Override
	public SignalActivationClient getActivationClient() {
		return mActivationClient;
	}

	// -- start and stop

	@Override
	public boolean isOn() {
		return mContext != null && getCorePreferences().getBoolean(PREF_LISTENING_MODE, false);
	}

	@Override
	public void start() {
		if (mContext == null) {
			Log.w(TAG, "start called before initialize");
			return;
		}
		// The flag is stored before the status update, so getStatus already returns STARTED when
		// the client is told.
		getCorePreferences().edit().putBoolean(PREF_LISTENING_MODE, true).commit();
		updateStatus();
		if (!isUserOptedOut()) {
			// With the app in the background the start uses MODE_GEO, so the service stops again
			// after the location timeout.
			startService(mForeground ? SignalIntent.MODE_FOREGROUND : SignalIntent.MODE_GEO);
		}
	}

	@Override
	public void stop() {
		if (mContext == null) {
			return;
		}
		// Clearing the flag first means any start the service handles after this shutdown also
		// finds isOn false and shuts down.
		getCorePreferences().edit().putBoolean(PREF_LISTENING_MODE, false).commit();
		sendToService(SignalIntent.ACTION_SHUTDOWN, 0);
		updateStatus();
	}

	@Override
	public void reset() {
		stop();
		synchronized (mCodeLastReceived) {
			mCodeLastReceived.clear();
		}
		synchronized (mContentLastActivated) {
			mContentLastActivated.clear();
		}
		// Reset clears only this process's memory: stopping, the repeat filters and the last
		// location. Preferences and the database are left as they are.
		mLastLocation = null;
	}

	@Override
	public void clear() {
		if (mContext == null) {
			return;
		}
		reset();
		getPreferences().edit().clear().commit();
		// The editor reads getServerUrl before commit applies the clear, so the old guid and
		// server URL are written back and survive the wipe.
		getCorePreferences().edit().clear().putString(PREF_APPLICATION_GUID, mApplicationGuid)
				.putString(PREF_SERVER_URL, getServerUrl()).commit();

		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper != null) {
				TableUtils.clearTable(helper.getConnectionSource(), SignalLocation.class);
				TableUtils.clearTable(helper.getConnectionSource(), SignalActivation.class);
				TableUtils.clearTable(helper.getConnectionSource(), SignalActivationRule.class);
				TableUtils.clearTable(helper.getConnectionSource(), SignalEvent.class);
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed to clear the database", e);
		} finally {
			// release runs in finally on every path, matching the get above, even when the helper
			// was null or clearing failed.
			DatabaseHelper.release();
		}
		// Removing stored events here also resets the counts used by the activation caps.
		SignalCacheInternal.getInternal().clear();
		updateStatus();
	}

	private void startService(String mode) {
		// The intent is addressed by class so it reaches only this app's service.
		Intent intent = SignalIntent.createIPCIntent(mContext, SignalIntent.IPC_ACTION_START, mode);
		intent.setClass(mContext, getCoreServiceClass());
		SignalService.sendWakefulWork(mContext, intent);
	}

	private void sendToService(String action, long delay) {
		Intent intent = new SignalIntent(mContext, getCoreServiceClass());
		intent.setAction(action);
		intent.putExtra(SignalIntent.EXTRA_TIME_INTERVAL, delay);
		SignalService.sendWakefulWork(mContext, intent);
	}

	/**
	 * The service class that IPC intents are addressed to.
	 */
	public Class<?> getCoreServiceClass() {
		return SignalService.class;
	}

	/**
	 * How long a geofence entered in the background keeps the sampler listening.
	 */
	public long getLocationTimeout() {
		// Falls back to DEFAULT_LOCATION_TIMEOUT until a value is stored under
		// PREF_LOCATION_TIMEOUT.
		return getCorePreferences().getLong(PREF_LOCATION_TIMEOUT, DEFAULT_LOCATION_TIMEOUT);
	}

	// -- privacy

	@Override
	public void userOptOut() {
		optOutUntil(OPT_OUT_FOREVER);
	}

	@Override
	public void userOptOutOneHour() {
		// The opt-out ends one hour from now. isUserOptedOut compares against the stored time, so
		// no timer is needed to end it.
		optOutUntil(System.currentTimeMillis() + ONE_HOUR);
	}

	private void optOutUntil(long until) {
		if (mContext == null) {
			return;
		}
		getPreferences().edit().putLong(PREF_OPT_OUT, until).commit();
		// The shutdown is sent even while the service is not running, so starting the service only
		// to stop it again is possible.
		sendToService(SignalIntent.ACTION_SHUTDOWN, 0);
		updateStatus();
	}

	@Override
	public void userOptIn() {
		if (mContext == null) {
			return;
		}
		// Removing the key lets isUserOptedOut fall back to 0, so any current time counts as opted
		// in.
		getPreferences().edit().remove(PREF_OPT_OUT).putLong(PREF_OPT_IN_DATE, System.currentTimeMillis()).commit();
		updateStatus();
		// Listening resumes at once only in the foreground. In the background it waits for the
		// next resume or geofence entry.
		if (isOn() && mForeground) {
			startService(SignalIntent.MODE_FOREGROUND);
		}
	}

	/**
	 * Opted out until the time stored by the last opt-out; a one-hour opt-out lapses by itself.
	 */
	@Override
	public boolean isUserOptedOut() {
		// For example, an opt-out stored at now + 3600000 reads as opted out for the next hour and
		// as opted in after it, without any further call.
		return mContext != null && System.currentTimeMillis() < getPreferences().getLong(PREF_OPT_OUT, 0);
	}

	/**
	 * The notice-and-choice prompt is offered unless switched off.
	 */
	@Override
	public boolean getNoticeAndChoice() {
		return mContext != null && getPreferences().getBoolean(PREF_USE_NOTICE_AND_CHOICE, true);
	}

	// -- identity

	@Override
	public void enableAdvertisingIdentifier() {
		if (mContext == null) {
			return;
		}
		getPreferences().edit().putBoolean(PREF_FORCE_ADVERTISING_ID_OFF, false).commit();
		fetchAdvertisingIdentifier();
	}

	@Override
	public void disableAdvertisingIdentifier() {
		if (mContext == null) {
			return;
		}
		getPreferences().edit().putBoolean(PREF_FORCE_ADVERTISING_ID_OFF, true).commit();
		// The identifier is dropped at once, while getSonicAnalyticsInfo also checks the setting,
		// so a fetch still running cannot put it back into events.
		mAdvertisingIdentifier = null;
	}

	@Override
	public boolean isAdvertisingIdentifierEnabled() {
		return mContext != null && !getPreferences().getBoolean(PREF_FORCE_ADVERTISING_ID_OFF, false);
	}

	/**
	 * Reads the advertising identifier off the main thread when Google Play services' identifier
	 * client is in the app; a user who limits ad tracking gives none.
	 */
	private void fetchAdvertisingIdentifier() {
		if (!isAdvertisingIdentifierEnabled()) {
			return;
		}
		final Context context = mContext;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The client is looked up by reflection, so an app without that library gets a
					// ClassNotFoundException here. The catch logs it and the identifier stays as
					// it was.
					Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
					boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
					// A user who limits ad tracking sets the identifier to null, replacing any
					// value read earlier.
					mAdvertisingIdentifier = limited ? null : (String) info.getClass().getMethod("getId").invoke(info);
				} catch (Exception e) {
					Log.v(TAG, "No advertising identifier: " + e);
				}
			}
		}, "SonicAdvertisingId").start();
	}

	@Override
	public String getCustomerIdentifier() {
		return mContext != null ? getPreferences().getString(PREF_CUSTOMER_IDENTIFIER, null) : null;
	}

	@Override
	public void setCustomerIdentifier(String customerIdentifier) {
		if (mContext == null) {
			return;
		}
		getPreferences().edit().putString(PREF_CUSTOMER_IDENTIFIER, customerIdentifier).commit();
	}

	@Override
	public String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public SignalAnalyticsInfo getSonicAnalyticsInfo() {
		// Read once into a local so the latitude and longitude come from the same fix, even if
		// checkLocation replaces the field meanwhile.
		Location location = mLastLocation;
		return new SignalAnalyticsInfo(mApplicationGuid, mContext != null ? getDeviceId(mContext) : null,
				location != null ? location.getLatitude() : null, location != null ? location.getLongitude() : null,
				mForeground, getCustomerIdentifier(), isAdvertisingIdentifierEnabled() ? mAdvertisingIdentifier : null);
	}

	// -- activities

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * True while one of the app's activities is resumed.
	 */
	public boolean isForeground() {
		return mForeground;
	}

	@Override
	public void onActivityResume(Activity activity) {
		mActivity = activity;
		mForeground = true;
		if (isOn() && !isUserOptedOut()) {
			startService(SignalIntent.MODE_FOREGROUND);
		}
		if (mActivationClient != null) {
			mActivationClient.onActivityResume(this, activity);
		}
	}

	/**
	 * Listening stops shortly after the app leaves the foreground, unless another activity
	 * resumes first.
	 */
	@Override
	public void onActivityPause(Activity activity) {
		// A pause from an activity that is not the current one leaves mActivity alone.
		if (mActivity == activity) {
			mActivity = null;
		}
		mForeground = false;
		if (isOn()) {
			// The service waits DESTROY_DELAY_NO_BACKGROUND before stopping, and the start sent by
			// the next onActivityResume cancels that wait, so moving between activities keeps
			// listening going.
			sendToService(SignalIntent.ACTION_STOP_LISTENING, DESTROY_DELAY_NO_BACKGROUND);
		}
		if (mActivationClient != null) {
			mActivationClient.onActivityPause(this, activity);
		}
	}

	// -- events

	@Override
	public void pushEvent(SignalEvent event) {
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper != null) {
				// Every event is stored first, so without a backend events pile up unsent and
				// still count toward the activation caps.
				helper.getEventDao().create(event);
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed to store event", e);
		} finally {
			DatabaseHelper.release();
		}
		// A send is queued only when a server URL is set; inBackground does nothing otherwise.
		inBackground(mSendEvents);
	}

	/**
	 * Records a signal-heard event for a code, at most once per RECENTLY_RECIEVED_TIME for the
	 * same code.
	 */
	public void pushSignalHeardEvent(SignalCodeHeard codeHeard) {
		if (mContext == null || isUserOptedOut()) {
			return;
		}
		long now = System.currentTimeMillis();
		synchronized (mCodeLastReceived) {
			Long last = mCodeLastReceived.get(codeHeard.getBeaconCode());
			// A code with no entry, or whose stored time equals FIRST_TIME_RECEIVED, counts as
			// never heard and always passes.
			long lastReceived = last != null ? last : FIRST_TIME_RECEIVED;
			if (lastReceived != FIRST_TIME_RECEIVED && now - lastReceived < RECENTLY_RECIEVED_TIME) {
				return;
			}
			// The time is recorded under the lock before the event is pushed, so a second report
			// of the same code at the same moment is filtered out.
			mCodeLastReceived.put(codeHeard.getBeaconCode(), now);
		}
		pushEvent(SignalEvent.createSignalHeard(getSonicAnalyticsInfo(), codeHeard.getBeaconCode(),
				codeHeard.getSignalType(), codeHeard.getRssi()));
	}

	@Override
	public boolean isBluetoothEnabled() {
		if (mContext == null) {
			return false;
		}
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		return adapter != null && adapter.isEnabled();
	}

	// -- codes and activations

	/**
	 * A code the service reports: the client may veto it; otherwise it is broadcast as heard and
	 * looked up in the activation rules.
	 */
	public void reportCodeHeard(SignalCodeHeard codeHeard) {
		if (mContext == null || isUserOptedOut()) {
			return;
		}
		if (mClient != null) {
			Boolean report = mClient.didHearCode(this, codeHeard);
			// Only an explicit false from the client drops the code; null or true let it through.
			if (report != null && !report) {
				return;
			}
		}
		Intent heard = SignalIntent.createSignalHeardIntent(mContext, codeHeard);
		// Limiting the broadcast to the app's own package keeps heard codes inside the app.
		heard.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(heard);
		getActivationsWithCodeHeard(codeHeard);
	}

	/**
	 * Matches the code against the active rules (ordered by program, then sequence). In each
	 * program the first rule whose user tags match the client's tags for the code, and whose content
	 * has not reached the rule's caps, is activated, unless its content was activated within
	 * SIGNAL_REACTIVATION_TIMEOUT or the activation client declines it. An active activation of the
	 * same content is renewed rather than repeated.
	 */
	@Override
	public void getActivationsWithCodeHeard(SignalCodeHeard ch) {
		if (mContext == null || isUserOptedOut()) {
			return;
		}
		List<SignalActivationRule> rules = SignalActivationRule.getActiveActivationRulesWithCode(ch.getBeaconCode());
		if (rules.isEmpty()) {
			return;
		}

		Map<String, String> tags = new HashMap<String, String>();
		tags.put(FIELD_BEACON_CODE, String.valueOf(ch.getBeaconCode()));
		if (mClient != null) {
			Map<String, String> clientTags = mClient.getTagsForCode(ch, tags);
			if (clientTags != null) {
				// The client's map replaces the default map entirely, so if it leaves out
				// FIELD_BEACON_CODE that tag is no longer there to match.
				tags = clientTags;
			}
		}

		long now = System.currentTimeMillis();
		List<SignalActivation> active = SignalActivation.getActiveActivations();
		Set<Long> programsDone = new HashSet<Long>();
		final List<SignalActivation> activations = new ArrayList<SignalActivation>();
		SignalAnalyticsInfo info = getSonicAnalyticsInfo();

		for (SignalActivationRule rule : rules) {
			// Once a program is marked done, its later rules are skipped, so at most one rule per
			// program goes on to activation.
			if (programsDone.contains(rule.getProgramId()) || !ruleMatchesTags(rule, tags) || isCapped(rule)) {
				continue;
			}
			// The program is marked before the reactivation and veto checks. A rule dropped by
			// either one still uses up its program's turn for this code.
			programsDone.add(rule.getProgramId());

			synchronized (mContentLastActivated) {
				Long last = mContentLastActivated.get(rule.getContentId());
				// With a timeout T, a content activated at t0 is skipped for every code heard
				// before t0 + T.
				if (last != null && now - last < SIGNAL_REACTIVATION_TIMEOUT) {
					continue;
				}
			}

			SignalActivation activation = new SignalActivation(rule);
			for (SignalActivation existing : active) {
				if (existing.getContentId() == rule.getContentId()) {
					// Renewing keeps the later end date of the two, and the existing object, which
					// has its stored id, is the one saved, vetoed or delivered.
					existing.setEndDate(Math.max(existing.getEndDate(), activation.getEndDate()));
					activation = existing;
					break;
				}
			}

			if (mActivationClient != null
					&& Boolean.FALSE.equals(mActivationClient.canActivateContent(this, activation))) {
				continue;
			}

			// The save comes before the event is pushed, so the activation is stored even if
			// delivery never reaches a client.
			activation.save();
			synchronized (mContentLastActivated) {
				mContentLastActivated.put(rule.getContentId(), now);
			}
			// This ACTIVATION event is what countActivations later counts for this content's caps.
			pushEvent(SignalEvent.createActivation(info, ch.getBeaconCode(), rule.getProgramId(), rule.getContentId()));
			activations.add(activation);
		}

		if (!activations.isEmpty()) {
			deliverActivations(activations);
		}
	}

	/**
	 * A rule without user tags matches every code. Otherwise one of its groups must match: every
	 * key of the group must have a user tag (keys and values compared in lower case) that
	 * satisfies the group's rule tag.
	 */
	static boolean ruleMatchesTags(SignalActivationRule rule, Map<String, String> tags) {
		JSONArray groups = rule.userTags();
		if (groups == null || groups.length() == 0) {
			return true;
		}
		Map<String, String> userTags = new HashMap<String, String>();
		for (Map.Entry<String, String> tag : tags.entrySet()) {
			if (tag.getKey() != null && tag.getValue() != null) {
				// Entries with a null key or value are dropped, and the rest are stored in lower
				// case, so the user tag value "Gold" is stored as "gold".
				userTags.put(tag.getKey().toLowerCase(Locale.US), tag.getValue().toLowerCase(Locale.US));
			}
		}
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			if (group == null) {
				continue;
			}
			// A group with no keys leaves this true and matches any tags. For example, with groups
			// [{}, {"tier":"gold"}] the first group already matches.
			boolean all = true;
			Iterator<String> keys = group.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// The group's key is used exactly as the rule stores it. A tag the user lacks is
				// passed to ruleTagMatchesUserTag as null.
				if (!SignalActivationRule.ruleTagMatchesUserTag(group.optString(key, null), userTags.get(key))) {
					all = false;
					break;
				}
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the content has reached one of the rule's caps: DAY_CAPS counts its activations
	 * since midnight, FREQ_CAP all of them.
	 */
	private static boolean isCapped(SignalActivationRule rule) {
		// Calendar.getInstance uses the default time zone, so the daily cap resets at local
		// midnight.
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Both checks count stored events, so clearing the event table lifts both caps.
		return reachesCap(rule.dayCaps(), rule.getContentId(), midnight.getTimeInMillis())
				|| reachesCap(rule.freqCaps(), rule.getContentId(), 0);
	}

	private static boolean reachesCap(JSONArray caps, long contentId, long since) {
		if (caps == null) {
			return false;
		}
		// Counted only when the rule has caps of that kind, so a rule without caps does no query.
		long count = countActivations(contentId, since);
		for (int i = 0; i < caps.length(); i++) {
			// Entries that are not numbers read as Long.MAX_VALUE and are never reached. For
			// example, caps [3, 10] with 3 stored activations gives true because of the first
			// entry.
			if (count >= caps.optLong(i, Long.MAX_VALUE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The stored ACTIVATION events of the content since the time.
	 */
	private static long countActivations(long contentId, long since) {
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper == null) {
				return 0;
			}
			QueryBuilder<SignalEvent, Long> qb = helper.getEventDao().queryBuilder();
			// Matches on the event's JSON text. For content 42 the second pattern looks for a
			// FIELD_CONTENT_ID key followed by "42" written as a quoted string, so an event that
			// stored the id unquoted would not be counted.
			qb.where().ge("timestamp", new SelectArg(since))
					.and().like("jsonValue", new SelectArg("%\"action\":\"ACTIVATION\",%"))
					.and().like("jsonValue", new SelectArg("%\"" + FIELD_CONTENT_ID + "\":\"" + contentId + "\"%"));
			return qb.countOf();
		} catch (Exception e) {
			Log.d(TAG, "Failed to count activations", e);
			// A failed count returns 0, which means no cap is reached.
			return 0;
		} finally {
			DatabaseHelper.release();
		}
	}

	/**
	 * Hands activations to the client and the activation client on the main thread.
	 */
	private void deliverActivations(final List<SignalActivation> activations) {
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				if (mClient != null) {
					mClient.didReceiveActivations(SignalInternal.this, activations);
				}
				if (mActivationClient != null) {
					mActivationClient.didReceiveActivations(activations);
				}
			}
		};
		// Already on the main thread it delivers right away, otherwise it posts. In both cases the
		// client is told before the activation client.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver.run();
		} else {
			mMainHandler.post(deliver);
		}
	}

	@Override
	public SignalActivation getActivation(long id) {
		return SignalActivation.getActivation(id);
	}

	@Override
	public List<SignalActivation> getAllActiveContent() {
		return SignalActivation.getActiveActivations();
	}

	@Override
	public void deactivateActivation(SignalActivation a) {
		a.deactivate();
	}

	/**
	 * Records that the user engaged with the content; a stored activation is marked as well.
	 */
	@Override
	public void engagedContent(SignalActivation a) {
		pushEvent(SignalEvent.createActivationEngaged(getSonicAnalyticsInfo(), a.getBeaconCode(), a.getProgramId(), a.getContentId()));
		send(REQ_MARK_ENGAGED, FIELD_BEACON_CODE, a.getBeaconCode(), FIELD_PROGRAM_ID, a.getProgramId(), FIELD_CONTENT_ID, a.getContentId());
		// Only an activation with a stored id (greater than zero) is marked engaged in the
		// database; any other is only reported.
		if (a.getId() != null && a.getId() > 0) {
			a.engage();
		}
	}

	/**
	 * Records an activation that reached the app from outside the SDK (a remote notification).
	 */
	public void activatedContent(SignalActivation a) {
		pushEvent(SignalEvent.createActivation(getSonicAnalyticsInfo(), a.getBeaconCode(), a.getProgramId(), a.getContentId()));
	}

	// -- locations

	/**
	 * Sends a new position to the backend (REQ_LOCATION_UPDATE) and compares it with the stored
	 * geofences. Crossing into or out of one records a geo event and tells the client; entering one
	 * while the app is not in front starts a timed listen for beacons.
	 *
	 * @param location The position
	 * @param isForeground True when the position was taken while the app is in front
	 */
	public void checkLocation(Location location, boolean isForeground) {
		if (mContext == null || isUserOptedOut()) {
			return;
		}
		// Stored before the geofence checks, so the geo events and every later analytics record
		// carry this position.
		mLastLocation = location;
		send(REQ_LOCATION_UPDATE, "latitude", location.getLatitude(), "longitude", location.getLongitude());
		boolean entered = false;
		for (SignalLocation sl : SignalLocation.getAllLocations()) {
			boolean inside = sl.contains(location);
			// Only a change from the stored state counts. Staying inside or staying outside a
			// geofence records nothing.
			if (inside == sl.isInside()) {
				continue;
			}
			sl.setInside(inside);
			// The new state is saved at once, so the next position compares against it and the
			// same entry is not reported twice.
			sl.update();
			if (inside) {
				entered = true;
				pushEvent(SignalEvent.createGeoEnter(getSonicAnalyticsInfo(), sl.getId(), sl.getProgramId()));
				if (mClient != null) mClient.geoFenceEntered(sl);
			} else {
				pushEvent(SignalEvent.createGeoExit(getSonicAnalyticsInfo(), sl.getId(), sl.getProgramId()));
				if (mClient != null) mClient.geoFenceExited(sl);
			}
		}
		// Any entry in this batch is enough. The MODE_GEO start listens for the location timeout,
		// then the service stops itself.
		if (entered && !isForeground && isOn()) {
			startService(SignalIntent.MODE_GEO);
		}
	}

	// -- backend

	/**
	 * The backend's base URL, or null while the SDK stays local.
	 */
	private String getServerUrl() {
		return getCorePreferences().getString(PREF_SERVER_URL, null);
	}

	/**
	 * Runs the work on the backend thread when a backend is set.
	 */
	private void inBackground(Runnable work) {
		if (mContext != null && getServerUrl() != null) {
			// All work runs on one single-thread executor, so requests run in the order they were
			// queued and never overlap.
			mBackend.execute(work);
		}
	}

	/**
	 * Sends a request on the backend thread; its reply is not needed.
	 */
	private void send(final int kind, final Object... pairs) {
		inBackground(new Runnable() {
			@Override
			public void run() {
				request(kind, pairs);
			}
		});
	}

	/**
	 * Posts a request of the kind (REQ_*) to the backend: the key/value pairs with the application
	 * guid, the device id and the registration id. Returns the reply, or null when the request
	 * failed.
	 */
	private JSONObject request(int kind, Object... pairs) {
		String base = getServerUrl();
		try {
			// Every request carries the guid, the device id and the registration id. The
			// registration id is null until register succeeds.
			JSONObject body = new JSONObject().put(FIELD_APP_GUID, mApplicationGuid).put(FIELD_DEVICE_ID, getDeviceId(mContext))
					.put(FIELD_UU_ID, getCorePreferences().getString(PREF_REGISTRATION_ID, null));
			// Reads the pairs as key, value, key, value. For example, ("latitude", 1.5,
			// "longitude", 2.0) adds two fields, a trailing odd element is ignored, and a key that
			// is not a String throws and lands in the catch.
			for (int i = 0; i < pairs.length - 1; i += 2) {
				body.put((String) pairs[i], pairs[i + 1]);
			}
			// A slash is added only when the base lacks one, so bases with or without a trailing
			// slash give the same URL.
			Request request = new Request.Builder().url(base + (base.endsWith("/") ? "" : "/") + REQUEST_PATHS[kind])
					.post(RequestBody.create(JSON, body.toString())).build();
			Response response = mHttp.newCall(request).execute();
			try {
				if (!response.isSuccessful()) {
					Log.d(TAG, "Request " + REQUEST_PATHS[kind] + " refused: HTTP " + response.code());
					return null;
				}
				// The body is read before the finally closes the response. A reply that is not
				// valid JSON throws, and the catch turns it into null.
				return new JSONObject(response.body().string());
			} finally {
				response.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "Request " + REQUEST_PATHS[kind] + " failed", e);
			return null;
		}
	}

	/**
	 * Registers the device once per SDK version, then loads its configuration and sends the queued
	 * events, on the backend thread.
	 */
	private void connect() {
		// The beacon tags are asked for on the calling thread, before the work moves to the
		// backend thread.
		final List<String> beaconTags = mClient != null ? mClient.getBeaconTagsForConfig() : null;
		inBackground(new Runnable() {
			@Override
			public void run() {
				// Registration runs only when the stored version differs from SDK_VERSION. If it
				// fails, the configuration and the events wait until the next connect.
				if (!SDK_VERSION.equals(getCorePreferences().getString(PREF_REGISTRATION_VERSION, null)) && !register()) {
					return;
				}
				loadConfiguration(beaconTags);
				sendEvents();
			}
		});
	}

	/**
	 * Registers the device (REQ_REGISTER_DEVICE) and keeps the identifier the backend gives it; the
	 * client is told whether that worked.
	 */
	private boolean register() {
		JSONObject reply = request(REQ_REGISTER_DEVICE, FIELD_DEVICE_TYPE_ALIAS, DEVICE_TYPE, FIELD_SECONDS_FROM_GMT,
				TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, "sdkVersion", SDK_VERSION);
		// A reply counts as a registration only when it includes FIELD_UU_ID; any other reply, or
		// none, counts as a failure.
		final boolean registered = reply != null && reply.has(FIELD_UU_ID);
		if (registered) {
			getCorePreferences().edit().putString(PREF_REGISTRATION_ID, reply.optString(FIELD_UU_ID))
					.putString(PREF_REGISTRATION_VERSION, SDK_VERSION).commit();
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mClient != null) mClient.didCompleteRegistration(registered);
			}
		});
		return registered;
	}

	/**
	 * Loads the configuration for the client's beacon tags (REQ_INIT_DEVICE) and stores its
	 * activation rules and geofences in place of the old ones. The client is told and asked to
	 * cache the new content, and the geofences are registered.
	 */
	private void loadConfiguration(List<String> beaconTags) {
		JSONObject reply = request(REQ_INIT_DEVICE, "beaconTags", new JSONArray(beaconTags));
		// A failed request leaves the old rules and geofences in place.
		if (reply == null) {
			return;
		}
		Gson gson = new Gson();
		// Old rules are deleted before the new ones are inserted, so a rule missing from the reply
		// stops matching.
		new SignalActivationRule().deleteAll();
		for (SignalActivationRule rule : gson.fromJson(reply.optString("activationRules", "[]"), SignalActivationRule[].class)) {
			rule.insertIntoDatabase();
		}
		SignalLocation.replaceAll(Arrays.asList(gson.fromJson(reply.optString("locations", "[]"), SignalLocation[].class)));
		final boolean useLocation = reply.optBoolean("useLocation");
		getCorePreferences().edit().putBoolean(PREF_USE_LOCATION, useLocation)
				.putLong(PREF_LAST_CONFIG_UPDATE, System.currentTimeMillis()).commit();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mClient != null) {
					mClient.didUpdateConfiguration(useLocation);
					mClient.cacheOfflineContent(SignalInternal.this, SignalActivationRule.getActiveActivationRules());
				}
				// Runs on the main thread after the client is told, with the geofences just
				// stored.
				registerGeofences(SignalLocation.getAllLocations(), useLocation);
			}
		});
	}

	/**
	 * Registers the geofences with Play services, so that their transitions reach
	 * SignalBroadcastReceiver (ACTION_GEO_UPDATE), when the configuration uses location and the
	 * app holds the location permission. The client is told once that is done.
	 */
	private void registerGeofences(final List<SignalLocation> locations, boolean useLocation) {
		// Without location use, geofences or permission nothing is registered, but the client is
		// still told, so geoFencesUpdated is called on every path.
		if (!useLocation || locations.isEmpty() || mContext.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
				Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
			if (mClient != null) mClient.geoFencesUpdated(locations);
			return;
		}
		GeofencingRequest.Builder request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		for (SignalLocation sl : locations) {
			// Each geofence's request id is its location id as text, so a transition can be traced
			// back to its stored location.
			request.addGeofence(new Geofence.Builder().setRequestId(String.valueOf(sl.getId()))
					.setCircularRegion(sl.getLatitude(), sl.getLongitude(), sl.getRadius())
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
		}
		Intent intent = new Intent(SignalIntent.ACTION_GEO_UPDATE).setClass(mContext, SignalBroadcastReceiver.class);
		// Play services fills in the transition, so the intent stays mutable.
		PendingIntent transitions = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
		LocationServices.getGeofencingClient(mContext).addGeofences(request.build(), transitions)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (!task.isSuccessful()) {
							Log.w(TAG, "Geofences not registered: " + task.getException());
						}
						// A failed registration is only logged; the client receives the same list
						// either way.
						if (mClient != null) mClient.geoFencesUpdated(locations);
					}
				});
	}

	/**
	 * Posts the events not sent yet (REQ_EVENTS) and marks them sent.
	 */
	private void sendEvents() {
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper == null) {
				return;
			}
			// Only events that have never been sent are picked. Because sends run one at a time, a
			// later run does not see this batch again once it is marked.
			List<SignalEvent> events = helper.getEventDao().queryBuilder().where().isNull("sentAt").query();
			JSONArray list = new JSONArray();
			for (SignalEvent event : events) {
				// Each event is sent as its stored JSON plus its guid.
				list.put(new JSONObject(event.getJsonValue()).put("guid", event.getGuid()));
			}
			// When the request fails the events stay unmarked and go out again with the next push
			// or connect.
			if (events.isEmpty() || request(REQ_EVENTS, "events", list) == null) {
				return;
			}
			// One timestamp marks the whole batch.
			Date now = new Date();
			for (SignalEvent event : events) {
				event.setSentAt(now);
				helper.getEventDao().update(event);
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed to send events", e);
		} finally {
			DatabaseHelper.release();
		}
	}
}
