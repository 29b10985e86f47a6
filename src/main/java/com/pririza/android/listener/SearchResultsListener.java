/*
 * Single no-argument callback signalling that search results have arrived, with no data passed.
 */
package com.pririza.android.listener;

public interface SearchResultsListener {
	public void SearchResultsFetched();
}
