/*
 * Holds test helpers shared by the SDK tests. reset clears the SDK's static singletons by
 * reflection, so the next Signal.get() starts fresh; it must run before a test initializes the
 * SDK. insertRule, insertLocation and the event readers work on the SDK database directly, and
 * each pairs DatabaseHelper.get() with release() in a finally block. RecordingClient stands in for
 * the app's SignalClient and records every callback so tests can assert on it.
 */
package com.aldavio.sdk;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalClient;
import com.aldavio.sdk.core.SignalSdkStatus;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.core.objects.SignalEvent;
import com.aldavio.sdk.core.objects.SignalLocation;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shared set-up for the SDK tests: fresh singletons per test, a client that records its calls,
 * and direct reads of the SDK's database.
 */
public final class SignalTestSupport {

	private SignalTestSupport() {
	}

	/**
	 * Drops the SDK singletons so each test starts from a new application.
	 */
	public static void reset() throws Exception {
		// Each field is looked up by name, so renaming one in the SDK makes this throw
		// NoSuchFieldException and fails every test's set-up.
		setStatic(SignalInternal.class, "gInstance", null);
		setStatic(SignalUIInternal.class, "gInstance", null);
		setStatic(SignalCacheInternal.class, "gInstance", null);
		setStatic(DatabaseHelper.class, "mDbHelper", null);
		// The static list of threads holding the database open is emptied in place rather than
		// replaced, so no entry from an earlier test carries over.
		Field holders = DatabaseHelper.class.getDeclaredField("mThreadHoldingOpenDB");
		holders.setAccessible(true);
		((List<?>) holders.get(null)).clear();
	}

	private static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Inserts a rule that is live now: its window starts one minute ago (60000 ms) and ends one
	 * hour ahead (3600000 ms). The fields object is stored as its JSON text.
	 */
	public static SignalActivationRule insertRule(long programId, long contentId, long beaconCode, int sequence,
			String contentType, JSONObject fields) {
		SignalActivationRule rule = new SignalActivationRule();
		rule.setProgramId(programId);
		rule.setContentId(contentId);
		rule.setBeaconCode(beaconCode);
		rule.setSequenceNumber(sequence);
		rule.setContentType(contentType);
		rule.setFieldsString(fields.toString());
		rule.setStartDate(System.currentTimeMillis() - 60000);
		rule.setEndDate(System.currentTimeMillis() + 3600000);
		rule.insertIntoDatabase();
		return rule;
	}

	/**
	 * release() runs even when the query throws, which keeps get and release balanced.
	 */
	public static List<SignalEvent> eventRows() throws Exception {
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			return helper.getEventDao().queryForAll();
		} finally {
			DatabaseHelper.release();
		}
	}

	public static List<JSONObject> events() throws Exception {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (SignalEvent e : eventRows()) {
			events.add(new JSONObject(e.getJsonValue()));
		}
		return events;
	}

	public static List<JSONObject> events(String action) throws Exception {
		List<JSONObject> matching = new ArrayList<JSONObject>();
		for (JSONObject e : events()) {
			// Matching uses equals, so the action comparison is case-sensitive, and getString
			// throws if an event has no action.
			if (action.equals(e.getString("action"))) matching.add(e);
		}
		return matching;
	}

	public static void insertLocation(SignalLocation location) throws Exception {
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			helper.getLocationDao().create(location);
		} finally {
			DatabaseHelper.release();
		}
	}

	/**
	 * A client that records what the SDK tells it; the backend's callbacks also in the order they
	 * came, with the thread they came on.
	 */
	public static class RecordingClient implements SignalClient {
		/**
		 * Records only the backend-side callbacks, each tagged with whether it ran on the main
		 * thread.
		 */
		public final List<String> backendCalls = new ArrayList<String>();
		public List<String> beaconTags = null;
		/**
		 * Stays null until geoFencesUpdated runs; the backend tests wait on it as the sign that
		 * configuration has finished.
		 */
		public List<SignalLocation> geofences = null;
		public final List<SignalActivation> activations = new ArrayList<SignalActivation>();
		public final List<SignalCodeHeard> codesHeard = new ArrayList<SignalCodeHeard>();
		public final List<SignalLocation> entered = new ArrayList<SignalLocation>();
		public final List<SignalLocation> exited = new ArrayList<SignalLocation>();
		public final List<SignalSdkStatus> statuses = new ArrayList<SignalSdkStatus>();
		/**
		 * Stays null until cacheOfflineContent runs, so a test can tell a call that never came
		 * apart from an empty list.
		 */
		public List<SignalActivationRule> offlineRules = null;
		public Map<String, String> tags = new HashMap<String, String>();
		/**
		 * This is what didHearCode answers; a test sets it to false to decline heard codes.
		 */
		public Boolean reportCodes = true;

		@Override
		public Map<String, String> getTagsForCode(SignalCodeHeard sh, Map<String, String> channelsMaps) {
			// The client's tags are added after the channel map, so the client's value wins on a
			// shared key: channels {a=1, b=2} with tags {b=9} give {a=1, b=9}.
			Map<String, String> all = new HashMap<String, String>(channelsMaps);
			all.putAll(tags);
			return all;
		}

		private void record(String call) {
			// A call on the main looper is recorded bare, such as "registration true". Otherwise "
			// off the main thread" is appended, which makes the ordered list assertions fail.
			backendCalls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
		}

		@Override
		public void didUpdateConfiguration(boolean locationOptedIn) {
			record("configuration " + locationOptedIn);
		}

		@Override
		public void didCompleteRegistration(boolean registered) {
			record("registration " + registered);
		}

		@Override
		public List<String> getBeaconTagsForConfig() {
			record("beacon tags");
			return beaconTags;
		}

		@Override
		public void didReceiveActivations(Signal s, List<SignalActivation> ls) {
			activations.addAll(ls);
		}

		@Override
		public void cacheOfflineContent(Signal s, List<SignalActivationRule> ls) {
			offlineRules = ls;
		}

		@Override
		public Boolean didHearCode(Signal s, SignalCodeHeard sh) {
			codesHeard.add(sh);
			return reportCodes;
		}

		@Override
		public void geoFenceEntered(SignalLocation sl) {
			entered.add(sl);
		}

		@Override
		public void geoFenceExited(SignalLocation sl) {
			exited.add(sl);
		}

		@Override
		public void geoFencesUpdated(List<SignalLocation> list) {
			record("geofences " + list.size());
			geofences = list;
		}

		@Override
		public void didStatusChange(SignalSdkStatus status) {
			statuses.add(status);
		}
	}

	/**
	 * The first view of the type in the tree under the view, or null.
	 */
	public static <T extends View> T find(View view, Class<T> type) {
		// Searches depth first, checking a view before its children and the children in index
		// order, and returns the first match in that order.
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static android.app.Application app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
