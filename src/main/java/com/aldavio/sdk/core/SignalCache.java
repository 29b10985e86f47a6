/*
 * Gives one shared access point to local copies of remote files, with the work done by whatever
 * SignalCacheInternal.getInternal() returns. A caller asks getCacheFile for a URL and gets the
 * local path at once, before the file may exist. It then learns through CacheCallback when the
 * file is ready or has failed. cacheFileExists and getCacheArchivePath let it check readiness and
 * find where an archive was unpacked without fetching anything.
 */
package com.aldavio.sdk.core;

import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;

import java.io.File;

/**
 * Local copies of the files that content refers to (card pages and archives, pictures, images).
 *
 * This class can be accessed using {@link #get()}
 */
public abstract class SignalCache {

	/**
	 * Told when a requested file is on the device, or could not be fetched.
	 */
	public interface CacheCallback {
		void onFileAvailable(String url, File file);

		void onFileFailed(String url, String error, Exception e);
	}

	/**
	 * Told when a whole operation (all files of a content) has finished.
	 */
	public interface OperationCallback {
		void operationComplete();
	}

	/**
	 * Returns the Singleton reference.
	 *
	 * @return The singleton reference
	 */
	public static final SignalCache get() {
		// Each call returns whatever SignalCacheInternal keeps, so callers never build a
		// SignalCache themselves and every caller works on the same cache state.
		return SignalCacheInternal.getInternal();
	}

	/**
	 * Returns the local file for a URL. When the file is not cached yet it is fetched, and the
	 * callback is told once it is available (zip archives also unpacked) or has failed.
	 *
	 * @param url The remote URL
	 * @param callback The callback, may be null
	 * @return The local file, which may not exist yet; null if the cache has no context
	 */
	public abstract File getCacheFile(String url, CacheCallback callback);

	/**
	 * Indicates if the URL's file is cached (and, for a zip archive, unpacked)
	 *
	 * @param url The remote URL
	 * @return True if ready to use
	 */
	public abstract boolean cacheFileExists(String url);

	/**
	 * Returns the directory that a cached zip archive is unpacked into
	 *
	 * @param cacheFilePath The path of the cached archive file
	 * @return The directory path
	 */
	public abstract String getCacheArchivePath(String cacheFilePath);
}
