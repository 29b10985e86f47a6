/*
 * Single no-argument callback signalling that wait-time facility results are ready.
 */
package com.pririza.android.listener;

public interface WaitTimesListener {
	public void WaitTimesFacilitiesFetched();
}
