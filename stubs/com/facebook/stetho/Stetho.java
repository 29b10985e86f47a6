package com.facebook.stetho;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Stetho debug bridge, which no registry here serves. The real library opens a
 * developer-tools socket on the device; this one only records that the bridge was asked for.
 */
public final class Stetho {

	private static final String TAG = "Stetho";

	private Stetho() {
	}

	/**
	 * Notes the request for a debug bridge for the given application.
	 */
	public static void initializeWithDefaults(Context context) {
		Log.i(TAG, "debug bridge stand-in: no inspector for " + context.getPackageName());
	}
}
