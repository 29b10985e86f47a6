package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics service, which no registry here serves. It hands out trackers
 * that build their hits on the machine and send nothing off it.
 */
public final class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private final Context mContext;

	private GoogleAnalytics(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The one analytics instance of the process.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics(context);
		}
		return sInstance;
	}

	/**
	 * A tracker for the given property id.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId, mContext.getPackageName());
	}
}
