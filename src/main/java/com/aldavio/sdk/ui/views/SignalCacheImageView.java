/*
 * Shows an image stored in SignalCache for a URL. configure asks the cache for the file,
 * registering this view as the callback, and decodes the file at once if it already exists;
 * onFileAvailable decodes it later when the cache reports it. mURL keeps the last configured URL,
 * so notifications for other URLs and repeat calls with the same URL are ignored. A nonzero
 * placeholder resource stands in whenever no image is decoded.
 */
package com.aldavio.sdk.ui.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.internal.util.Log;

import java.io.File;

public class SignalCacheImageView extends ImageView implements SignalCache.CacheCallback {

	private static final String TAG = "SonicCacheImageView";
	private String mURL;
	private int mPlaceholderResourceId;
	private final Context mContext;

	public SignalCacheImageView(Context context) {
		super(context);
		mContext = context;
	}

	public SignalCacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public SignalCacheImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void configure(String url, int placeholderResId, Context context) {
		Log.i(TAG, "configuring CacheImageview url/path = " + url);
		// A null or empty URL, or any URL containing the text "null", clears the image but still
		// records the URL, so a later call with a real URL loads it.
		if ((url == null) || (url.contains("null")) || (url.length() == 0)) {
			setImageBitmap(null);
			mURL = url;
			return;
		}

		// Avoid unhelpful redundant calls
		if ((url != null) && (mURL != null) && (mURL.equals(url))) {
			return;
		}

		mURL = url;
		mPlaceholderResourceId = placeholderResId;

		File cacheFile = SignalCache.get().getCacheFile(mURL, this);

		// Decodes only when the cache both returned a file and reports it present; otherwise the
		// placeholder shows until onFileAvailable runs.
		if ((cacheFile != null) && SignalCache.get().cacheFileExists(mURL)) {
			Drawable dr = BitmapDrawable.createFromPath(cacheFile.getAbsolutePath());
			if (dr != null) {
				setImageDrawable(dr);
			} else if (mPlaceholderResourceId != 0) {
				setImageResource(mPlaceholderResourceId);
			}
		} else if (mPlaceholderResourceId != 0) {
			setImageResource(mPlaceholderResourceId);
		}
	}

	@Override
	public void onFileAvailable(String filePath, File file) {
		// Ignores callbacks for a URL this view no longer shows, as happens when a recycled view
		// has been configured again.
		if (!filePath.equals(mURL)) {
			Log.d(TAG, "Sent a notification for an image i don't care about: " + filePath);
			return;
		}

		Drawable dr = BitmapDrawable.createFromPath(file.getAbsolutePath());
		if (dr != null) {
			setImageDrawable(dr);
		} else if (mPlaceholderResourceId != 0) {
			setImageResource(mPlaceholderResourceId);
		}
	}

	@Override
	public void onFileFailed(String filePath, String filename, Exception exception) {
		Log.d(TAG, "Failed to download file: " + filePath);
	}

}
