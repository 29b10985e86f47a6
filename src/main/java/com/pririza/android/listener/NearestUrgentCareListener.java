/*
 * Single no-argument callback signalling that the nearest urgent care results are ready.
 */
package com.pririza.android.listener;

public interface NearestUrgentCareListener {
	public void NearestUrgentCaresFetched();
}
