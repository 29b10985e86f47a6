/*
 * Single no-argument callback signalling that location facility results are ready.
 */
package com.pririza.android.listener;

public interface FindALocationListener {
	public void FindALocationFacilitiesFetched();
}
