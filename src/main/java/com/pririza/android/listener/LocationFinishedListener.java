/*
 * Single no-argument callback signalling that a location fetch has finished.
 */
package com.pririza.android.listener;

public interface LocationFinishedListener {
	public void onLocationFetchedFinished();

}
