package com.aldavio.sdk.core;

/**
 * The state of the SDK, as reported by {@link Signal#getStatus()} and
 * {@link SignalClient#didStatusChange(SignalSdkStatus)}.
 */
public enum SignalSdkStatus {
	/** initialize has not been called yet. */
	NOT_INITIALIZED,
	/** Initialized, not listening. */
	STOPPED,
	/** Initialized and listening for codes. */
	STARTED,
	/** The user has opted out; nothing is listened for until the user opts in again. */
	OPTED_OUT
}
