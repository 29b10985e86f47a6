package com.aldavio.sdk.core.internal.util;

import com.aldavio.sdk.core.internal.helpers.DataHelper;
import com.aldavio.sdk.core.internal.helpers.IOHelper;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * File reading for the cached card content.
 */
public final class FileUtility {
	private static final String TAG = "FileUtility";

	private FileUtility() {
	}

	/**
	 * Reads a whole file as UTF-8 text.
	 *
	 * @param path The file path
	 * @return The text, or null if the file could not be read
	 */
	public static String readFileAsString(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return DataHelper.getTextFromStream(in);
		} catch (Exception e) {
			Log.d(TAG, "Unable to read " + path, e);
			return null;
		} finally {
			IOHelper.close(in);
		}
	}
}
