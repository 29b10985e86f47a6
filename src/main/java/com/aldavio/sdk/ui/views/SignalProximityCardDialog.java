/*
 * Shows a proximity card as a full-screen translucent dialog that holds a centred WebView sized
 * from the screen, and sends every way of leaving it through closeCard. The constructor builds the
 * view and wires up link, swipe, outside-tap and back handling. It shows the dialog only when
 * loadContent finds a URL: zip URLs are rendered from the unpacked cache and other URLs load
 * directly. closeCard lets the client rewrite the expand URL, pushes a user-action event naming
 * how the card was left, and then opens the URL or reports a close. It then dismisses the dialog
 * and may offer a notice-and-choice prompt.
 */
package com.aldavio.sdk.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.internal.util.FileUtility;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalEvent;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalProximityCardDialog extends Dialog
{	
	private static final String TAG = "SignalProximityCardDialog";
	private static final String default_signal_privacy_prompt_title = "Would you like to continue receiving relevant content?";
	/**
	 * Always this dialog itself; closeCard dismisses through it.
	 */
	private Dialog dialogWindow = null;

	// Main content view to be shown in UI modal
	private WebView mWebView = null;
	/**
	 * Activation whose URL and B1_URL fields and whose IDs drive loading, analytics and the expand
	 * intent.
	 */
	private SignalActivation mContent = null;
	private Context mContext = null;
	
	// Scale for the card size, dependent on device, calculated initially so we remember it for later.
	private float mScale = 1f;
	
	public SignalProximityCardDialog(final Context context, final SignalActivation content) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialogWindow = this;
		
		mContext = context;
		mContent = content;

		// With no content the dialog never gets a view and is never shown.
		if (mContent == null) {
			return;
		}
		
		// Set up the content in a web view
		
		// Decide pixel sizes for responsive card content using web viewport intelligence
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		
		mWebView = new WebView(mContext);
		mWebView.setWebViewClient(new WebViewClient() {
			// Every link navigation is caught here and ends the card through closeCard. Returning
			// true stops the WebView from loading the link itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v(TAG, "checking URL " + url);
				
				String cardCancelUrl = "sonicnotify://closeCard";
				String cardExpandUrl = "sonicnotify://expandCard?url=";
				
				// Check for special success expansion URL
				if (url != null && url.startsWith(cardExpandUrl)) {
					
					Uri obj = Uri.parse(url);
					// Query parameters are gathered into a map so the url and the optional source
					// can be looked up; getQueryParameter returns decoded values.
					Map<String, String> pairs = new HashMap<String, String>();  
					for(String key : obj.getQueryParameterNames())  
					{  
					   pairs.put(key, obj.getQueryParameter(key));  
					} 
					
					String existingRemainingUrl = pairs.get("url");

					Log.v(TAG, "checking URL " + existingRemainingUrl);
					
					// Example: expandCard?url=X&source=button1 gives CLICK_LEFT_BUTTON, and any
					// other source value gives CLICK_RIGHT_BUTTON. With no source, a non-empty url
					// gives CLICK_OPEN_BUTTON and a missing or empty one gives NULL_URL.
					String pivotClickString = null;
					if (pairs.containsKey("source")) {
						if (pairs.get("source").equals("button1")) {
							pivotClickString = "CLICK_LEFT_BUTTON";
						}
						else {
							pivotClickString = "CLICK_RIGHT_BUTTON";
						}
					}
					else {
						if (existingRemainingUrl != null && existingRemainingUrl.length() > 0) {
							pivotClickString = "CLICK_OPEN_BUTTON";
						}
						else {
							pivotClickString = "NULL_URL";
						}
					}
					 
					closeCard(existingRemainingUrl, pivotClickString);
					return true;
				}
				// Check for special cancel URL
				else if (url != null && url.startsWith(cardCancelUrl)) {
					Log.v(TAG, "Matched card cancel url");
					
					closeCard(null, "CLICK_CLOSE_BUTTON");
					return true;
				}
				else {
					Log.v(TAG, "Warning: URL is not in special format, loading arbitrarily " + url);
					
					// Any other link counts as the card's open action and is expanded outside the
					// card.
					String pivotClickString = null;
					if (url != null && url.length() > 0) {
						pivotClickString = "CLICK_OPEN_BUTTON";
					}
					else {
						pivotClickString = "NULL_URL";
					}
					closeCard(url, pivotClickString);
					return true;
				}
			}
		});
		
		// Scale relative to a 360 pixel base on the smaller screen dimension
		float baseScale = 1f;
		if (height < width)
			baseScale = height / 360f;
		else
			baseScale = width / 360f;
		
		// Card size proportional to a 300x250 base card
		int realCardWidth = (int)(300 * baseScale);
		int realCardHeight = (int)(250 * baseScale);
		// mScale comes from the truncated width so the initial zoom matches the real card pixels.
		// For a 1080x1920 display, baseScale is 3.0, the card is 900x750 and mScale is 3.0. At
		// 800x1280, baseScale is 2.222, the card is 666x555 after truncation and mScale is 666/300
		// = 2.22.
		mScale = (float)realCardWidth / 300;
		
		// Set the size for web view and window dimensions
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(realCardWidth, realCardHeight);
		params.gravity = Gravity.CENTER;
		params.weight = 0;
		LinearLayout layout = new LinearLayout(mContext);
		layout.setLayoutParams(params);
		layout.addView(mWebView);
		layout.setGravity(Gravity.CENTER);
		// The WebView reuses the same params so it fills exactly the card size.
		mWebView.setLayoutParams(params);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		
		// Take any touch and swipe the card for one of the events
		mWebView.setOnTouchListener(new ProximityDialogTouchListener(mWebView, new ProximityDialogTouchListener.SwipeCallbacks() {
			// A left swipe dismisses, OUTSIDE counts as a tap away, and any other direction
			// follows B1_URL. When that field is absent closeCard gets null and the card simply
			// closes.
			public void onSwipe(ProximityDialogTouchListener.Direction dir) {
				Log.v(TAG, "Swipe " + dir);
				if (dir == ProximityDialogTouchListener.Direction.DIRECTION_LEFT) {
					closeCard(null, "SWIPE_LEFT");
				}
				else if (dir == ProximityDialogTouchListener.Direction.OUTSIDE) {
					closeCard(null, "CLICK_AWAY_TO_CLOSE");
				}
				else {	
					// Swiping right follows the B1 button URL
					String remainingUrl = mContent.getField("B1_URL");
					closeCard(remainingUrl, "SWIPE_RIGHT");
				}
			}
		}));
		
		// Taps on the surrounding layout, not on the card, close it as a tap away.
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeCard(null, "CLICK_AWAY_TO_CLOSE");
			}
		});
		
		// Insert as dialog window content view
		dialogWindow.setContentView(layout);

		// Set the card to its expected scale
		mWebView.setInitialScale((int)(mScale*100));
				
		// Only show the card if the content could be loaded
		if (loadContent(mContent)) {
			dialogWindow.show();
		}
	}
	
	/**
	 * Configures the WebView and starts loading the URL field. Returns false only when that field
	 * is missing, which keeps the constructor from showing the dialog. A zip URL returns true even
	 * when its archive is not cached yet.
	 */
	private boolean loadContent(SignalActivation content) {
		Log.v(TAG, "prepping for " + content);
		
		// Allow content download/access
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(0x00000000);
		

		String url = content.getField("URL");
		if (url == null) {
			Log.e(TAG, "Error, content with type " + content.getContentType() + " should not have a null URL field.  Please fix bad content " + content.getFieldsString());
			return false;
		}
		
		Log.v(TAG, "trying to load URL " + url);
		
		// Support Zip files
		if (url.endsWith(".zip")) {
			// getCacheFile returns the cache file and registers callbacks. On availability the
			// card is rendered from the archive; on failure it closes with SHOW_FAILURE.
			final File cacheFileObj = SignalCache.get().getCacheFile(url, new SignalCache.CacheCallback() {
				@Override
				public void onFileAvailable(String url, File file) {
					Log.v(TAG, "[Code Processing] Zipped Content Downloaded and Unpacked... Displaying Zipped Web Content: " + url);
					loadCachedCard(file);
				}
				@Override
				public void onFileFailed(String url, String error, Exception e) {
					Log.e(TAG, "unable to load content");
					closeCard(null, "SHOW_FAILURE");
				}
				
			});
	
			// Only try to load the card if it's already cached and ready to go
			if (cacheFileObj != null && SignalCache.get().cacheFileExists(url)) {
				Log.v(TAG, "[Code Processing] Displaying Zipped Web Content: " + url);
				loadCachedCard(cacheFileObj);
			}
			else {
				Log.v(TAG, "[Code Processing] Zipped Content Not Downloaded Yet, Downloading: " + url);
				Log.w(TAG, "Could not display zipped proximity card as it has not yet downloaded");
			}
		}
		// Support straight up HTML from an external URL
		else if (url != null && !url.equals(mWebView.getUrl())) {
			Log.v(TAG, "[Code Processing] Displaying Web Content: " + url);
			mWebView.loadUrl("about:blank");
			showLoading();
			mWebView.loadUrl(url);
		}
	
		return true;
	}
	
	/**
	 * Renders index.html from the unpacked archive with a file base URL. Relative assets then
	 * resolve inside the archive, and the page can read display fields from the query string.
	 */
	private void loadCachedCard(File fileObj) {		
		// Turns the cached file path into its unpacked archive directory, which holds index.html.
		fileObj = new File(SignalCache.get().getCacheArchivePath(fileObj.getAbsolutePath()));
		
		// Load up the HTML from our index file
		File indexFileObj = new File(fileObj, "index.html");
		String html = FileUtility.readFileAsString(indexFileObj.getAbsolutePath());
		// Append any extra data as GET params
		
		try {
			String baseUrl = fileObj.toURL().toString();
			
			baseUrl += "?";
	
			Log.v(TAG, "baseUrl = " + baseUrl);
			
			JSONObject query = mContent.getDisplayDictionary();
			if (query == null)
				query = new JSONObject();
			Iterator<String> keys = query.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String val = null;
				try {
					val = query.getString(key);
				} catch (JSONException e) { }
	
				if (val != null) { // display dictionary holds additional fields for display
					// Each value is URI-encoded and followed by &. For example, {"title":"Hi
					// there"} makes the base URL end in ?title=Hi%20there&. Values that getString
					// cannot read are skipped.
					baseUrl += key + "=" + Uri.encode(val) + "&";
				}
			}
	
			mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
		} catch (Exception e) {
			Log.d(TAG, "Failed to load content", e); 
		} 

	}
	
	private void showLoading() {
		
	}

	/**
	 * Single exit path for the card. Buttons, swipes, taps away, back presses and load failures
	 * all end here with a label naming the action.
	 */
	public void closeCard(String urlToExpand, String pivotClickString) {
		Log.v(TAG, "closeCard(" + urlToExpand + ", " + pivotClickString + ")");
		
		// Let the client override the URL to expand; an empty result cancels the expansion
		if (urlToExpand != null && SignalUI.get().getClient() != null) {
			String newUrlToExpand = SignalUI.get().getClient().willExpandSplashCard(mContent, urlToExpand);
			if (newUrlToExpand != null) {
				if (newUrlToExpand.length() == 0) {
					urlToExpand = null;
				}
				else {
					urlToExpand = newUrlToExpand;
				}
			}
			if (urlToExpand == null) {
				Log.w(TAG, "willExpandProximityCardWithURL() returned null");
			}
		}
		
		// Push out the analytics for the card action before the engaged content action
		SignalActivation content = mContent;
		// The event is pushed before any activity starts or the dialog is dismissed.
		Signal.get().pushEvent(SignalEvent.createUserAction(Signal.get().getSonicAnalyticsInfo(), 
				content.getBeaconCode(), content.getProgramId(), content.getContentId(), pivotClickString));
		
		if (urlToExpand != null && urlToExpand.length() > 0) {
			// Links with a non-http(s) scheme are handed to the default view intent
			boolean isSpecialScheme = false;
			try {
				// For example, a tel: link opens through a plain ACTION_VIEW intent. An http,
				// https or scheme-less URL opens in SignalContentWebViewActivity. A parse
				// exception leaves the flag false.
				String scheme = Uri.parse(urlToExpand).getScheme();
				if (scheme != null && !scheme.toLowerCase().equals("http") && !scheme.toLowerCase().equals("https")) {
					isSpecialScheme = true;
				}
			} catch (Exception e) { }
			
			Signal.get().engagedContent(mContent);
			
			Intent intent;
			if (isSpecialScheme) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				Uri data = Uri.parse(urlToExpand);
				intent.setData(data);
			}
			else {
				Log.v(TAG, "checking URL: match remainder is" + urlToExpand);
				
				// The content travels as an extra alongside the URL as data.
				intent = new SignalIntent(mContext, SignalContentWebViewActivity.class);
				intent.setAction("com.aldavio.sdk.ACTION_VIEW_FROM_CARD");
				intent.setData(Uri.parse(urlToExpand));
				intent.putExtra("com.aldavio.sdk.EXTRA_CONTENT", mContent);
			}
		
			mContext.startActivity(intent);
			
			// The UI is told expand or close, never both, depending on whether a URL was opened.
			SignalUIInternal.getInternal().didExpandCard();
		}
		else {
			// Tell the UI that the card was closed
			SignalUIInternal.getInternal().didCloseCard();
		}
		
		if (dialogWindow != null) {
			dialogWindow.dismiss();
		}
		
		// Show opt out prompt on close, but only if leading to a non expand
		if (urlToExpand == null || urlToExpand.length() == 0) {
			// Advisory opt out dialog if default click is triggered
			SharedPreferences prefs = SignalUIInternal.getInternal().getPreferences();
			boolean wasPrompted = prefs.getBoolean("sonic.was_privacy_prompted", false);
			
			// Check for overrides for presentation
			String privacyPrompt = null;
			// getIdentifier returns 0 when the app defines no signal_privacy_prompt_title string,
			// and then the built-in title is used.
			int id = getContext().getResources().getIdentifier("signal_privacy_prompt_title", "string", getContext().getPackageName());
			if (id == 0) { 
				privacyPrompt = default_signal_privacy_prompt_title;
			}
			else {
				privacyPrompt = getContext().getResources().getString(id);	
			}
			
			// Push out the notice and choice opt out dialog depending on settings/overrides
			if (privacyPrompt != null && !wasPrompted && !Signal.get().isUserOptedOut() && Signal.get().getNoticeAndChoice()) {
				final CharSequence[] items = {"Not This Visit", "Never", "Yes"};
			    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			    builder.setTitle(privacyPrompt);
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        // Items map by index: 0 opts out for one hour, 1 opts out permanently and 2
			        // accepts. Any pick stores the prompted flag so the prompt is not offered
			        // again. Dismissing without a pick leaves the flag unset.
			        public void onClick(DialogInterface dialog, int item) {
			            // Persist the changes locally from the selection
			            SharedPreferences prefs = SignalUIInternal.getInternal().getPreferences();
			            SharedPreferences.Editor edit = prefs.edit();

		                String pivotClickString = null;
			            if (item == 0) {
			            	pivotClickString = "NOTICE_DECLINE";
			            	Signal.get().userOptOutOneHour();
			            }
			            else if (item == 1) {
			            	pivotClickString = "NOTICE_DECLINE";
			            	Signal.get().userOptOut();
			            }
			            else if (item == 2) {
			            	pivotClickString = "NOTICE_ACCEPT";
			            }
			            
			            edit.putBoolean("sonic.was_privacy_prompted", true);
			            edit.commit();
			            
			            Signal.get().pushEvent(SignalEvent.createUserAction(Signal.get().getSonicAnalyticsInfo(), 
			            		mContent.getBeaconCode(), mContent.getProgramId(), mContent.getContentId(), pivotClickString));
			        }
			    });
			    // The prompt is built from mContext, not the dismissed dialog, so it stays on
			    // screen after the card closes.
			    optOutAlert = builder.create();
			    optOutAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						
					}
				});
			    optOutAlert.show();
			}
		}
	}
	
	/**
	 * Holds the most recent prompt created by closeCard.
	 */
	private AlertDialog optOutAlert = null;
	
	@Override
	public void onBackPressed() {
		Log.v(TAG, "card closing due to back button");
		closeCard(null, "CLICK_CLOSE_BUTTON");
	}
}
