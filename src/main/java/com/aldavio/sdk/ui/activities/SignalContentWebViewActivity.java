/*
 * Full-screen WebView for one URL: onCreate records whether the intent came from a card, reads the
 * URL from the intent and loads it, finishing at once when there is none. Back walks the page
 * history before leaving, and onDestroy reports the card's expansion as closed to SignalUIInternal
 * only when the activity really finishes.
 */
package com.aldavio.sdk.ui.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

/**
 * Shows web content in full screen: the URL a card expanded into (ACTION_VIEW_FROM_CARD, URL in
 * the data), or the URL field of a URL content activation (EXTRA_CONTENT).
 */
public class SignalContentWebViewActivity extends Activity {
	private static final String TAG = "SignalContentWebView";

	private WebView mWebView;
	private boolean mFromCard = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before anything else, so that onDestroy knows whether to report the card closed
		// even after the early finish below when no URL is found.
		mFromCard = SignalIntent.ACTION_VIEW_FROM_CARD.equals(getIntent().getAction());
		String url = getContentUrl();

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		// Links open in this view rather than in a browser.
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);

		if (url == null) {
			Log.e(TAG, "No URL to show");
			finish();
			return;
		}
		Log.v(TAG, "Showing " + url);
		mWebView.loadUrl(url);
	}

	/**
	 * The URL in the intent's data, else the activation's URL field; null if neither.
	 */
	private String getContentUrl() {
		Uri data = getIntent().getData();
		if (data != null) {
			return data.toString();
		}
		// The activation is unparcelled with the SDK's class loader, since the intent's default
		// loader may not find SignalActivation.
		getIntent().setExtrasClassLoader(SignalActivation.class.getClassLoader());
		SignalActivation activation = getIntent().getParcelableExtra(SignalIntent.EXTRA_CONTENT);
		return activation != null ? activation.getField("URL") : null;
	}

	@Override
	public void onBackPressed() {
		// Back first undoes navigation inside the page, and leaves the activity only from the
		// first page.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Content expanded from a card ends the card's expansion when it closes, so new cards can be
	 * shown again.
	 */
	@Override
	protected void onDestroy() {
		// isFinishing is false when the activity is torn down only to be recreated, as on
		// rotation, so that does not end the card's expansion.
		if (mFromCard && isFinishing()) {
			SignalUIInternal.getInternal().didCloseCard();
		}
		super.onDestroy();
	}
}
