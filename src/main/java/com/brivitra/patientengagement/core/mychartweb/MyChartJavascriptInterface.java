/*
 * Bridges JavaScript on a WebView page and native code. Page scripts call closeWindow to show an
 * optional toast and notify the Listener, and call findElement to report a result string to an
 * optional element-find listener. getLogoutPath runs a wrapped script through the WebView and
 * hands its result to the caller's callback.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Class used to handle actions called from javascript on MyChart's webpages
 */
class MyChartJavascriptInterface {


	public interface IOnElementFindListener {
		void onElementFound();
		void onElementNotFound();
	}

	public interface IOnPathGetListener {
		void onPathGot(String path);
		void onPathNotGot();
	}

	interface Listener {
		void onJavascriptRequestsClose();
	}

	
	/**
	 * Both listeners are optional and set after construction; while one is null, the matching
	 * result is dropped.
	 */
	private IOnElementFindListener elementFindListener;
	private IOnPathGetListener pathGetListener;

	@NonNull
	private final Context _context;
	@NonNull
	private final WebView _webView;
	@NonNull
	private final Listener _listener;

	MyChartJavascriptInterface(@NonNull Context context, @NonNull WebView webView, @NonNull Listener listener) {
		_context = context;
		_webView = webView;
		_listener = listener;
	}

	
	public IOnElementFindListener getElementFindListener() {
		return elementFindListener;
	}

	public void setElementFindListener(IOnElementFindListener elementFindListener) {
		this.elementFindListener = elementFindListener;
	}

	public IOnPathGetListener getPathGetListener() {
		return pathGetListener;
	}

	public void setPathGetListener(IOnPathGetListener pathGetListener) {
		this.pathGetListener = pathGetListener;
	}

	@SuppressWarnings("WeakerAccess")
	@JavascriptInterface
	public void closeWindow() {
		// Passing null means no toast is shown before close is signalled.
		closeWindow(null);
	}

	@SuppressWarnings("WeakerAccess")
	@JavascriptInterface
	public void closeWindow(String toastMessage) {
		// A toast appears only for text with non-whitespace characters; the close request reaches
		// the listener either way.
		if (!StringUtils.isNullOrWhiteSpace(toastMessage)) {
			Toast.makeText(_context, toastMessage, Toast.LENGTH_SHORT).show();
		}
		_listener.onJavascriptRequestsClose();
	}

	@SuppressWarnings("WeakerAccess")
	@JavascriptInterface
	public void findElement(String s) {
			// The strings "false", "0", "null" and empty mean not found; any other value, such as
			// "true" or "1", counts as found.
			if (s.equals("false") || s.equals("0") || s.equals("null") || s.equals("")) {
				if (elementFindListener != null)
					elementFindListener.onElementNotFound();
			} else {
				if (elementFindListener != null)
					elementFindListener.onElementFound();
			}
	}

	void getLogoutPath(ValueCallback<String> resultCallback) {
		// The try/catch makes the script return an empty string when makeLink fails.
		runJavascript("try { return makeLink('Home/Logout'); } catch(err) { return ''; }", resultCallback);
	}

	private void runJavascript(String script, ValueCallback<String> resultCallback) {
		// Wrapping the script in an immediately invoked function makes its return statements legal
		// and turns the returned value into the evaluation result.
		String javascript = "(function(){" + script + "})()";
		_webView.evaluateJavascript(javascript, resultCallback);
	}
}
