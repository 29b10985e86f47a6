package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Routes each navigation by its Destination and drives a page-load timeout, reporting results to
 * the Client.
 */
class MyChartWebViewClient extends WebViewClient {
	private final static String MODE_KEY = "mode";
	private final static String ACTION_KEY = "action";
	private final static String TOKEN_KEY = "token";
	private final static String LOGIN_PAGE = "login";
	private final static String DEFAULT_PAGE = "default.asp";
	private final static String ERROR_PAGE = "err.asp";
	private final static String INSIDE_PAGE = "inside.asp";
	private final static String ACTION_VALUE_LOGOUT = "logout";
	private final static String MODE_VALUE_ERROR = "error";
	private final static String BYE_PAGE = "bye.asp";

	/**
	 * The timeout is in milliseconds (20 seconds). java.util.Timer fires on its own thread, so
	 * onLoadingError may be called off the main thread.
	 */
	private final static long PAGE_TIMEOUT = 20000;

	enum Destination {
		MyChartWebsite,
		OtherAllowedWebsite,
		DisallowedWebsite,
		AllowedPdf,
		DisallowedPdf,
		ExternalApp,
		Logout,
		Error
	}

	interface Client {
		/**
		 * Indicates a MyChart page finished loading
		 *
		 * @param url The URL that just finished loading
		 */
		void onPageFinished(String url);

		/**
		 * Indicates loading a MyChart page started
		 *
		 * @param url The URL that just started loading
		 */
		void onPageStarted(String url);

		/**
		 * Indicates a page began rendering on the screen
		 *
		 * @param url The URL that just started rendering
		 */
		void onPageCommitVisible(String url);

		/**
		 * Indicates that the WebView is about to load an allowed website. The implementation of this
		 * method is responsible for determining how to proceed with it
		 *
		 * @param uri       The Uri
		 * @param isMyChart Whether or not the Uri is on the MyChart host
		 * @return True if the WebView should not load the Uri itself. False to let the WebView load it
		 */
		boolean shouldOverrideUrlLoadingInMyChart(Uri uri, boolean isMyChart);

		/**
		 * Called when MyChart encounters a page error
		 */
		void onLoadingError();

		/**
		 * Called when navigating to MyChart's logout or login page
		 */
		void onMyChartLogout();

		/**
		 * Launches an allowed PDF
		 *
		 * @param uri The uri that needs to be launched
		 */
		void launchAllowedPdf(Uri uri);

		/**
		 * Launches a URL in the external app that is associated with its scheme. (e.g. Mailto: links will be launched in the user's
		 * preferred email client)
		 *
		 * @param uri The uri that needs to be launched in another app
		 */
		void launchInExternalApp(Uri uri);

		/**
		 * Launches a URL in an external browser instead of the app
		 *
		 * @param uri The uri that needs to be launched in an external browser
		 */
		void launchInExternalBrowser(Uri uri);
	}

	//The Timeout Timer
	private Timer _timeoutTimer;

	//The MyChart host this client is associated with
	@NonNull
	private String _myChartHost = "";

	// The set of allowed hosts
	@NonNull
	private Set<String> _allowedHosts = new HashSet<>();

	//The Client notified of page events
	@NonNull
	private final Client _client;

	MyChartWebViewClient(@NonNull Client client) {
		super();
		this._client = client;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		Uri uri = Uri.parse(url);
		return shouldOverrideUrlLoading(webView, uri);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
		Uri uri = request.getUrl();
		return shouldOverrideUrlLoading(webView, uri);
	}

	@SuppressLint("NewApi")
	@Nullable
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, @NonNull WebResourceRequest request) {

		// This callback runs on a WebView background thread, so the blocking HEAD request in
		// contentTypeIsPdf does not stall the UI. Because super returns null, the WebView still
		// loads the resource as well.
		if (isMyChartSite(request.getUrl()) && request.getUrl().toString().contains("webblobfile.asp?") && contentTypeIsPdf(request.getUrl())) {
			_client.launchAllowedPdf(request.getUrl());
		}
		return super.shouldInterceptRequest(view, request);
	}

	@Override
	public void onPageStarted(WebView view, final String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Only the latest page load may raise a timeout, so any earlier timer is cancelled first.
		if (_timeoutTimer != null) {
			_timeoutTimer.cancel();
		}
		_timeoutTimer = new Timer();
		_timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				_client.onLoadingError();
			}
		}, PAGE_TIMEOUT);
		_client.onPageStarted(url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (_timeoutTimer != null)
			_timeoutTimer.cancel();
		Uri uri = Uri.parse(url);
		// A page that finishes loading on the error page, or on bare default.asp, is reported as a
		// loading error instead of a finished page.
		if (isMyChartError(uri) || isMyChartHomePage(uri)) {
			_client.onLoadingError();
		} else {
			_client.onPageFinished(url);
		}
	}

	@Override
	public void onPageCommitVisible(WebView view, String url) {
		super.onPageCommitVisible(view, url);
		_client.onPageCommitVisible(url);
	}

	@Override
	public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(webView, request, error);
		_client.onLoadingError();
	}

	void setMyChartHost(@NonNull String host) {
		_myChartHost = host;
	}

	void setAllowedHosts(Collection<String> allowedHosts) {
		// The set is replaced, not merged.
		_allowedHosts.clear();
		_allowedHosts.addAll(allowedHosts);
	}

	@Nullable
	Set<String> getAllowedHosts() {
			// Returns a copy, so callers cannot change the allowed hosts through it.
			return new HashSet<>(_allowedHosts);
	}

	Destination whereIsThisTakingMe(final Uri uri) {

		String scheme = uri.getScheme();
		// A URL with no scheme also falls here, because equalsIgnoreCase(null) is false.
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return Destination.ExternalApp;

		} else if (uri.toString().toLowerCase().endsWith(".txt")) {
			return Destination.DisallowedWebsite;

		} else if (isMyChartSite(uri)) {
			if (isMyChartError(uri)) {
				return Destination.Error;

			} else if (isLoginPage(uri)) {
				return Destination.Logout;

			} else {
				if (isPdf(uri)) {
					return Destination.AllowedPdf;
				} else {
					return Destination.MyChartWebsite;
				}
			}

		} else {
			if (isHostInAllowedList(uri)) {
				if (isPdf(uri)) {
					return Destination.AllowedPdf;
				} else {
					return Destination.OtherAllowedWebsite;
				}
			} else {
				return Destination.DisallowedWebsite;
			}
		}
	}

	/**
	 * Setting the timer to null makes a later onPageStarted start a fresh timer, and keeps
	 * onPageFinished from touching a cancelled one.
	 */
	void stopTimer() {
		if (_timeoutTimer != null) {
			_timeoutTimer.cancel();
			_timeoutTimer = null;
		}
	}

	private boolean shouldOverrideUrlLoading(WebView webView, Uri uri) {
		boolean shouldOverrideUrlLoading = false;

		switch (whereIsThisTakingMe(uri)) {
			case MyChartWebsite:
				shouldOverrideUrlLoading = _client.shouldOverrideUrlLoadingInMyChart(uri, true);
				break;
			case OtherAllowedWebsite:
				shouldOverrideUrlLoading = _client.shouldOverrideUrlLoadingInMyChart(uri, false);
				break;
			case DisallowedWebsite:
				_client.launchInExternalBrowser(uri);
				shouldOverrideUrlLoading = true;
				break;
			case AllowedPdf:
				_client.launchAllowedPdf(uri);
				shouldOverrideUrlLoading = true;
				break;
			case DisallowedPdf:
			case ExternalApp:
				_client.launchInExternalApp(uri);
				shouldOverrideUrlLoading = true;
				break;
			case Error:
				shouldOverrideUrlLoading = true;
				_client.onLoadingError();
				break;
			case Logout:
				shouldOverrideUrlLoading = true;
				_client.onMyChartLogout();
				break;
		}

		// Any destination handled here also stops the load already in progress.
		if (shouldOverrideUrlLoading) {
			webView.stopLoading();
			return true;
		} else {
			return false;
		}
	}

	private boolean isMyChartSite(Uri uri) {
		if (uri == null) {
			return false;
		}
		if (uri.getHost() == null) {
			return false;
		}

		// The match is exact apart from case, so subdomains of the MyChart host do not count.
		return uri.getHost().equalsIgnoreCase(_myChartHost);
	}

	private boolean isPdf(Uri uri) {
		return uri.toString().toLowerCase().endsWith(".pdf");
	}

	private boolean isMyChartError(Uri uri) {
		String pageName = uri.getLastPathSegment();
		String mode = null;
		if (uri.isHierarchical()) {
			mode = uri.getQueryParameter(MODE_KEY);
		}
		if (pageName == null) {
			return false;
		}
		if (pageName.equalsIgnoreCase(ERROR_PAGE)) {
			return true;
		}
		if (pageName.equalsIgnoreCase(INSIDE_PAGE) && mode != null) {
			// Only the first comma-separated mode value counts: "error,x" is an error, while
			// "x,error" is not.
			String[] modeParameters = mode.split(",");
			return modeParameters.length > 0 && modeParameters[0].equalsIgnoreCase(MODE_VALUE_ERROR);
		}
		return false;
	}

	/**
	 * Order matters. bye.asp and action=logout mean logout even when a token is present. Otherwise
	 * any non-blank token rules out login, so default.asp?token=abc is not a login page.
	 */
	private boolean isLoginPage(Uri uri) {
		String pageName = uri.getLastPathSegment();
		if (StringUtils.isNullOrWhiteSpace(pageName)) {
			return false;
		}
		String token = null;
		String action = null;
		if (uri.isHierarchical()) {
			token = uri.getQueryParameter(TOKEN_KEY);
			action = uri.getQueryParameter(ACTION_KEY);
		}
		if (pageName.equalsIgnoreCase(BYE_PAGE)) {
			return true;
		}
		if (ACTION_VALUE_LOGOUT.equalsIgnoreCase(action)) {
			return true;
		}
		if (!StringUtils.isNullOrWhiteSpace(token)) {
			return false;
		}
		if (pageName.equalsIgnoreCase(LOGIN_PAGE)) {
			return true;
		}
		if (pageName.equalsIgnoreCase(DEFAULT_PAGE)) {
			return true;
		}
		return false;
	}

	private boolean isMyChartHomePage(Uri uri) {
		String pageName = uri.getLastPathSegment();
		String mode = null, action = null;
		if (uri.isHierarchical()) {
			mode = uri.getQueryParameter(MODE_KEY);
			action = uri.getQueryParameter(ACTION_KEY);
		}
		// Matches only a bare default.asp; for example, default.asp?mode=x does not match.
		if (!StringUtils.isNullOrWhiteSpace(pageName) && pageName.equalsIgnoreCase(DEFAULT_PAGE) && mode == null && action == null) {
			return true;
		}
		return false;
	}

	private boolean isHostInAllowedList(Uri uri) {
		// The link could be MyChart-host, let it pass regardless
		if (isMyChartSite(uri)) {
			return true;
		}

		final String host = uri.getHost();
		if (!StringUtils.isNullOrWhiteSpace(host)) {
			for (String conf : _allowedHosts) {
				if (host.equalsIgnoreCase(conf)) {
					return true;
				}
			}
		}

		return false;
	}

	// Sends a HEAD request to check whether the resource is served as a PDF
	private boolean contentTypeIsPdf(Uri url) {
		boolean pdf = false;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url.toString()).openConnection();
			urlConnection.setRequestMethod("HEAD");
			urlConnection.connect();
			pdf = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
					&& !StringUtils.isNullOrWhiteSpace(urlConnection.getContentType())
					&& urlConnection.getContentType().toLowerCase().contains("pdf");
		} catch (Exception e) {
			pdf = false;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return pdf;
	}

}
