/*
 * Captures the cookies of a web session at login and later replays them into the WebView cookie
 * store to load the server's logout page in an offscreen WebView. initializeLogout must run first:
 * it replaces the shared instance, saves the cookies and builds the logout URL. If no instance
 * exists, logout calls the callback at once. Otherwise completion is detected when the WebView
 * navigates to a default.asp page with action=logout.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.TextUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves the cookies of a web session and, whenever logout is called, performs the web logout
 * in the background and reports completion through a local callback.
 */
public class LogoutWebHelper {
    
    /**
     * Null until initializeLogout runs, and replaced by a fresh object on each call.
     */
    private static LogoutWebHelper instance;
    
    /**
     * Maps each domain or server URL to the raw cookie string read from CookieManager; a value is
     * null when that URL had no cookie.
     */
    private Map<String, String> cookieValues = new HashMap<>();
    private String logoutUrl;
    /**
     * Kept in a field so the WebView stays referenced while the logout page loads.
     */
    private WebView webView;
    
    /**
     * Held weakly so the helper does not keep the caller alive; only invokeCallback reads it.
     */
    private WeakReference<LogoutCallback> callbackRef;
    
    private LogoutWebHelper() {} //Don't allow external instantiation

    public static void initializeLogout(List<String> cookieDomains, String serverUrl, String logoutUrl){
        instance = new LogoutWebHelper();
        CookieManager manager = CookieManager.getInstance();
        instance.cookieValues.clear();
        for(String key : cookieDomains) {
            String cookie = manager.getCookie(key);
            instance.cookieValues.put(key, cookie);
        }
        // The server URL is stored last, so if it also appears in cookieDomains its earlier entry
        // is overwritten by the same lookup.
        String serverCookie = manager.getCookie(serverUrl);
        instance.cookieValues.put(serverUrl, serverCookie);
        instance.logoutUrl = logoutUrl + "/Home/Logout";
    }

    public static void logout(Context context, final LogoutCallback callback) {
        if(instance != null) {
            instance.performLogout(context, callback);
        } else {
            callback.onLogoutComplete();
        }
    }
    
    /**
     * After initializeLogout the map holds at least the server URL entry, even when its cookie is
     * null, so the size check fails only for an instance that was never filled.
     */
    public static boolean isLogoutAvailable (){
        return instance != null && !StringUtils.isNullOrWhiteSpace(instance.logoutUrl) && instance.cookieValues.size() > 0;
    }
    
    private void performLogout(Context context, final LogoutCallback callback) {
        if(callback != null){
            callbackRef = new WeakReference<>(callback);
        }
        
        //bail if we don't have a url
        if(StringUtils.isNullOrWhiteSpace(this.logoutUrl)) {
            // With no URL there is nothing to load, so completion is reported right away through
            // the weak reference.
            invokeCallback();
            return;
        }
        
        // Restore the saved cookies for each of the urls
        CookieManager cookieManager = CookieManager.getInstance();
        for(String url : this.cookieValues.keySet()){
            String cookie = cookieValues.get(url);
            if (cookie == null) {
                continue;
            }
            // CookieManager returns all cookies for a URL as one semicolon-separated string, while
            // setCookie sets one cookie at a time, so each piece is set separately.
            String[] cookieValues = cookie.split(";");
            for(String c : cookieValues) {
                cookieManager.setCookie(url, c);
            }
        }
        
        // The WebView is never attached to a layout; it only sends the logout request with the
        // restored cookies.
        webView = new WebView(context);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient());
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest resourceRequest) {
                Uri url = resourceRequest.getUrl();
                if(isLogoutUri(url)) {
                    // The web logout has completed
                    if(callback != null) {
                        // This calls the callback passed in directly rather than going through
                        // callbackRef.
                        callback.onLogoutComplete();
                    }
                }
                // The default result lets the WebView go on loading the page, including the
                // matching one.
                return super.shouldOverrideUrlLoading(view, resourceRequest);
            }

            private boolean isLogoutUri(@NonNull Uri uri) {
                String lastSegment = uri.getLastPathSegment();
                if(TextUtil.isEmpty(lastSegment)){
                    return false;
                }

                String action = uri.getQueryParameter("action");
                // Example: ".../default.asp?action=LOGOUT" matches because both comparisons ignore
                // case, while default.asp with no action parameter returns false.
                return lastSegment.equalsIgnoreCase("default.asp") &&
                           "logout".equalsIgnoreCase(action);
            }
        });
        webView.loadUrl(logoutUrl);
    }

    private void invokeCallback(){
        if(callbackRef != null) {
            LogoutCallback callback = callbackRef.get();
            if(callback != null){
                callback.onLogoutComplete();
            }
        }
    }
    
    public interface LogoutCallback {
        void onLogoutComplete();
    }

}
