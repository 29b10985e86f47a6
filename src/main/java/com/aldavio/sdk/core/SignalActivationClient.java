package com.aldavio.sdk.core;

import android.app.Activity;

import com.aldavio.sdk.core.objects.SignalActivation;

import java.util.List;

/**
 * Receives the non-core traffic of the SDK: activations to present and the life cycle of the
 * app's activities. Set through {@link Signal#setActivationClient(SignalActivationClient)}.
 */
public interface SignalActivationClient {

	/**
	 * Asked before an activation is handed over.
	 *
	 * @return False to hold the activation back; true or null to let it through
	 */
	Boolean canActivateContent(Signal signal, SignalActivation activation);

	/**
	 * New activations to present.
	 */
	void didReceiveActivations(List<SignalActivation> activations);

	/**
	 * An activity of the app has resumed.
	 */
	void onActivityResume(Signal signal, Activity activity);

	/**
	 * An activity of the app has paused.
	 */
	void onActivityPause(Signal signal, Activity activity);
}
