package com.aldavio.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalAnalyticsInfo;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.core.objects.SignalEvent;

import java.util.List;

/**
 * Central Controller for the Signal SDK
 *
 * This class can be accessed using {@link #get()}
 */
public abstract class Signal {

	/**
	 * Returns the Singleton reference.
	 *
	 * @return The singleton reference
	 */
	public static final Signal get() {
		// Signal is abstract, so callers get the running instance only through this method, which
		// hands back whatever SignalInternal.getInternal() returns.
		return SignalInternal.getInternal();
	}

	/**
	 * Returns current status of the SDK
	 * @return The status
	 */
	public abstract SignalSdkStatus getStatus();
	
	/**
	 * Switches use of the advertising identifier on or off; isAdvertisingIdentifierEnabled reports
	 * the current setting.
	 */
	public abstract void enableAdvertisingIdentifier();
	public abstract void disableAdvertisingIdentifier();
	public abstract boolean isAdvertisingIdentifierEnabled();
	
	/**
	 * Returns the current used application context
	 * @return The Application Context
	 */
	public abstract Context getContext();

	/**
	 * Returns current configured client for this running instance
	 * @return The SignalClient in use
	 */
	public abstract SignalClient getClient();

	/**
	 * Sets the core client that handles all communication responses from the signal sdk
	 *
	 * @param client The valid core client interface
	 */
	public abstract void setClient(SignalClient client);

	/**
	 * Returns the current sdk version
	 * @return The version
	 */
	public abstract String getSdkVersion();

	/**
	 * Sets the activation client that handles all non-core communication responses from the signal sdk
	 *
	 * @param client The valid activation client interface
	 */
	public abstract void setActivationClient(SignalActivationClient client);

	/**
	 * Returns the activation client
	 *
	 * @return The current client or null if not set
	 */
	public abstract SignalActivationClient getActivationClient();

	/**
	 * Indicates if the core service is configured
	 *
	 * @return True if configured
	 */
	public abstract boolean isOn();

	/**
	 * Pauses core service
	 */
	public abstract void stop();

	/**
	 * Starts core service
	 */
	public abstract void start();

	/**
	 * Forces the core services to stop and clears in progress data
	 */
	public abstract void reset();

	/**
	 * Clears out all saved data, resets sdk and clears external activity
	 */
	public abstract void clear();

	/**
	 * Opt-out controls; isUserOptedOut is the query side of userOptOut, userOptIn and
	 * userOptOutOneHour.
	 */
	public abstract void userOptOut();

	public abstract void userOptIn();

	public abstract void userOptOutOneHour();

	public abstract boolean isUserOptedOut();

	/**
	 * Pushes a signal event into the sdk services
	 *
	 * @param event The event
	 */
	public abstract void pushEvent(SignalEvent event);

	/**
	 * Indicates if Bluetooth is currently enabled
	 * @return True if enabled
	 */
	public abstract boolean isBluetoothEnabled();

	/**
	 * Finds and returns the activation specified by the passed in id
	 *
	 * @param id The identifier
	 * @return The instance or null if doesn't "exist"
	 */
	public abstract SignalActivation getActivation(long id);

	/**
	 * Returns currently active signal activations
	 *
	 * @return The set of unexpired active signals that have not been deactivated by client.
	 */
	public abstract List<SignalActivation> getAllActiveContent();

	/**
	 * De-activates an activation so that it will no longer appear in active activations
	 *
	 * @param a The signal activation
	 */
	public abstract void deactivateActivation(SignalActivation a);

	/**
	 * Identifies an activation as being seen/engaged.
	 *
	 * @param a The signal activation
	 */
	public abstract void engagedContent(SignalActivation a);

	/**
	 * Looks up the active activations for a specific code heard.
	 *
	 * @param ch Code Heard contains all the information needed
	 */
	public abstract void getActivationsWithCodeHeard(SignalCodeHeard ch);

	/**
	 * Gathers analytics info about the listening mode
	 *
	 * @return The current analytic data for sonic mode usage
	 */
	public abstract SignalAnalyticsInfo getSonicAnalyticsInfo();

	/**
	 * Configures the SDK with a registered client
	 *
	 * @param context The valid context
	 * @param client The valid client
	 * @param applicationGuid The application guid
	 */
	public abstract boolean initialize(Context context, SignalClient client, String applicationGuid);

	/**
	 * Returns the current external identifier
	 *
	 * @return The id
	 */
	public abstract String getCustomerIdentifier();

	/**
	 * Sets an identifier used internally to return device to customer
	 *
	 * @param customerIdentifier The id
	 */
	public abstract void setCustomerIdentifier(String customerIdentifier);
	
	/**
	 * Takes its own Context instead of using getContext(), so the caller chooses which context is
	 * used.
	 */
	public abstract String getDeviceId(Context context);
	
	public abstract boolean getNoticeAndChoice();

	public abstract Activity getActivity();

	/**
	 * onActivityResume and onActivityPause take the Activity from the caller; getActivity returns
	 * an Activity and takes no argument.
	 */
	public abstract void onActivityResume(Activity activity);

	public abstract void onActivityPause(Activity activity);
}
