/*
 * Abstract facade for the UI; get returns the single instance held by SignalUIInternal, and
 * callers reach the UI only through these methods. initialize comes first, with the app's R class
 * so resources can be found by name and with an optional client that may decorate or veto what is
 * shown. The show methods and intentToSignalActivation are then used by activities and by
 * notification handling.
 */
package com.aldavio.sdk.ui;

import android.content.Context;
import android.content.Intent;

import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

/**
 * Central Controller for the Signal UI: proximity cards, notifications and the content list.
 *
 * This class can be accessed using {@link #get()}
 */
public abstract class SignalUI {

	/**
	 * Returns the Singleton reference.
	 *
	 * @return The singleton reference
	 */
	public static final SignalUI get() {
		// Every call returns whatever SignalUIInternal.getInternal holds; this class keeps no
		// state of its own.
		return SignalUIInternal.getInternal();
	}

	/**
	 * Returns the UI client, which may decorate and veto what is shown
	 *
	 * @return The client or null if not set
	 */
	public abstract SignalUIClient getClient();

	/**
	 * Sets up the UI and makes it the activation client of the SDK
	 *
	 * @param context The valid context
	 * @param client The UI client, may be null
	 * @param resourceClazz The app's R class, through which the UI finds its layouts and drawables
	 * @return True if initialized
	 */
	public abstract boolean initialize(Context context, SignalUIClient client, Class<?> resourceClazz);

	/**
	 * Rebuilds the activation carried by an intent from an SDK notification
	 *
	 * @param intent The intent
	 * @return The activation
	 */
	public abstract SignalActivation intentToSignalActivation(Intent intent);

	/**
	 * Opens the content of an activation
	 *
	 * @param context The valid context
	 * @param activation The activation
	 */
	public abstract void showContent(Context context, SignalActivation activation);

	/**
	 * Opens the list of active content
	 *
	 * @param context The valid context
	 */
	public abstract void showContentNavigator(Context context);
}
