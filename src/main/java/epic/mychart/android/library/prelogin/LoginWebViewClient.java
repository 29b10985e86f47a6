package epic.mychart.android.library.prelogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.LogoutWebHelper;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.FileIntentFactory;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The WebViewClient for the login web page. Handles SAML login, webpage navigation and errors.
 */
class LoginWebViewClient extends WebViewClient {
    /**
     * The allowed hosts of the links pressed in the WebView
     */
    private final ArrayList<String> allowedHosts = new ArrayList<>(1);

    private final LoginItemHelper.ViewHolder views;
    private final LoginActivity activity;
    private final WebServer webServer;

    /**
     * A flag that signifies that the web history should be cleared the next time a page finishes loading.
     */
    private boolean clearHistoryPending;

    /**
     * A flag signifying that the SAML login process has been started
     */
    private boolean samlLoginStarted;

    /**
     * The last URI pointed to in the WebView. This should correspond to the login page until a valid login attempt
     * happens.
     */
    private Uri lastUri;

    /**
     * The selected index of the activity this client was created for
     */
    private final int expectedState;

    /**
     * The list of pending SAML URLs
     */
    private final List<String> pendingUrls = new ArrayList<>(1);

    LoginWebViewClient(LoginActivity activity, LoginItemHelper.ViewHolder views, WebServer webServer, int expectedState) {
        this.views = views;
        this.activity = activity;
        this.webServer = webServer;
        this.expectedState = expectedState;
        Collection<String> hostUrls = webServer.getAllowedHostUrls();
        if (hostUrls != null && hostUrls.size() > 0) {
            allowedHosts.addAll(hostUrls);
        }
        samlLoginStarted = false;
    }

    /**
     * Override to control which URLs are loaded in the WebView based on certain criteria.
     * {@inheritDoc}
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The URL is lowercased once, and every scheme, host and path test below runs on this
        // copy. Query values such as the SAML token and error text are read from the raw url
        // instead, so their case is kept.
        String lowerCaseUrl = url.toLowerCase(Locale.US);
        Uri uri = Uri.parse(lowerCaseUrl);
        // Returning false lets the WebView load the URL itself. Unparseable or scheme-less URLs
        // take that path.
        if (uri == null) {
            return false;
        }

        // Get the URI's parts
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        String authority = uri.getAuthority();
        // Only http and https links can reach the open-in-browser confirmation; every other scheme
        // is either loaded by the WebView or handed to another app.
        boolean needConfirmation = scheme.equals("http") || scheme.equals("https");

        // No authority? This can include telephone numbers, SMS numbers, or email addresses.
        if (authority == null) {
            if (scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("sms")) {
                // Open in other app and return
                Intent intent = FileIntentFactory.createIntent(uri, null);
                TextViewUtils.launchIntent(activity, intent, "UNKNOWN", false, 0,
                        CustomFeature.LaunchType.UNKNOWN);
                return true;
            }
            return false;
        }

        // Proprietary protocol?
        if (scheme.equals("epicmychart")) {
            // Open the login box with animation
            if (authority.equals("openlogin")) {
                // Start the "closing WebView" animation
                Animation closeAnimation = AnimationUtils.loadAnimation(views.webView.getContext(),
                        R.anim.wp_pseudo_opening_activity);
                closeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        views.webView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                views.webView.startAnimation(closeAnimation);

                // Start the "opening login box" animation
                Animation openAnimation = AnimationUtils.loadAnimation(views.webView.getContext(),
                        R.anim.wp_pseudo_opened_activity);
                openAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        views.loginContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        views.webView.setTag(LoginItemHelper.AnimationState.DONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The login box starts opening halfway through the WebView closing animation. For
                // example, a 400 ms close gives a 200 ms start offset.
                openAnimation.setStartOffset(closeAnimation.getDuration() / 2);
                // The tag stays BECOMING_INVISIBLE until the open animation ends and sets it to
                // DONE.
                views.webView.setTag(LoginItemHelper.AnimationState.BECOMING_INVISIBLE);
                views.loginContainer.setAnimation(openAnimation);
                // Notify the activity of visibility
                activity.onWebViewVisibility(view, true);
            } else if (authority.equals("biologin")) {
                views.getLoginHandler().startBiometricLogin(views, webServer);
            } else if (authority.equals("googleplay")) {
                List<String> projects = uri.getPathSegments();
                String app = "";
                String appTitle = "";
                int lastIndex = projects.size() - 1;

                if (lastIndex >= 0) {
                    app = projects.get(lastIndex);
                    if (lastIndex > 0)
                        appTitle = projects.get(lastIndex - 1);
                }

                Intent intent = TextViewUtils.createAppIntent(activity, app, "");
                TextViewUtils.launchIntent(activity, intent, appTitle, false, -1, CustomFeature.LaunchType.APP);
            } else {
                // Open in other app
                Intent intent = FileIntentFactory.createIntent(uri, null);
                TextViewUtils.launchIntent(activity, intent, "UNKNOWN", false, 0,
                        CustomFeature.LaunchType.UNKNOWN);
            }

            return true;
        }
        else if (lowerCaseUrl.contains("/authentication/saml/login")) {
            // This marks the start of the SAML login process.
            samlLoginStarted = true;
            // The SAML start page still loads in the WebView. Later navigations are treated as
            // part of SAML until it is cancelled.
            return false;
        }
        else if (lowerCaseUrl.contains("/authentication/saml/showmobileloginpage")) {
            // The raw url is parsed here so the token and username values keep their case. The
            // "username" value is passed on as the conversation.
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);
            String token = sanitizer.getValue("token");
            String conversation = sanitizer.getValue("username");

            // If either value is blank, the pending SAML URLs are dropped and the page loads
            // normally without a login attempt.
            if (StringUtils.isNullOrWhiteSpace(conversation) || StringUtils.isNullOrWhiteSpace(token)) {
                for (String pendingUrl : pendingUrls) {
                    JavaScriptWebViewActivity.forgetUrl(pendingUrl);
                }
                pendingUrls.clear();
                return false;
            }

            // We've reached the login page on the server
            activity.attemptCredentialLogin(webServer, conversation, token);
            LogoutWebHelper.initializeLogout(pendingUrls, uri.getScheme() + "://" + uri.getHost(),
                    lowerCaseUrl.substring(0, lowerCaseUrl.indexOf("/authentication/saml/showmobileloginpage")));

            // This must follow initializeLogout, because cancelSamlLogin forgets and clears
            // pendingUrls. It also resets samlLoginStarted and rewinds the WebView to its first
            // page.
            cancelSamlLogin(view);
            return true;
        }

        // SAML login in progress?
        else if (samlLoginStarted) {

            // Check for an error
            String errorMessage = getSamlErrorMessage(url, lowerCaseUrl);
            if (!StringUtils.isNullOrWhiteSpace(errorMessage)) {
                activity.showAlert(errorMessage, "", false);
                cancelSamlLogin(view);

                // Finished with SAML login
                return true;
            } else if (!needConfirmation) {
                // Open non http/https protocols with Android applications that know how to handle them
                Intent intent = FileIntentFactory.createIntent(uri, null);
                // Open the intent
                TextViewUtils.launchIntent(activity, intent, "UNKNOWN", false, 0,
                        CustomFeature.LaunchType.UNKNOWN);
                return true;
            } else {
                pendingUrls.add(uri.getScheme() + "://" + uri.getHost() + uri.getPath());
                return false;
            }
        }

        if (needConfirmation) {
            // Determine if this is part of the allowed host list, or the last host loaded by the WebView
            boolean isAllowedHost = !allowedHosts.isEmpty();
            boolean isLastHost = !isAllowedHost && lastUri != null && UrlUtils.hostMatches(lowerCaseUrl, lastUri.getHost());

            isAllowedHost = isAllowedHost && UrlUtils.hostInList(lowerCaseUrl, allowedHosts);
            if (isAllowedHost || isLastHost) {
                // Load in app; show the WebView unless this is the login page.
                boolean showWebView = !isLoginPageUrl(lowerCaseUrl, null);
                activity.onWebViewVisibility(view, showWebView);
                return false;
            }

            // Ask if they want to open in a browser and return
            activity.setPendingMessage(url);
            int message = R.string.wp_web_gotobrowser;
            int positiveResponse = R.string.wp_web_yes;
            int negativeResponse = R.string.wp_web_no;
            String appName = activity.getResources().getString(R.string.app_name);
            activity.showConfirmDialog(message, 0, positiveResponse, negativeResponse, url, appName);
            return true;
        }

        // Open in other app and return
        Intent intent = FileIntentFactory.createIntent(uri, null);
        // Open the intent
        TextViewUtils.launchIntent(activity, intent, "UNKNOWN", false, 0, CustomFeature.LaunchType.UNKNOWN);
        return true;
    }

    /**
     * Get the query key that holds the SAML error message, if such a key is available
     * @param url The URI query string of the current page
     */
    @Nullable
    private String getErrorQueryKey(String url) {
        // The match runs on the lowercased URL. The showmobileerrorpage key requires a query
        // string, because the "?" is part of the match.
        if (url.contains("/default.asp")) {
            return "msg";
        } else if (url.contains("/authentication/saml/showmobileerrorpage?")) {
            return "message";
        } else {
            return null;
        }
    }

    /**
     * Get the SAML error message from the passed URL string. The error page is detected on the lowercased URL,
     * while the query values are read from the raw URL.
     *
     * @param url the raw URL string
     * @param lowerCaseUrl The lowercase version of <code>url</code>
     * @return The error message, if there is one. If there is no error, returns an empty string.
     */
    private String getSamlErrorMessage(String url, String lowerCaseUrl) {
        // A null key, meaning no known error page, skips all parsing and yields "".
        String errorQueryKey = getErrorQueryKey(lowerCaseUrl);
        String knownErrorMessage = "";

        if (!StringUtils.isNullOrWhiteSpace(errorQueryKey)) {
            UrlQuerySanitizer querySanitizer = new UrlQuerySanitizer();
            querySanitizer.setAllowUnregisteredParamaters(true);
            // The message parameter is registered with the space-legal sanitizer. Other
            // parameters, including "status", are read through the unregistered-parameter
            // allowance.
            querySanitizer.registerParameter(errorQueryKey, UrlQuerySanitizer.getSpaceLegal());
            querySanitizer.parseUrl(url);
            String errorStatus = querySanitizer.getValue("status");
            // A status takes priority over the free-text message, which is then ignored.
            if (StringUtils.isNullOrWhiteSpace(errorStatus)) {
                // No status, use the message from the query
                knownErrorMessage = querySanitizer.getValue(errorQueryKey);
            } else {
                // Map the status to a SamlError
                SamlError samlError;
                try {
                    // valueOf needs the exact constant name, for example "SESSION_EXPIRED". A
                    // numeric status such as "5", or any unknown or differently cased name, falls
                    // back to UNKNOWN_ERROR. A status of "SUCCESS" produces an empty message, so
                    // it is not treated as an error.
                    samlError = SamlError.valueOf(errorStatus);
                } catch (Exception ex) {
                    samlError = SamlError.UNKNOWN_ERROR;
                }
                knownErrorMessage = samlError.getErrorMessageWithCode(activity);
            }
        }

        // If there's no known error message, what we have left could just be a valid site.
        return knownErrorMessage;
    }

    /**
     * Signifies that the SAML login process needs to be cancelled. The WebView will be reverted to the first page
     * in its history and the pending SAML URLs are dropped.
     */
    private void cancelSamlLogin(WebView view) {
        for (String pendingUrl : pendingUrls) {
            JavaScriptWebViewActivity.forgetUrl(pendingUrl);
        }
        pendingUrls.clear();
        samlLoginStarted = false;
        // The offset is the negative of the current history index, which returns to the first
        // entry. For example, index 3 gives goBackOrForward(-3).
        view.goBackOrForward(-view.copyBackForwardList().getCurrentIndex());
        activity.onWebViewVisibility(view, false);
    }

    /**
     * Override to analyze a WebResource that has been loaded. It is during this time that we get
     * information about whether to show or hide the WebView, and clear the WebView's history
     * when we're back on the login page.
     * {@inheritDoc}
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        // Decide whether to show the WebView or not
        boolean isLoginPage = isLoginPageUrl(url.toLowerCase(Locale.US), view);
        // Clearing history here keeps canGoBack false on the login page, and isLoginPageUrl relies
        // on that.
        if (isLoginPage) {
            // Back on the login page, so clear the history
            view.clearHistory();
        }
        // Notify the activity of whether we're showing the WebView or not
        activity.onWebViewVisibility(view, !isLoginPage);
    }

    /**
     * Override to show the webpage progress bar once the WebView begins to load a page
     * {@inheritDoc}
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Remember the URL if no last URI is set yet
        updateLastUrl(url, false);

        // Show the WebView's load progress bar
        views.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Override to hide the webpage progress bar once loading has finished. Also clears the WebView history
     * if clearHistoryPending is set.
     * {@inheritDoc}
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Hide the load progress bar
        views.progressBar.setVisibility(View.GONE);

        // Hide the WebView if we're on the login page
        activity.onWebViewVisibility(view, !isLoginPageUrl(url.toLowerCase(Locale.US), view));

        // Clear the WebView history if requested
        if (clearHistoryPending) {
            clearHistoryPending = false;
            view.clearHistory();
        }
    }

    /**
     * Show an error if the WebView encounters an HTTP/HTTPS error for the server's login page.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        Uri currentUri = request.getUrl();
        // HTTP errors are reported only for the login page URI itself. Errors on other pages or
        // resources are ignored here.
        if (currentUri.equals(webServer.getLoginPageUri())) {
            showLoadError(view, currentUri.toString());
        }
    }

    /**
     * Show an error like the one described in {@link #onReceivedHttpError(WebView, WebResourceRequest, WebResourceResponse)}
     * {@inheritDoc}
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Unlike the HTTP-error case, every main-frame request error reaches showLoadError, whatever its URL.
        if (request.isForMainFrame()) {
            Uri errorUri = request.getUrl();
            showLoadError(view, errorUri.toString());
        }
    }

    /**
     * Show a modal error dialog when the WebView described in {@link #onReceivedHttpError(WebView, WebResourceRequest, WebResourceResponse)}
     * occurs. Will not show multiple dialogs.
     * @param view The WebView
     * @param errorUrl The URL that had the error
     */
    private void showLoadError(final WebView view, String errorUrl) {
        final LoginItemHelper.ViewHolder helper = this.views;

        // If the activity has since switched to a different selected index, no dialog is shown.
        // The login box is revealed instead.
        if(activity.getSelectedIndex() != this.expectedState) {
            view.setVisibility(View.INVISIBLE);
            helper.loginContainer.setVisibility(View.VISIBLE);
            return;
        }

        // The same tag is used in show below, so at most one load-failed dialog exists at a time.
        if ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loadFailedErrorAlertFragmentTag") != null) {
            return;
        }

        AlertUtil.AlertDialogFragment alertFragment = AlertUtil.makeAlertFragment(webServer, "",
                activity.getString(R.string.wp_extensibility_login_page_loadfailed, webServer.getMyChartBrandName()));

        alertFragment.addNeutralButton(activity.getString(R.string.wp_extensibility_login_page_loadfailed_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                helper.webView.loadUrl(webServer.getLoginPageUrl(activity));
            }
        });

        // Only offer the sign-in button when the page does not use SSO
        String ssoEnabled = Uri.parse(errorUrl).getQueryParameter("usesSSO");
        // The sign-in button is offered unless the failed URL has usesSSO=1. A missing parameter
        // counts as non-SSO.
        if (!"1".equals(ssoEnabled)) {
            alertFragment.addPositiveButton(activity.getString(R.string.wp_extensibility_login_page_loadfailed_gotoLogin), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    view.setVisibility(View.INVISIBLE);
                    helper.loginContainer.setVisibility(View.VISIBLE);
                }
            });
        }
        // Only show the "switch organization" button on non-branded builds
        if (!MyChartManager.isBrandedApp()) {
            alertFragment.addNegativeButton(activity.getString(R.string.wp_switch_organizations_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    activity.openPreferredProviders();
                }
            });
        }
        // The dialog cannot be dismissed without choosing one of its buttons.
        alertFragment.setCancelable(false);
        alertFragment.show(activity.getSupportFragmentManager(), "loadFailedErrorAlertFragmentTag");
    }

    /**
     * Check if the given URL is the login page. If the WebView has no history, the URL is taken as the new
     * login page; otherwise it is compared with the lastUri.
     * @param urlString The URI to test
     * @param webView The WebView to check the history of. Pass null if we're not checking history.
     * @return True if this is the login page, false otherwise
     */
    private boolean isLoginPageUrl(String urlString, @Nullable WebView webView) {
        boolean isLoginUrl;
        Uri uri = Uri.parse(urlString);

        // If there is no history, this is the login page
        if (webView != null && !webView.canGoBack()) {
            setLastUri(uri, true);
            isLoginUrl = true;
        } else {
            // With history present, lastUri is set only if it was null. The comparison then uses
            // the whole URI, including the query.
            setLastUri(uri, false);
            isLoginUrl = lastUri.equals(uri);
        }
        return isLoginUrl;
    }

    /**
     * Determine if we should use the given URI to update the last URI.
     * @param url The URL
     * @param forceRewrite True if we should rewrite it, false if we should only rewrite it if it is null
     */
    private void updateLastUrl(String url, boolean forceRewrite) {
        // URLs stored here are lowercased, matching the lowercased URIs compared in
        // isLoginPageUrl.
        if (forceRewrite || lastUri == null) {
            setLastUri(Uri.parse(url.toLowerCase(Locale.US)), true);
        }
    }

    /**
     * Set the last URI.
     * @param lastUri The new last URI
     * @param forceRewrite True if we should rewrite the URI, false if we should only rewrite if it is currently null
     */
    private void setLastUri(Uri lastUri, boolean forceRewrite) {
        if (forceRewrite || this.lastUri == null) {
            this.lastUri = lastUri;
        }
    }

    /**
     * Tell this WebViewClient that the web history needs to be cleared the next time a page finishes loading.
     * @param clearHistoryPending True if the history should be cleared, false if it shouldn't be cleared
     */
    public void setClearHistoryPending(boolean clearHistoryPending) {
        this.clearHistoryPending = clearHistoryPending;
    }
}
