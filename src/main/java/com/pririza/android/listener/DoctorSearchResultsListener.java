/*
 * Single no-argument callback signalling that doctor search results have arrived.
 */
package com.pririza.android.listener;

public interface DoctorSearchResultsListener {
	public void DoctorSearchResultsFetched();
}
