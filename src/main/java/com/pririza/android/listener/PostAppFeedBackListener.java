/*
 * Single no-argument callback signalling that a feedback post has received its response.
 */
package com.pririza.android.listener;

public interface PostAppFeedBackListener {
	public void postAppFeedBackResponse();
}
