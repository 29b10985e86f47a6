/*
 * Runs once when the process starts. It stores itself in a static field, initializes the MyChart
 * library, creates a single Google Analytics tracker and starts Stetho. The two send methods use
 * that tracker, so they depend on onCreate having run first.
 */
package com.pririza.android.main;

import android.app.Application;

import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;

public class AnalyticsApplication extends Application {
	private Tracker mTracker;

	private static AnalyticsApplication singleton;

	/**
	 * Instance method that returns the static reference, which stays null until onCreate has run.
	 */
	public AnalyticsApplication getInstance() {
		return singleton;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		singleton = this;

		// A failure here is only printed, so the tracker and Stetho setup below still run.
		try {
			WPAPIMyChartLibrary.initializeMyChartLibrary(this);
		} catch(Exception e) {
			e.printStackTrace();
		}

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		mTracker = analytics.newTracker("UA-00000000-0");
		// Initialize Stetho with default configuration
		Stetho.initializeWithDefaults(this);
	}

	synchronized private Tracker getTracker() {
		return mTracker;
	}

	public void sendTrackerInfo(String InfoLabel) {
		getTracker().setScreenName(InfoLabel);
		// The screen name set on the line above is sent with this hit.
		getTracker().send(new HitBuilders.AppViewBuilder().build());
	}

	public void sendClickedButtonEventInfo(String InfoLabel) {
		getTracker().send(new HitBuilders.EventBuilder()
			.setCategory("Button")
			.setAction("buttonClicked")
			.setLabel(InfoLabel)
			.build());
	}
}
