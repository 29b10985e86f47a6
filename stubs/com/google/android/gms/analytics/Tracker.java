package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics tracker: it adds the tracker's fields to each hit and logs the hit,
 * sending nothing off the machine.
 */
public class Tracker {

	private static final String TAG = "Tracker";

	private final Map<String, String> mFields = new HashMap<>();

	Tracker(String trackingId, String appId) {
		mFields.put("&tid", trackingId);
		mFields.put("&aid", appId);
	}

	/**
	 * The screen name that labels this tracker's later hits.
	 */
	public void setScreenName(String screenName) {
		mFields.put("&cd", screenName);
	}

	/**
	 * Completes a hit built by {@link HitBuilders} with the tracker's fields and logs it.
	 */
	public void send(Map<String, String> hit) {
		Map<String, String> complete = new HashMap<>(mFields);
		complete.putAll(hit);
		Log.i(TAG, complete.toString());
	}
}
