package com.aldavio.sdk.core.internal.helpers;

import java.io.Closeable;
import java.io.IOException;

public class IOHelper {
	/**
	 * Closes a stream if there is one; a failure to close is ignored.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}
}
