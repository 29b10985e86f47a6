package com.aldavio.sdk.core.internal.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.internal.helpers.IOHelper;
import com.aldavio.sdk.core.internal.helpers.ZipHelper;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivationRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps the files that content refers to in the app's cache directory, one file per URL (named
 * after its MD5). Fetches run one at a time on a worker thread; callbacks run on the main thread.
 * A ".zip" URL is unpacked next to its file once fetched.
 */
public class SignalCacheInternal extends SignalCache {
	private static final String TAG = "SonicCache";
	private static final String CACHE_DIRECTORY = "sonic.cache";
	private static final String ZIP_EXTENSION = ".zip";
	private static final String ARCHIVE_SUFFIX = "_archive";
	private static final int TIMEOUT = 30000; // msec

	private static SignalCacheInternal gInstance = null;

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The callbacks waiting on each URL being fetched; a URL is fetched once however many ask.
	 */
	private final Map<String, List<CacheCallback>> mPending = new HashMap<String, List<CacheCallback>>();

	protected SignalCacheInternal() {
	}

	public static final SignalCacheInternal getInternal() {
		if (gInstance == null) {
			synchronized (SignalCacheInternal.class) {
				if (gInstance == null) gInstance = new SignalCacheInternal();
			}
		}
		return gInstance;
	}

	private File getCacheDirectory() {
		Context context = Signal.get().getContext();
		if (context == null) {
			return null;
		}
		File dir = new File(context.getCacheDir(), CACHE_DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private static boolean isZip(String url) {
		return url.toLowerCase().endsWith(ZIP_EXTENSION);
	}

	private static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private File fileForUrl(String url) {
		File dir = getCacheDirectory();
		if (dir == null) {
			return null;
		}
		return new File(dir, md5(url) + (isZip(url) ? ZIP_EXTENSION : ""));
	}

	@Override
	public String getCacheArchivePath(String cacheFilePath) {
		return cacheFilePath + ARCHIVE_SUFFIX;
	}

	@Override
	public boolean cacheFileExists(String url) {
		if (url == null) {
			return false;
		}
		File file = fileForUrl(url);
		if (file == null || !file.exists()) {
			return false;
		}
		return !isZip(url) || new File(getCacheArchivePath(file.getAbsolutePath())).isDirectory();
	}

	@Override
	public File getCacheFile(final String url, CacheCallback callback) {
		final File file = fileForUrl(url);
		if (file == null) {
			return null;
		}
		if (cacheFileExists(url)) {
			return file;
		}

		synchronized (mPending) {
			List<CacheCallback> waiting = mPending.get(url);
			if (waiting != null) {
				if (callback != null) waiting.add(callback);
				return file;
			}
			waiting = new ArrayList<CacheCallback>();
			if (callback != null) waiting.add(callback);
			mPending.put(url, waiting);
		}

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Exception failure = null;
				try {
					fetch(url, file);
				} catch (Exception e) {
					Log.d(TAG, "Failed to cache " + url, e);
					failure = e;
				}
				notifyWaiting(url, file, failure);
			}
		});
		return file;
	}

	private void fetch(String url, File file) throws IOException {
		Log.v(TAG, "Caching " + url);
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		if (connection instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " for " + url);
			}
		}

		File part = new File(file.getAbsolutePath() + ".part");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = connection.getInputStream();
			out = new FileOutputStream(part);
			byte[] buf = new byte[16 * 1024];
			int rd;
			while ((rd = in.read(buf)) > 0) {
				out.write(buf, 0, rd);
			}
		} finally {
			IOHelper.close(in);
			IOHelper.close(out);
		}
		if (!part.renameTo(file)) {
			part.delete();
			throw new IOException("Could not store " + file);
		}

		if (isZip(url) && !ZipHelper.extractZipFile(file, new File(getCacheArchivePath(file.getAbsolutePath())), true, true)) {
			file.delete();
			throw new IOException("Could not unpack " + url);
		}
	}

	private void notifyWaiting(final String url, final File file, final Exception failure) {
		final List<CacheCallback> waiting;
		synchronized (mPending) {
			waiting = mPending.remove(url);
		}
		if (waiting == null || waiting.isEmpty()) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (CacheCallback callback : waiting) {
					if (failure == null) {
						callback.onFileAvailable(url, file);
					} else {
						callback.onFileFailed(url, failure.getMessage(), failure);
					}
				}
			}
		});
	}

	/**
	 * Caches the files a content refers to: the card page (or archive) and picture of a card, the
	 * background image of any content. The operation callback runs on the main thread once every
	 * file is cached or has failed.
	 *
	 * @param contentType The content type of the activation
	 * @param fields The content fields
	 * @param fileCallback Told about each file, may be null
	 * @param callback Told when all are done, may be null
	 */
	public void downloadContent(String contentType, JSONObject fields, final CacheCallback fileCallback,
			final OperationCallback callback) {
		Set<String> urls = new LinkedHashSet<String>();
		if (SignalActivationRule.TYPE_CARD_CONTENT.equals(contentType)) {
			addUrl(urls, fields.optString(SignalActivationRule.FIELD_URL, null));
			addUrl(urls, fields.optString(SignalActivationRule.FIELD_PICTURE, null));
		}
		addUrl(urls, fields.optString(SignalActivationRule.FIELD_BG_IMAGE, null));

		final int[] remaining = { 0 };
		final List<String> toFetch = new ArrayList<String>();
		for (String url : urls) {
			if (!cacheFileExists(url)) {
				toFetch.add(url);
			}
		}
		remaining[0] = toFetch.size();
		if (toFetch.isEmpty()) {
			if (callback != null) {
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.operationComplete();
					}
				});
			}
			return;
		}

		CacheCallback each = new CacheCallback() {
			@Override
			public void onFileAvailable(String url, File file) {
				if (fileCallback != null) fileCallback.onFileAvailable(url, file);
				done();
			}

			@Override
			public void onFileFailed(String url, String error, Exception e) {
				if (fileCallback != null) fileCallback.onFileFailed(url, error, e);
				done();
			}

			private void done() {
				if (--remaining[0] == 0 && callback != null) {
					callback.operationComplete();
				}
			}
		};
		for (String url : toFetch) {
			// Checked under the lock so a fetch finishing meanwhile is still counted.
			File file;
			boolean ready;
			synchronized (mPending) {
				ready = cacheFileExists(url);
				file = ready ? fileForUrl(url) : getCacheFile(url, each);
			}
			if (file == null) {
				each.onFileFailed(url, "No context for the cache", null);
			} else if (ready) {
				each.onFileAvailable(url, file);
			}
		}
	}

	private static void addUrl(Set<String> urls, String url) {
		if (url != null && url.length() > 0) {
			urls.add(url);
		}
	}

	/**
	 * Deletes every cached file.
	 */
	public void clear() {
		File dir = getCacheDirectory();
		if (dir != null) {
			deleteTree(dir);
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
