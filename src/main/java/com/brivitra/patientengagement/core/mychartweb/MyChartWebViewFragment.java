/*
 * Hosts a WebView that signs the user into a web portal and lets pages, back presses and workflow
 * URLs drive the hosting screen. When the view is created, the WebView is configured once. Then
 * loginAndLaunchWebsite prepares a web session through WebSessionManager and asks for a direct
 * redirect URL, falling back to a login (jump) token request when that is refused, blank or fails.
 * launchUrlRequest routes the resulting URL to the WebView, a PDF viewer, an external-browser
 * dialog or an external app. Callbacks from MyChartWebViewClient and MyChartJavascriptInterface
 * are forwarded to a Client taken from the parent fragment or the context. Back navigation is a
 * chain of JavaScript probes guarded by _jsWorking.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment to hold the MyChart Web view
 */
public class MyChartWebViewFragment extends Fragment implements MyChartWebViewClient.Client, MyChartJavascriptInterface.Listener, ExternalJumpDialogFragment.Listener {

    /**
     * Bundle key used both for the fragment arguments and for the saved instance state, so
     * onCreate can read the args from either place.
     */
    private static final String KEY_ARGS = "MyChartWebViewFragment.KEY_ARGS";

    /**
     * Together with JAVASCRIPT_POSTFIX this wraps a script in an immediately invoked function so
     * loadUrl runs it through the javascript: scheme; e.g. prefix + "a();" + postfix gives
     * "javascript:(function(){a();})()".
     */
    public static final String JAVASCRIPT_PREFIX = "javascript:(function(){";
    public static final String JAVASCRIPT_POSTFIX = "})()";

    /**
     * Name under which the JavaScript interface is exposed to pages; the probe and fallback
     * scripts call Android.findElement and Android.closeWindow, so they depend on this exact name.
     */
    private static final String JAVASCRIPT_INTERFACE_NAME = "Android";

    /**
     * While null, loginAndLaunchWebsite and fallbackToJumpToken return without doing anything.
     */
    @Nullable
    private MyChartWebArgs _args;

    /**
     * Set by launchUrlRequest to the last launched URL; it is the load target in
     * tryLoadInitialPage, the match in onPageFinished, and the scheme and host source for logout
     * and cookie clearing.
     */
    private String _baseUrl;

    /**
     * Created in onCreateView and set to null in onDetach.
     */
    private WebView _webView;
    private MyChartJavascriptInterface _javascriptInterface;
    private MyChartWebViewClient _webViewClient;

    /**
     * Resolved in onAttach; every forwarding method checks it for null first.
     */
    private Client _client;
    /**
     * Listener for the session preparation started in loginAndLaunchWebsite; replaced on each
     * launch.
     */
    private WebSessionManager.IWebSessionEventListener _webViewListener;

    // Whether we attempted to launch a request with a Web SSO token
    private boolean _fallbackToJumpTokenOnFail;

    // Whether the first page was loaded. If not, the activity is finished once the user
    // answers the external jump dialog.
    private boolean _didLoadFirstPage;

    /**
     * Yields 1 if any visible previous-step button is not display:none, otherwise 0, and also 0 on
     * any script error; tryGoBack passes this number to Android.findElement.
     */
    protected final String _jsExistPreviousStep = "(function(){try{var n=0;$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})()";
    /**
     * Clicks the first displayed previous-step button (returning false stops the jQuery each
     * loop); on a script error it asks the native side to close the window.
     */
    protected final String _jsGoPreviousStep = "try{$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')==='none'){return;}$(this).click();return false;});}catch(err){Android.closeWindow();}";
    /**
     * Fires a custom "mobile_back" event on window so the page's own handler performs the back
     * step.
     */
    protected final String _jsTryNavigateBack = "$afe.jq(window).trigger(\"mobile_back\");";
    /**
     * Evaluates to the string "true" only when a mobile_back handler is registered on window, and
     * to undefined otherwise.
     */
    protected final String _jsCheckIfMobileBackImplemented = "(function(){if($._data(window, \"events\") && $._data(window, \"events\")[\'mobile_back\']) {return \"true\"}})();";
    /**
     * Count of cancel-workflow buttons; tryDoCancel hands it to findElement.
     */
    protected final String _jsExistCancelWorkflow = "document.getElementsByClassName('button cancelworkflow').length";
    /**
     * Clicks the first cancel-workflow button, or closes the window if that throws.
     */
    protected final String _jsDoCancelWorkflow = "try{document.getElementsByClassName('button cancelworkflow')[0].click();}catch(err){Android.closeWindow();}";
    /**
     * Set by handleBackNavigation so overlapping back presses are ignored; cleared after a history
     * goBack or after loadUrlOnUiThread loads its script.
     */
    protected final AtomicBoolean _jsWorking = new AtomicBoolean(false);

    public MyChartWebViewFragment()
    {

    }

    /**
     * The args, possibly null, are stored under KEY_ARGS so onCreate finds them when no saved
     * state exists.
     */
    public static MyChartWebViewFragment newInstance(@Nullable MyChartWebArgs args) {
        MyChartWebViewFragment frag = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ARGS, args);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state is read first, so args replaced later through setArgs or launchPage and
        // written in onSaveInstanceState survive recreation.
        if (savedInstanceState != null) {
            _args = savedInstanceState.getParcelable(KEY_ARGS);
        }

        if(_args == null && getArguments() != null) {
            _args = getArguments().getParcelable(KEY_ARGS);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Remote WebView debugging is switched on only when the app is built debuggable; the
        // setting applies to all WebViews in the process.
        if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Use the parent fragment or, failing that, the context as the client
        if(_client == null) {
            if (getParentFragment() instanceof Client) {
                _client = (Client) getParentFragment();
            } else {
                if(context instanceof Client) {
                    _client = (Client) context;
                }
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // Without a context no WebView can be built, so no view is returned and nothing is
        // launched.
        if (getContext() == null) {
            return null;
        }

        _webView = new WebView(getContext());
        // Setup must come before the launch: launchUrlRequest returns early while _webViewClient
        // is null, and the back-navigation scripts need the interface registered.
        webViewOneTimeSetup();

        // Runs on every view creation, so a recreated view starts a fresh session and launch.
        loginAndLaunchWebsite();

        return _webView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(_webView != null)
        {
            // Resumes the processing that WebView.onPause suspended.
            _webView.onResume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(_webView != null) {
            if (getActivity() != null && getActivity().isFinishing()) {
                // If we're finishing, load a blank page to clear webpage-associated memory
                _webView.loadUrl("about:blank");
            } else {
                // Suspends the WebView only while the activity is merely going to the background.
                _webView.onPause();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the current args, including any replaced after creation.
        outState.putParcelable(KEY_ARGS, _args);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Release jump token launch semaphore
        WebSessionManager.endJumpTokenLaunchLock();

        // If we cannot support direct URL loading, clear the cookies associated with My Chart
        if(_args != null && !WebSessionManager.isDirectUrlSupported(_args.getUserContext())) {
            // clearCookies uses _baseUrl, so if no URL was ever launched nothing is cleared.
            clearCookies();
        } else if(_args != null) {
            // This lets the WebSessionManager know that the current web session associated with this MyChartWebViewFragment doesn't need to be flushed.
            WebSessionManager.maintainCurrentSessionSetup(getContext(), _args.getUserContext(), _args.getPatientContext());
        }

        if(_webViewClient != null)
        {
            _webViewClient.stopTimer(); // Kill the timer if we're detaching
            // Dropping the client makes getAllowedHosts return null and stops further launches in
            // launchUrlRequest.
            _webViewClient = null;
        }

        _webView = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldOverrideUrlLoadingInMyChart(Uri targetUri, boolean showWebView)
    {
        // Runs before the client is asked, so a moworkflow marker in the URL is handled whatever
        // the client answers. Without a client false is returned.
        checkTaskStatus(targetUri.toString());

        if(_client != null)
        {
            return _client.shouldOverrideAllowedPageLoad(targetUri, showWebView);
        }
        return false;
    }

    @Override
    public void onPageStarted(String currentHandledUrl)
    {
        if(_client != null)
        {
            _client.onPageStarted(currentHandledUrl);
        }
    }

    @Override
    public void onPageFinished(String finishedLoadingCurrentUrl)
    {
        if (_fallbackToJumpTokenOnFail && finishedLoadingCurrentUrl.equalsIgnoreCase(_baseUrl)) {
            _fallbackToJumpTokenOnFail = false;
        }

        if ( _client != null) {
            _client.onPageEnded();
        }
    }

    @Override
    public void onPageCommitVisible(String currentCommittingUrl)
    {
        // onYesClicked and onNoClicked read this to decide whether the activity should be
        // finished.
        _didLoadFirstPage = true;
    }

    @Override
    public void onLoadingError()
    {
        if (_client != null) {
            _client.onError();
        }
    }

    @Override
    public void launchAllowedPdf(Uri targetUri)
    {
        if(_client != null)
        {
            _client.showAllowedPdf(targetUri);
        }
    }

    @Override
    public void launchInExternalBrowser(Uri targetUri)
    {
        // Goes through a confirmation dialog rather than opening the browser directly.
        tryLaunchExternalBrowser(targetUri);
    }

    @Override
    public void launchInExternalApp(Uri targetUri)
    {
        launchUriInExternalApp(targetUri);
    }

    @Override
    public void onMyChartLogout()
    {
        // If we're supposed to fallback to a jump token on fail, try it
        if (_fallbackToJumpTokenOnFail) {
            if (_client != null) {
                _client.onMyChartLogout();
            }

            fallbackToJumpToken();
        } else {
            if (_client != null) {
                _client.onClose();
            }
        }
    }

    public void handleBackNavigation()
    {
        // getAndSet returns the previous value; if it was true another back attempt is still
        // running, so this press is dropped.
        if(_jsWorking.getAndSet(true)) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // evaluateJavascript is called on the UI thread, which is why the work is posted
                // there.
                _webView.evaluateJavascript(_jsCheckIfMobileBackImplemented,
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String jsResult){
                                // evaluateJavascript delivers results JSON-encoded, so a
                                // registered handler arrives as "\"true\"" with the quotes;
                                // undefined arrives as "null" and falls through to the history
                                // check.
                                if(!StringUtils.isNullOrWhiteSpace(jsResult.trim()) && jsResult.equals("\"true\"")) {
                                    // The guard is released inside loadUrlOnUiThread once the
                                    // script is loaded.
                                    loadUrlOnUiThread(JAVASCRIPT_PREFIX + _jsTryNavigateBack + JAVASCRIPT_POSTFIX);
                                } else {
                                    // A history step releases the guard right away; the probe path
                                    // below keeps it set until its own script loads.
                                    if(_webView.canGoBack()) {
                                        _webView.goBack();
                                        _jsWorking.set(false);
                                    } else {
                                        // No history left: probe for a previous-step button, then
                                        // a cancel button, then log out.
                                        tryGoBack();
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Every back-navigation step that ends in a script load goes through here, so the guard is
     * cleared once the load is issued.
     */
    protected void loadUrlOnUiThread(final String urlOrJavaScriptToLoad)
    {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _webView.loadUrl(urlOrJavaScriptToLoad);
                _jsWorking.set(false);
            }
        });
    }

    protected void tryGoBack() {
        // The listener is set before the probe is loaded so the page's answer reaches this step's
        // handlers.
        _javascriptInterface.setElementFindListener(new MyChartJavascriptInterface.IOnElementFindListener() {
            @Override
            public void onElementNotFound() {
                tryDoCancel();
            }

            @Override
            public void onElementFound() {
                loadUrlOnUiThread(JAVASCRIPT_PREFIX + _jsGoPreviousStep + JAVASCRIPT_POSTFIX);
            }
        });
        // Builds "javascript:(function(){Android.findElement(<probe>);})()": the page runs the
        // visibility check and passes its 0 or 1 to the native findElement, which answers through
        // the listener above.
        loadUrlOnUiThread(JAVASCRIPT_PREFIX + JAVASCRIPT_INTERFACE_NAME + ".findElement(" + _jsExistPreviousStep + ");" + JAVASCRIPT_POSTFIX);
    }

    /**
     * Last step of back navigation: click a cancel-workflow button if one exists, otherwise log
     * out and finish the activity.
     */
    protected void tryDoCancel() {
        // if there's no cancel workflow, we will just log out
        _javascriptInterface.setElementFindListener(new MyChartJavascriptInterface.IOnElementFindListener() {
            @Override
            public void onElementNotFound() {
                // Switches to the UI thread before logging out and finishing.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        logoutOfMyChart(new OnAsyncActionCompleteListener<Void>() {
                            @Override
                            public void onActionComplete(Void v) {
                                if(getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onElementFound() {
                loadUrlOnUiThread(JAVASCRIPT_PREFIX + _jsDoCancelWorkflow + JAVASCRIPT_POSTFIX);
            }
        });
        // The probe passes the number of cancel buttons, e.g. 0 when none are on the page.
        loadUrlOnUiThread(JAVASCRIPT_PREFIX + JAVASCRIPT_INTERFACE_NAME + ".findElement(" + _jsExistCancelWorkflow + ");" + JAVASCRIPT_POSTFIX);
    }

    @Override
    public void onJavascriptRequestsClose()
    {
        // A page-initiated close is forwarded as an ordinary close.
        if(_client != null)
        {
            _client.onClose();
        }
    }

    @Override
    public void onYesClicked(Uri targetUri)
    {
        if(!_didLoadFirstPage && getActivity() != null) {
            // User opted to switch apps, close the activity to prevent orphaned activity behind external app.
            getActivity().finish();
        }
        // The app is launched whether or not the activity was just finished.
        launchUriInExternalApp(targetUri);
    }

    @Override
    public void onNoClicked(Uri targetUri)
    {
        // If a page was already shown, the user simply stays on it.
        if(!_didLoadFirstPage && getActivity() != null) {
            // Nothing was loaded, so there is nothing to stay on.
            getActivity().finish();
        }
    }

    /**
     * Call this to launch a request to the specified page
     * @param args The arguments to launch this fragment with
     */
    public void launchPage(@Nullable MyChartWebArgs args) {
        // Replaces the args and starts a new launch; the URL is only loaded if webViewOneTimeSetup
        // has already created _webViewClient.
        _args = args;
        loginAndLaunchWebsite();
    }

    @Nullable
    public Set<String> getAllowedHosts() {
        // Null before the view is set up and after detach.
        if(_webViewClient != null) {
            return _webViewClient.getAllowedHosts();
        }
        return null;
    }

    public void setArgs(MyChartWebArgs args)
    {
        // Does not launch. It takes effect on the next loginAndLaunchWebsite and is saved in
        // onSaveInstanceState. Set before onCreate with no saved state, it wins over the fragment
        // arguments.
        _args = args;
    }

    public View getWebview() {
        return _webView;
    }

    /**
     * Terminates our session with My Chart.
     */
    public void logoutOfMyChart(@NonNull final OnAsyncActionCompleteListener<Void> waitFor) {
        // With direct URLs supported there is no web logout, and the listener is called
        // synchronously.
        if(_args != null && WebSessionManager.isDirectUrlSupported(_args.getUserContext())) {
            waitFor.onActionComplete(null);
        } else {
            if (_javascriptInterface != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // If we got a valid log out path, try to log out.
                        _javascriptInterface.getLogoutPath(new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String logoutPath) {
                                if (!StringUtils.isNullOrWhiteSpace(logoutPath)) {
                                    Uri baseUri = Uri.parse(_baseUrl);
                                    _webView.loadUrl(baseUri.getScheme() + "://" + baseUri.getHost() + logoutPath);
                                }

                                // Completion is signalled as soon as the logout load is started,
                                // without waiting for the page to finish.
                                waitFor.onActionComplete(null); // done
                            }
                        });
                    }
                });
            } else {
                // Without the interface or an activity there is no way to reach the page, so the
                // listener completes at once.
                waitFor.onActionComplete(null); // done
            }
        }
    }

    /**
     * Without a WebView nothing runs and the callback is never called; otherwise it receives the
     * JSON-encoded result.
     */
    public void runJavascript(final String javascriptToRun, @Nullable final OnAsyncActionCompleteListener<String> callback) {
        if (_webView != null) {
            _webView.evaluateJavascript(javascriptToRun, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                    if (callback != null) {
                        callback.onActionComplete(value);
                    }
                }
            });
        }
    }

    public void stopLoading() {
        if (_webView != null) {
            _webView.stopLoading();
        }
    }

    /**
     * Check the "moworkflow" query parameter of a URL and handle a completed workflow.
     * Leaves the user on the page if the workflow is not complete.
     * @param taskStatusUrl The Url assigned to the task
     */
    protected void checkTaskStatus(String taskStatusUrl)
    {
        Uri taskUri = Uri.parse(taskStatusUrl);

        // Opaque URIs such as "mailto:a@b" have no hierarchical query, and getQueryParameterNames
        // throws for them.
        if(taskUri.isOpaque()) return; // Cannot find query parameters of opaque URLs

        Set<String> queryParams;

        try {
            queryParams = taskUri.getQueryParameterNames();
        } catch(UnsupportedOperationException e) {
            return;
        }

        if (queryParams == null) return;

        if(queryParams.contains("moworkflow"))
        {
            String moWorkflowStatus = taskUri.getQueryParameter("moworkflow");
            if(moWorkflowStatus.equalsIgnoreCase("complete"))
            {
                workflowComplete(taskUri);
            }
            else if(moWorkflowStatus.equalsIgnoreCase("completeandclose"))
            {
                workflowCompleteAndClose(taskUri);
            }
        }
    }

    /**
     * Log out of My Chart and close the activity.
     * @param taskUri the task association with the complete and close
     */
    public void workflowCompleteAndClose(Uri taskUri)
    {
        // Posted to the UI thread because logoutOfMyChart may touch the WebView.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                logoutOfMyChart(new OnAsyncActionCompleteListener<Void>() {
                    @Override
                    public void onActionComplete(Void v) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Handle any additional processing for a workflow when a task has been marked as complete.
     * Can be overridden to add additional functionality.
     * @param taskUri The uri of the task marked as complete
     */
    public void workflowComplete(Uri taskUri) {

    }

    /**
     * Takes care of one-time-only (hence the name) setup needed for web views.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void webViewOneTimeSetup()
    {
        // When skipped, _webViewClient stays null and launchUrlRequest stops before loading
        // anything.
        if (getActivity() == null || _webView == null) {
            return;
        }

        _webView.setWebChromeClient(new MyChartWebChromeClient());
        // The fragment is the client that receives URL routing and page lifecycle callbacks.
        _webViewClient = new MyChartWebViewClient(this);
        _webView.setWebViewClient(_webViewClient);
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Compatibility mode lets the WebView load some insecure subresources on secure pages.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Every page is fetched from the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (getContext() != null) {
            _javascriptInterface = new MyChartJavascriptInterface(getContext(), _webView, this);
            // Exposes the interface to pages as window.Android.
            _webView.addJavascriptInterface(_javascriptInterface, JAVASCRIPT_INTERFACE_NAME);
        }
    }

    // Prepares the web session, then loads a direct MyChart URL if possible, otherwise falls back to a jump token
    private void loginAndLaunchWebsite() {
        if (_args == null) {
            return;
        }

        // The lock taken here is released only in onDetach.
        WebSessionManager.startJumpTokenLaunchLock();
        WebSessionManager.onPrepareForWebSessionUse(getActivity(), _args.getUserContext(), _args.getPatientContext());

        _webViewListener = new WebSessionManager.IWebSessionEventListener() {
            @Override
            public void onComplete(boolean wasSuccessful) {
                // A direct URL is requested only when session preparation succeeded and
                // WebSessionManager allows it for this user and patient.
                if (wasSuccessful && WebSessionManager.canUseDirectUrl(_args.getUserContext(), _args.getPatientContext())) {
                    IWebService<GetMyChartUrlResponse> webService = WebSessionWebServiceAPIHelper.requestMyChartUrl(_args);

                    if (webService != null) {
                        webService.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                            @Override
                            public void onWebServiceComplete(GetMyChartUrlResponse response) {
                                // A blank redirect counts as failure; a usable one sets the
                                // fallback flag so a logout before the base page finishes triggers
                                // the jump-token path.
                                if (StringUtils.isNullOrWhiteSpace(response.getRedirectURL())) {
                                    fallbackToJumpToken();
                                } else {
                                    _fallbackToJumpTokenOnFail = true;
                                    // Direct URLs are always loaded with a plain request, never an
                                    // SSO POST.
                                    launchUrlRequest(response.getRedirectURL(), response.getAllowedHosts(), false, "");
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                fallbackToJumpToken();
                            }
                        }).run();
                        // The web service callbacks now decide the outcome, so the shared fallback
                        // below must not also run.
                        return;
                    }
                }

                // Reached when preparation failed, a direct URL is not allowed, or no web service
                // was returned.
                fallbackToJumpToken();
            }
        };

        WebSessionManager.prepareForWebViewLaunch(_webViewListener);
    }

    /**
     * Handles window-close requests, server-error titles, the video poster and fullscreen custom
     * views.
     */
    private class MyChartWebChromeClient extends WebChromeClient
    {
        private View _fullscreenView;
        private CustomViewCallback _callback;

        @Override
        public void onCloseWindow(WebView window)
        {
            super.onCloseWindow(window);
            MyChartWebViewFragment.this.onCloseWindow();
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);

            // Titles with a 4xx/5xx status code indicate a server error page
            if (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)")
                    || title.equalsIgnoreCase("Service Unavailable")) {
                onServerError();
            }
        }

        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster()
        {
            // A small empty bitmap is returned as the video poster.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A fullscreen view still attached is removed first, so only one is ever shown.
            if(_fullscreenView != null) {
                ((ViewGroup)_fullscreenView.getParent()).removeView(_fullscreenView);
            }

            if(getActivity() == null)
            {
                return;
            }

            // Kept so onHideCustomView can tell the WebView the view was dismissed.
            _callback = callback;
            _fullscreenView = view;

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The view is laid over the activity content, filling the window.
            getActivity().getWindow().addContentView(_fullscreenView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
        }

        @Override
        public void onHideCustomView()
        {
            // Nothing is shown, or there is no window to restore.
            if(_fullscreenView == null || getActivity() == null)
            {
                return;
            }

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            ((ViewGroup)_fullscreenView.getParent()).removeView(_fullscreenView);
            // Clearing it makes a second hide a no-op.
            _fullscreenView = null;

            if (_callback != null) {
                // Reported once, then dropped.
                _callback.onCustomViewHidden();
                _callback = null;
            }
        }
    }

    /**
     * Handle responding to My Chart closing the Web view (since it can be initiated from a web page)
     */
    private void onCloseWindow()
    {
        if(_client != null)
        {
            _client.onClose();
        }
    }

    /**
     * Obtains a My Chart URL to display through a login (jump) token
     */
    private void fallbackToJumpToken() {
        if (_args == null) {
            return;
        }

        // Cleared before the request so a logout during the token launch closes the screen instead
        // of requesting another token.
        _fallbackToJumpTokenOnFail = false;
        // If no web service is returned, nothing happens and no error is reported.
        IWebService<GetLoginTokenResponse> webService = WebSessionWebServiceAPIHelper.getLoginToken(_args);

        if(webService != null) {
            webService.setCompleteListener(new OnWebServiceCompleteListener<GetLoginTokenResponse>() {
                @Override
                public void onWebServiceComplete(GetLoginTokenResponse response) {
                    // The token response may require an SSO POST with URI-encoded body data.
                    launchUrlRequest(response.getRedirectURL(), response.getAllowedHosts(), response.isSSOPost(), response.getUriEncodedSsoPostData());
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // A failed token request is reported to the client as an error.
                    handleFailedTask();
                }
            }).run();
        }
    }

    // Loads a web session with a redirect URL. Depending on where the url leads, either loads the web content
    // in this web view or hands it to a PDF viewer, an external browser or an external app
    private void launchUrlRequest(String rawUrl, List<String> allowedHosts, boolean isSsoPost, String ssoPostParameters) {
        // A blank URL is treated as a loading error, and _baseUrl keeps its old value.
        if (StringUtils.isNullOrWhiteSpace(rawUrl)) {
            onLoadingError();
            return;
        }

        // Stored before validation so tryLoadInitialPage and onPageFinished compare and load the
        // same URL.
        _baseUrl = rawUrl;

        Uri url = Uri.parse(rawUrl);

        if(_webViewClient == null || url == null) {
            return;
        }

        if(url.getHost() != null) {
            // The host becomes the main site host that whereIsThisTakingMe classifies against.
            _webViewClient.setMyChartHost(url.getHost());
        }

        if(allowedHosts != null) {
            // Replaced only when given; otherwise the earlier list stays.
            _webViewClient.setAllowedHosts(allowedHosts);
        }

        // The URL's classification picks the handler, e.g. MyChartWebsite loads here with
        // showWebView true, while DisallowedPdf and ExternalApp both go to an external app through
        // an intent.
        switch(_webViewClient.whereIsThisTakingMe(url)) {
            case MyChartWebsite:
                tryLoadInitialPage(url, true, isSsoPost, ssoPostParameters);
                break;
            case OtherAllowedWebsite:
                tryLoadInitialPage(url, false, isSsoPost, ssoPostParameters);
                break;
            case DisallowedWebsite:
                launchInExternalBrowser(url);
                break;
            case AllowedPdf:
                launchAllowedPdf(url);
                break;
            case DisallowedPdf:
            case ExternalApp:
                launchInExternalApp(url);
                break;
            case Error:
                onLoadingError();
                break;
            case Logout:
                onMyChartLogout();
                break;
        }

    }

    // Loads the initial web session page (and not a redirect) with either a plain or a post URL request
    private void tryLoadInitialPage(final Uri uri, final boolean isMyChart, final boolean isSsoPost, final String ssoPostParameters) {
        // A client returning true takes over the initial load; without a client the page always
        // loads here.
        if(_client == null || !_client.shouldOverrideAllowedPageLoad(uri, isMyChart)) {

            // Reset so answering the external jump dialog before any content shows finishes the
            // activity.
            _didLoadFirstPage = false;

            // The page is loaded once preparation completes, whether or not it succeeded.
            WebSessionManager.prepareForWebViewLaunch(new WebSessionManager.IWebSessionEventListener() {
                @Override
                public void onComplete(boolean wasSuccessful) {
                    if (isSsoPost) {
                        // The body is the encoded post data turned into bytes with the platform
                        // default charset.
                        _webView.postUrl(_baseUrl, ssoPostParameters.getBytes());
                    } else {
                        // Plain loads carry the extra HTTP headers from HttpHeaderFieldsManager.
                        _webView.loadUrl(_baseUrl, HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
                    }
                }
            });
        }

    }

    // Handle respond to our requests for webpage data failing on the server-side
    private void handleFailedTask()
    {
        if(_client != null)
        {
            _client.onError();
        }
    }

    // Handle responding to My Chart displaying a server error page
    private void onServerError()
    {
        if(_client != null)
        {
            _client.onError();
        }
    }

    // Clears cookies that aren't in the whitelist.
    private void clearCookies()
    {
        // Nothing was launched, so there is no site whose cookies need clearing.
        if(StringUtils.isNullOrWhiteSpace(_baseUrl)) {
            return;
        }

        Uri baseUri = Uri.parse(_baseUrl);
        String baseUrl = baseUri.getScheme() + "://" + baseUri.getHost();

        if(StringUtils.isNullOrWhiteSpace(baseUrl)) {
            return;
        }

        Set<String> cookieWhiteList = CookieWhiteListManager.getInstance().getCookiesInWhiteList();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(baseUrl);

        if(!StringUtils.isNullOrWhiteSpace(cookies))
        {
            // e.g. "sid=abc; pref=" splits into "sid=abc" and " pref="; names are trimmed, and a
            // cookie with no value yields one part and is skipped, since String.split drops
            // trailing empty strings.
            String [] allCookies = cookies.split(";");

            for (String cookie : allCookies)
            {
                String [] params = cookie.split("=");

                if(params.length > 1)
                {
                    String name = params[0].trim();

                    if(!cookieWhiteList.contains(name))
                    {
                        // Writing an empty value with an expiry in the past deletes the cookie.
                        cookieManager.setCookie(baseUrl, name + "=; expires=Wed, 30 Dec 2015 23:59:59 GMT;");
                    }
                }
            }

            // Persists the deletions to storage.
            cookieManager.flush();
        }
    }

    public void reloadWebview() {
        if(_webView != null) {
            _webView.reload();
        }
    }

    // Try to launch an external browser app with the given url
    private void tryLaunchExternalBrowser(Uri url)
    {
        // Without a fragment manager the dialog cannot be shown, so the URL is not opened.
        if(getFragmentManager() == null) {
            return;
        }

        ExternalJumpDialogFragment frag = ExternalJumpDialogFragment.newInstance(url);
        // The target fragment lets the dialog report onYesClicked or onNoClicked back to this
        // fragment.
        frag.setTargetFragment(this, 0);
        frag.show(getFragmentManager(), null);
    }

    // Helper to resolve intent
    private void launchUriInExternalApp(Uri uri)
    {
        if(uri == null || getActivity() == null) {
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the target open in its own task. No URI access is granted to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checks that at least one activity can handle the intent before starting it, since
        // startActivity throws ActivityNotFoundException otherwise.
        final List<ResolveInfo> activityList = getActivity().getPackageManager().queryIntentActivities(intent, 0);

        if(activityList != null && activityList.size() > 0)
        {
            getActivity().startActivity(intent);
        }
        else
        {
            if(getActivity() != null) {
                // With no app able to open the URI, a toast is shown instead.
                Toast.makeText(getActivity(), R.string.wp_core_mychartweb_noapp, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Callbacks the host parent fragment or activity implements so it can intercept loads, show
     * PDFs and react to close, error and logout.
     */
    public interface Client
    {
        boolean shouldOverrideAllowedPageLoad(Uri targetUri, boolean showWebView);
        void onPageStarted(String url);
        void onPageEnded();
        void showAllowedPdf(Uri pdfUrl);
        void onClose();
        void onError();
        void onMyChartLogout();
    }

    /**
     * One-shot callback for asynchronous steps such as logout and JavaScript evaluation.
     */
    public interface OnAsyncActionCompleteListener<T> {
        void onActionComplete(T data);
    }
}
