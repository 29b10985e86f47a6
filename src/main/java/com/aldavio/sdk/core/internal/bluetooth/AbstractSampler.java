package com.aldavio.sdk.core.internal.bluetooth;

/**
 * A sampler runs its scan loop on its own thread, started when it is built; listening is then
 * switched on and off without ending the thread. destroy ends it.
 */
public abstract class AbstractSampler extends Thread {

	/**
	 * Stops listening and ends the sampler's thread.
	 */
	public abstract void destroy();

	public abstract boolean isListening();

	public abstract void startListening();

	public abstract void stopListening();
}
