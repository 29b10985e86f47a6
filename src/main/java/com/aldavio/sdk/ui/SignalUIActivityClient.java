package com.aldavio.sdk.ui;

import com.aldavio.sdk.core.objects.SignalActivation;

/**
 * Implemented by an activity of the app that decides whether content may be shown over it.
 */
public interface SignalUIActivityClient {

	/**
	 * @return False to keep the activation from being shown over this activity
	 */
	Boolean canActivate(SignalUI ui, SignalActivation activation);
}
