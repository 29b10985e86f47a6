package com.aldavio.sdk.core;

import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.core.objects.SignalLocation;

import java.util.List;
import java.util.Map;

/***
 * This interface is used to provide callbacks for key signal eventing for the
 * various systems
 ***/
public interface SignalClient {

	/**
	 * App is asking for the identifiers for this code that are needed for
	 * tagging analytics. LocationId can be specific.
	 * 
	 * @param sh
	 *            - The signal code
	 * @param channelsMaps
	 *            - A preset list with all the values set
	 * @return The actual list
	 */
	public Map<String, String> getTagsForCode(SignalCodeHeard sh, Map<String, String> channelsMaps);

	/**
	 * The sdk configuration has been updated.
	 * 
	 * @param locationOptedIn
	 *            - True if opt in is granted; if opt in is denied then location
	 *            is disabled
	 */
	void didUpdateConfiguration(boolean locationOptedIn);

	/**
	 * Device has completed registration
	 * 
	 * @param registered
	 *            - If false, registration was not completed successfully
	 */
	void didCompleteRegistration(boolean registered);

	/**
	 * The app is being asked for any beacon identifiers that are relevant to
	 * the application.
	 * 
	 * @return The actual list
	 */
	public List<String> getBeaconTagsForConfig();

	/**
	 * Pushing activations to the client for display and activity. An activation
	 * received is NOT the same as a seen but only an indication that it has
	 * been received/unfiltered/unpackaged by the services.
	 * 
	 * @param s The generator of the activations
	 * @param ls
	 *            - The activations
	 */
	void didReceiveActivations(Signal s, List<SignalActivation> ls);

	/**
	 * Client is notified to cache offline content at this point. Content may
	 * only be needed and used in some cases, so the client must determine
	 * whether to deploy their content cache.
	 * 
	 * @param s The generator of the activations
	 * @param ls
	 *            - List of actions to perform
	 */
	void cacheOfflineContent(Signal s, List<SignalActivationRule> ls);

	/**
	 * A signal code has been heard and client will need to decide if this is a
	 * valid code to report or not. A returned value of true will cause signal
	 * to report the code as being seen
	 * 
	 * @param s The generator of the code
	 * @param sh
	 *            - The signal code
	 * @return A boolean indicating whether the code should be reported or not
	 */
	public Boolean didHearCode(Signal s, SignalCodeHeard sh);

	/**
	 * Our registered geo-fence for this location has been entered
	 * 
	 * @param sl
	 *            - The location
	 */
	void geoFenceEntered(SignalLocation sl);

	/**
	 * Our registered geo-fence for this location has been exited
	 * 
	 * @param sl
	 *            - The location
	 */
	void geoFenceExited(SignalLocation sl);

	/**
	 * A call to update our geo-fences has completed
	 * 
	 * @param list
	 *            - The locations
	 */
	void geoFencesUpdated(List<SignalLocation> list);

	/**
	 * App is being notified of status change in sdk
	 * 
	 * @param status
	 *            - The status value
	 */
	void didStatusChange(SignalSdkStatus status);

}
