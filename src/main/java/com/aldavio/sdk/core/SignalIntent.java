/*
 * Defines the action and extra names the SDK exchanges through intents, and static factories that
 * fill in an intent for each kind of message. Every factory builds an implicit intent that carries
 * only an action and extras, so the target is left to whoever sends it or registers for it.
 * SignalBroadcastReceiver consumes ACTION_IPC and ACTION_GEO_UPDATE and forwards them. The
 * constructors pass straight through to Intent, so a SignalIntent works wherever an Intent is
 * expected.
 */
package com.aldavio.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalCodeHeard;

import java.util.ArrayList;

/**
 * Extension to Intent allowing for specific filters built in
 * 
 */
public class SignalIntent extends Intent {

    public static final String ACTION_VIEW_FROM_CARD = "com.aldavio.sdk.ACTION_VIEW_FROM_CARD";
	public static final String ACTION_SIGNAL_HEARD = "com.aldavio.sdk.ACTION_SIGNAL_HEARD_INTENT";
	public static final String EXTRA_CHANNEL_CODE = "com.aldavio.sdk.EXTRA_CHANNEL_CODE";
	public static final String EXTRA_PACKAGE = "com.aldavio.sdk.EXTRA_PACKAGE";
	/**
	 * SignalBroadcastReceiver matches this action and copies every extra of the broadcast onto a
	 * new intent aimed at the core service.
	 */
	public static final String ACTION_IPC = "com.aldavio.sdk.ACTION_IPC";
	public static final String EXTRA_IPC_ACTION = "com.aldavio.sdk.EXTRA_IPC_ACTION";
	public static final String IPC_ACTION_START = "com.aldavio.sdk.EXTRA_IPC_ACTION_START";
	public static final String MODE_FOREGROUND = "com.aldavio.sdk.EXTRA_MODE_FOREGROUND";
	public static final String MODE_GEO = "com.aldavio.sdk.EXTRA_MODE_GEO";
	/**
	 * Carries the extraAction argument of createIPCIntent and is absent when that argument is
	 * null.
	 */
	public static final String EXTRA_MODE = "com.aldavio.sdk.EXTRA_MODE";
	public static final String EXTRA_TIME_INTERVAL = "com.aldavio.sdk.EXTRA_TIME_INTERVAL";
	public static final String ACTION_START_BG = "com.aldavio.sdk.ACTION_START_BG";
	public static final String ACTION_START = "com.aldavio.sdk.ACTION_START";
	public static final String ACTION_START_LISTENING = "com.aldavio.sdk.ACTION_START_LISTENING";
	public static final String ACTION_STOP_LISTENING = "com.aldavio.sdk.ACTION_STOP_LISTENING";
	public static final String ACTION_STOP = "com.aldavio.sdk.ACTION_STOP";
	public static final String ACTION_SHUTDOWN = "com.aldavio.sdk.ACTION_SHUTDOWN";
	public static final String ACTION_SHOW_CARD_CONTENT = "com.aldavio.sdk.ACTION_SHOW_CARD_CONTENT";
	public static final String ACTION_UPDATE_LISTENING = "com.aldavio.sdk.ACTION_UPDATE_LISTENING";
	public static final String ACTION_CUSTOM_PAYLOAD_RECEIVED = "com.aldavio.sdk.ACTION_CUSTOM_PAYLOAD_RECEIVED";
	public static final String EXTRA_CONTENT = "com.aldavio.sdk.EXTRA_CONTENT";

	/**
	 * Broadcasts with this action must carry either a "location" Location extra or a geofencing
	 * event, because SignalBroadcastReceiver reads one or the other.
	 */
	public static final String ACTION_GEO_UPDATE = "com.aldavio.sdk.ACTION_GEO_UPDATE";
	public static final String ACTION_GEO_FENCE_BROKEN = "com.aldavio.sdk.ACTION_GEO_FENCE_BROKEN";

	public static final String ACTION_ACTIVATIONS_RECEIVED = "com.aldavio.sdk.ACTION_ACTIVATIONS_RECEIVED";
	public static final String ACTION_DELAYED_ACTIVATION_RECEIVED = "com.aldavio.sdk.ACTION_DELAYED_ACTIVATION_RECEIVED";

	public SignalIntent(Context packageContext, Class<?> cls) {
		super(packageContext, cls);
	}

	public SignalIntent(String action) {
		super(action);
	}

	public SignalIntent(Intent o) {
		super(o);
	}

	public SignalIntent(String action, Uri uri) {
		super(action, uri);
	}

	public SignalIntent(String action, Uri uri, Context packageContext, Class<?> cls) {
		super(action, uri, packageContext, cls);
	}

	public SignalIntent() {
		super();
	}

	/**
	 * The list goes under the literal key "activations", the same string as
	 * Constants.FIELD_ACTIVATIONS, so readers must use that key. Using putParcelableArrayListExtra
	 * means SignalActivation is Parcelable.
	 */
	public static SignalIntent createActivationsReceivedIntent(Context context, ArrayList<SignalActivation> list) {
		SignalIntent is = new SignalIntent(ACTION_ACTIVATIONS_RECEIVED);
		is.putParcelableArrayListExtra("activations", list);
		return is;
	}

	public static SignalIntent createDelayedActivationIntent(Context context, SignalActivation a) {
		SignalIntent is = new SignalIntent(ACTION_DELAYED_ACTIVATION_RECEIVED);
		is.putExtra("activation", a);
		return is;
	}

	/**
	 * Example: createIPCIntent(ctx, IPC_ACTION_START, null) yields action ACTION_IPC,
	 * EXTRA_PACKAGE set to the caller's package name and EXTRA_IPC_ACTION set to IPC_ACTION_START,
	 * but no EXTRA_MODE. A null argument drops its extra rather than storing null.
	 */
	public static SignalIntent createIPCIntent(Context context, String action, String extraAction) {
		SignalIntent is = new SignalIntent(ACTION_IPC);
		is.putExtra(EXTRA_PACKAGE, context.getPackageName());

		if (action != null) {
			is.putExtra(EXTRA_IPC_ACTION, action);
		}

		if (extraAction != null) {
			is.putExtra(EXTRA_MODE, extraAction);
		}
		return is;
	}

	/**
	 * The heard code is stored under EXTRA_CHANNEL_CODE beside the sender's package name, so a
	 * receiver can tell which app produced it.
	 */
	public static SignalIntent createSignalHeardIntent(Context context, SignalCodeHeard sc) {
		SignalIntent is = new SignalIntent(ACTION_SIGNAL_HEARD);
		is.putExtra(EXTRA_CHANNEL_CODE, sc);
		is.putExtra(EXTRA_PACKAGE, context.getPackageName());
		return is;
	}
}
