package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton class to handle static web session access to set up a web session for a Patient and
 * User combo, switch between contexts, handle keep alives for sessions and handle clean up for
 * sessions.
 */
public class WebSessionManager {

    /**
     * Called to indicate when the session is complete after a session edit has been made
     */
    public interface IWebSessionEventListener {
        /**
         * Called when an edit to web sessions is complete.
         */
        void onComplete(boolean successfulLogin);
    }

    private static WebSessionManager _instance = null;
    private static final long KEEPALIVE_PING = 30000; //30 seconds
    private static final long MAX_QUEUE_TIMEOUT = 2000; //2 seconds

    private UserContext _currentSessionUser = null;
    private PatientContext _currentSessionPatient = null;
    private WeakReference<Context> _weakContext;
    private WebSessionEvent _currentlyProcessingEvent = null;
    private LinkedList<WebSessionEvent> _eventQueue = new LinkedList<>();
    private WebView _webViewReference;
    private String _logoutRequest;
    private List<WeakReference<IWebSessionEventListener>> _listenersForEventQueue = new ArrayList<>();
    private boolean _queueTimeoutTimerActive = false;
    private boolean _hasJumpTokenLock = false;

    private WebSessionManager(){
    }

    /**
     * Created lazily. onUserLogInSetUpSession replaces the instance by setting it back to null.
     */
    private static WebSessionManager getInstance() {
        if (_instance == null) {
            _instance = new WebSessionManager();
        }
        return _instance;
    }

    /**
     * This does not ping directly but queues an event, so pings stay in order with the other
     * session events. It does not reschedule itself; the next ping is posted only after a
     * successful KEEP_ALIVE_ASP.
     */
    private Runnable _keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            Context context = _weakContext.get();
            IPEUser user = null;
            if (_currentSessionUser != null) {
                user = _currentSessionUser.getUser();
            }
            if (user == null) {
                return;
            }
            // Skips the ping when the user has timed out, when there is no session, or when the
            // application context has been collected.
            if(context != null && hasSessionSetUp() && !user.isTimeout()) {
                queueEvent(context,WebSessionEvent.getKeepAliveEvent(
                        _currentSessionUser,
                        _currentSessionPatient));
            }
        }
    };

    private Runnable _queueTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onQueueTimeout();
        }
    };

    /**
     * Bound to the Looper of the thread that first creates the instance, which must therefore have
     * one.
     */
    private Handler _handler = new Handler();

    /**
     * When a User has session context changes when logged in we want to handle setting up the proper cookie
     * context for the site.
     * @param patientContext can be null in the case where we are setting up for a user without a patient context.
     */
    public static void onUserLogInSetUpSession(final Context context, @NonNull final UserContext userContext, @Nullable final PatientContext patientContext) {
        // Discards the previous manager so the init event starts from an empty queue, cache and
        // listener list. Queueing waits for the cookie removal callback so that the new session
        // never sees the old cookies.
        if (_instance != null) {
            _instance._handler.removeCallbacks(_instance._keepAliveRunnable);
            _instance._currentSessionUser = null;
            if (_instance._webViewReference != null) {
                _instance._webViewReference.stopLoading();
            }
        }
        _instance = null;
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                getInstance().queueEvent(context,WebSessionEvent.getInitEvent(
                        userContext,
                        patientContext));
            }
        });
    }

    /**
     * Event to handle cleaning up the current web session, for example after the user logs out.
     */
    public static void onUserLogoutCleanUpSession(final Context context) {
        if(hasSessionSetUp()) {
            getInstance().queueEvent(context,WebSessionEvent.getCleanUpEvent(
                    getInstance()._currentSessionUser,
                    getInstance()._currentSessionPatient));
        }
    }

    /**
     * Method to call waitForQueueCompletion to handle waiting for the event queue to be completed
     * before firing logic for the given callback.
     */
    public static void waitForQueueCompletion(IWebSessionEventListener listener) {
        getInstance().addQueueCompleteListener(listener,false);
    }

    /**
     * A Patient Context Change will trigger a clean up of the existing session and a set up of
     * new session cookies for the user and new patient context.
     */
    public static void onPatientContextChanged(Context context, UserContext userContext, PatientContext patientContext) {
        getInstance().queueEvent(context,WebSessionEvent.getSwitchContextEvent(
                userContext,
                patientContext));
    }

    /**
     * Checks WebSessionManager for whether a session has been setup for a user and patient.
     * @return boolean value indicating whether a session has been fully set up for the current user and patient.
     */
    public static boolean hasSessionSetUp() {
        // Only the user is checked, so a session without a patient still counts as set up.
        return getInstance()._currentSessionUser != null;
    }

    /**
     * Evaluates whether we can use the direct web url for a given user and patient context to get
     * a redirect url without using the jump-token api.
     * @return True if the direct url can safely be used.
     */
    static boolean canUseDirectUrl(UserContext userContext, PatientContext patientContext) {
        // All three conditions must hold: the feature is on, a session exists, and the context
        // matches the cached one.
        if (!isDirectUrlSupported(userContext)) {
            return false;
        }
        //Cannot use URL with MyChart directly without a set up session
        if (!hasSessionSetUp()) {
            return false;
        }
        //Cannot use Direct URL if the context has changed from the cached session
        return !getInstance().isNewContext(userContext, patientContext);
    }

    /**
     * Current UserContext for the current WebSession if Logged in
     */
    public static UserContext getSessionUserContext() {
        return getInstance()._currentSessionUser;
    }

    /**
     * Current PatientContext for the current WebSession. May be null when logged in without
     * patients or while switching patient context.
     */
    public static PatientContext getSessionPatientContext() {
        return getInstance()._currentSessionPatient;
    }

    /**
     * Waits for the queued web session events to complete before calling the listener. The wait
     * times out after MAX_QUEUE_TIMEOUT, which resets the current session.
     */
    public static void prepareForWebViewLaunch(IWebSessionEventListener listener) {
        getInstance().addQueueCompleteListener(listener, true);
    }

    /**
     * Call only when using the jump-token URL. Blocks background web session loads while
     * the WebView is loading the jump-token URL and stops keep alive pings.
     */
    public static void startJumpTokenLaunchLock() {
        getInstance().startJumpTokenLock();
    }

    /**
     * Call only to end the jump token launch lock that is called with
     * @see WebSessionManager#startJumpTokenLaunchLock()
     * WebSessionManager will no longer reject web session events.
     */
    public static void endJumpTokenLaunchLock() {
        getInstance().endJumpTokenLock();
    }

    /**
     * Keeps the web session cached for the given UserContext and PatientContext combo, requests a
     * logout URL if none is cached yet and restarts the keep alive pings.
     */
    public static void maintainCurrentSessionSetup(Context context, UserContext userContext, PatientContext patientContext) {
        getInstance().maintainCurrentSessionSetupManual(context, userContext, patientContext);
    }

    /**
     * Call to prepare WebSessionManager before use with a webview or webservice call for any reason
     */
    public static void onPrepareForWebSessionUse(Context context, UserContext userContext, PatientContext patientContext) {
        getInstance().prepareForWebSessionUse(context, userContext, patientContext);
    }

    /**
     * Determine if Direct URLs should be used with MyChart
     * for a given user and patient context.
     * @return True if session context supports the use of a Direct URL
     */
    public static boolean isDirectUrlSupported(OrganizationContext organizationContext){
        if (organizationContext == null) {
            return false;
        }
        boolean isSupported = false;
        IPEOrganization organization = organizationContext.getOrganization();
        if (organization != null) {
            isSupported = organization.isFeatureAvailable(SupportedFeature.MO_DIRECT_URL);
        }
        return isSupported;
    }

    private synchronized void queueEvent(Context context,WebSessionEvent webSessionEvent) {
        // Events for organizations without MO_DIRECT_URL are dropped without any callback. If
        // nothing else is queued, waiting listeners are then notified at once.
        if (!isDirectUrlSupported(webSessionEvent.getUserContext())) {
            return;
        }
        if (_currentlyProcessingEvent == null) {
            _currentlyProcessingEvent = webSessionEvent;
            runEvent(context);
        }
        else {
            // Only the last queued event is collapsed, never the one already running. For example,
            // a queue of CLEANUP, SWITCH A plus a new SWITCH B becomes CLEANUP, SWITCH B, so only
            // the newest patient switch runs.
            if (_eventQueue.size() > 0 &&
                    _eventQueue.getLast().getEventType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT &&
                    webSessionEvent.getEventType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT) {
                //Queued new switch context commands before other switch context events can run
                _eventQueue.removeLast();
            }

            _eventQueue.addLast(webSessionEvent);
        }
    }

    private synchronized void dequeueNextEvent(Context context) {
        _currentlyProcessingEvent = null;
        //One of the events was completed in succession before timeout, ignore timeout and continue
        _handler.removeCallbacks(_queueTimeoutRunnable);
        // The timeout is not re-armed here. Listeners still waiting are released only when the
        // queue drains, or when a later prepareForWebViewLaunch arms a new timer.
        _queueTimeoutTimerActive = false;
        if (_eventQueue.size() > 0){
            _currentlyProcessingEvent = _eventQueue.removeFirst();
            runEvent(context);
        }
        else {
            notifyQueueListeners();
        }
    }

    private void notifyQueueListeners() {
        // Iterates from the end so that removing by index does not skip entries. Listeners are
        // therefore called in reverse order of registration, always with true.
        for (int i = _listenersForEventQueue.size() - 1; i >= 0; i--) {
            IWebSessionEventListener listener = _listenersForEventQueue.get(i).get();
            _listenersForEventQueue.remove(i);
            if (listener != null) {
                listener.onComplete(true);
            }
        }
    }

    /**
     * Each handler below must report through eventListener, because that call is the only thing
     * that moves the queue to the next event. A handler that never reports stalls the queue until
     * the queue timeout, if one is armed.
     */
    private void runEvent(final Context context) {
        final IWebSessionEventListener eventListener = new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean successfulLogin) {
                dequeueNextEvent(context);
            }
        };

        final UserContext userContext = _currentlyProcessingEvent.getUserContext();
        final PatientContext patientContext = _currentlyProcessingEvent.getPatientContext();

        switch (_currentlyProcessingEvent.getEventType()) {
            case INIT_SESSION:
                setupSessionForPatient(context, userContext, patientContext, eventListener);
                break;
            case SWITCH_CONTEXT:
                onSessionChanged(context, userContext, patientContext, eventListener);
                break;
            case CLEANUP_SESSION:
                cleanUpCurrentWebSession(context, userContext, patientContext, eventListener,false);
                break;
            case KEEP_ALIVE:
                keepAlivePing(context, userContext, patientContext, eventListener);
                break;
            case SET_UP_LOGOUT:
                setUpLogout(userContext, patientContext, eventListener);
                break;
            default:
                break;
        }
    }

    private synchronized void addQueueCompleteListener(IWebSessionEventListener listener, boolean startTimeout) {
        if (_currentlyProcessingEvent == null && _eventQueue.size() == 0) {
            // When the queue is idle the listener is called synchronously, before this method
            // returns, and is reported as successful.
            listener.onComplete(true);
        } else {
            // Listeners are held weakly, so the caller must keep its own strong reference. A
            // listener that has been collected is skipped and never called.
            this._listenersForEventQueue.add(new WeakReference<>(listener));
            if(!_queueTimeoutTimerActive && startTimeout) {
                _queueTimeoutTimerActive = true;
                _handler.postDelayed(_queueTimeoutRunnable,MAX_QUEUE_TIMEOUT);
            }
        }
    }

    /**
     * Runs MAX_QUEUE_TIMEOUT (2000 ms) after the first timed listener was added. It drops the
     * background WebView, the cached session, keep-alives and every pending event, then still
     * reports success to the listeners.
     */
    private synchronized void onQueueTimeout() {
        if(_webViewReference != null) {
            _webViewReference.stopLoading();
            _webViewReference.destroy();
            _webViewReference = null;
        }
        setCurrentSessionCache(null, null);
        _handler.removeCallbacks(this._keepAliveRunnable);
        _currentlyProcessingEvent = null;
        _eventQueue.clear();
        notifyQueueListeners();
        _queueTimeoutTimerActive = false;
        _handler.removeCallbacks(_queueTimeoutRunnable);
    }

    /**
     * Pending keep-alives are cancelled. Ending the lock does not restart them;
     * maintainCurrentSessionSetup or a successful setup does that.
     */
    private synchronized void startJumpTokenLock() {
        //No keep alive pings while the jump token URL is being loaded
        _hasJumpTokenLock = true;
        _handler.removeCallbacks(_keepAliveRunnable);
    }

    private synchronized void endJumpTokenLock() {
        _hasJumpTokenLock = false;
    }

    private synchronized void maintainCurrentSessionSetupManual(Context context, UserContext userContext, PatientContext patientContext) {
        // A new context clears _logoutRequest inside setCurrentSessionCache, so a fresh
        // SET_UP_LOGOUT event is queued for it.
        setCurrentSessionCache(userContext, patientContext);
        if (_logoutRequest == null) {
            queueEvent(context,WebSessionEvent.getSetUpLogoutEvent(userContext, patientContext));
        }
        startKeepAliveEvents(context);
    }

    private synchronized void prepareForWebSessionUse(Context context, UserContext userContext, PatientContext patientContext) {
        //If we are changing context from our current session context we need to make sure to
        //clean up the current session first.
        if (hasSessionSetUp() && isNewContext(userContext, patientContext)) {
            queueEvent(context,WebSessionEvent.getCleanUpEvent(
                    this._currentSessionUser,
                    this._currentSessionPatient));
        }
    }

    private void setupSessionForPatient(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener callback) {
        //Reset session parameters as we are setting up a new session with the URL
        _logoutRequest = null;
        WebSessionModeEnum.clearCachedDirectUrls();

        //This backgrounds the WebView and fires our initial set up session event
        fireBackgroundWebView(context, userContext, patientContext, WebSessionModeEnum.INIT_MODE, false, new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean successfulLogin) {
                _handler.removeCallbacks(_keepAliveRunnable);
                if (successfulLogin) {
                    //Update session with site
                    setCurrentSessionCache(userContext, patientContext);
                    // The init event is still the current event at this point, so the logout setup
                    // goes to the end of the queue and runs after it.
                    queueEvent(context,WebSessionEvent.getSetUpLogoutEvent(
                            _currentSessionUser,
                            _currentSessionPatient));
                    startKeepAliveEvents(context);
                }
                else {
                    setCurrentSessionCache(null, null);
                }
                if (callback != null) {
                    callback.onComplete(successfulLogin);
                }
            }
        });
    }

    /**
     * Removing first keeps at most one ping pending. A null context stops keep-alives without
     * scheduling a new one.
     */
    private void startKeepAliveEvents(@Nullable Context context) {
        _handler.removeCallbacks(_keepAliveRunnable);
        if(context != null) {
            //Ensure to hold the application context to prevent lint leaking activity warnings
            if(context instanceof Activity) {
                context = context.getApplicationContext();
            }
            _weakContext = new WeakReference<>(context);
            // KEEPALIVE_PING is 30000 ms, so the first ping comes 30 seconds after the session is
            // set up.
            _handler.postDelayed(_keepAliveRunnable, KEEPALIVE_PING);
        }
    }

    private void cleanUpCurrentWebSession(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener callback, boolean useSwitchUserParam) {
        //Clean up current session so we can start a new one. This should happen on a user logout or
        //when the patient context has been changed.
        _handler.removeCallbacks(_keepAliveRunnable);
        ArrayList<Parameter> parameters = new ArrayList<>();
        if (useSwitchUserParam) {
            // Sent only on a context switch, where a new session is set up right after this
            // logout.
            parameters.add(new Parameter("skipCommunityLogout","1"));
        }
        fireBackgroundWebView(context, userContext, patientContext, WebSessionModeEnum.LOGOUT, true, new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean successfulLogin) {
                if(callback != null) {
                    callback.onComplete(successfulLogin);
                }
            }
        },null,parameters);
        // Runs right after the logout load is started, not when it finishes. hasSessionSetUp() is
        // therefore already false while the logout page is loading.
        setCurrentSessionCache(null, null);
    }

    private void setCurrentSessionCache(UserContext userContext, PatientContext patientContext) {
        // The logout URL and the cached direct URLs are kept only while the same user and patient
        // stay cached. A null user or a different context clears them before the new values are
        // stored.
        if(userContext == null || isNewContext(userContext,patientContext)) {
            //Reset session tokens because it is a unique session.
            _currentSessionUser = null;
            _currentSessionPatient = null;
            _logoutRequest = null;
            WebSessionModeEnum.clearCachedDirectUrls();
        }
        //In the case of logging out with no patient we want to save the user but no patient
        _currentSessionUser = userContext;
        _currentSessionPatient = patientContext;
    }


    private void onSessionChanged(final Context context, final UserContext newUserContext, final PatientContext newPatientContext, final IWebSessionEventListener callback) {
        // When the context is unchanged, the event completes as successful without any network
        // load.
        if(isNewContext(newUserContext, newPatientContext)) {
            if(_currentSessionUser != null) {
                //Skip the community logout because a new session is set up immediately after
                cleanUpCurrentWebSession(context, _currentSessionUser, _currentSessionPatient, new IWebSessionEventListener() {
                    @Override
                    public void onComplete(boolean successfulLogin) {
                        setupSessionForPatient(context, newUserContext, newPatientContext, new IWebSessionEventListener() {
                            @Override
                            public void onComplete(boolean successfulLogin) {
                                if (callback != null) {
                                    callback.onComplete(successfulLogin);
                                }
                            }
                        });
                    }
                },true);
            }
            else {
                setupSessionForPatient(context, newUserContext, newPatientContext, new IWebSessionEventListener() {
                    @Override
                    public void onComplete(boolean successfulLogin) {
                        if (callback != null) {
                            callback.onComplete(successfulLogin);
                        }
                    }
                });
            }
        }
        else {
            if (callback != null) {
                callback.onComplete(true);
            }
        }
    }

    private void keepAlivePing(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener callback) {
        if(hasSessionSetUp()){
            //Ping the KEEP_ALIVE mode first, then KEEP_ALIVE_ASP on success
            fireBackgroundWebView(context, userContext, patientContext, WebSessionModeEnum.KEEP_ALIVE, true, new IWebSessionEventListener() {
                @Override
                public void onComplete(boolean successfulLogin) {
                    if (successfulLogin) {
                        fireBackgroundWebView(context, userContext, patientContext, WebSessionModeEnum.KEEP_ALIVE_ASP, true, new IWebSessionEventListener() {
                            @Override
                            public void onComplete(boolean successfulLogin) {
                                if (successfulLogin) {
                                    //Automatic keepalive starts here on failure no more events are queued
                                    //a new jump process would be required.
                                    startKeepAliveEvents(_weakContext.get());
                                }
                                if (callback != null) {
                                    callback.onComplete(successfulLogin);
                                }
                            }
                        });
                    }
                    else if (callback != null) {
                        callback.onComplete(false);
                    }
                }
            });
        }
        else {
            if (callback != null) {
                callback.onComplete(true);
            }
        }
    }

    /**
     * Requests the logout redirect URL and keeps it as the logout request. Fails right away while
     * the jump token lock is held.
     */
    private void setUpLogout(final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener callback) {
        // While the jump token lock is held, the logout URL is not requested and the event fails
        // at once.
        if(_hasJumpTokenLock) {
            callback.onComplete(false);
            return;
        }
        MyChartWebArgs myChartWebArgs = new MyChartWebArgs(userContext,patientContext, WebSessionModeEnum.LOGOUT.getMode(),new ArrayList<Parameter>());
        IWebService<GetMyChartUrlResponse> webService = WebSessionWebServiceAPIHelper.requestMyChartUrl(myChartWebArgs);
        if (webService != null) {
            webService.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                @Override
                public void onWebServiceComplete(GetMyChartUrlResponse result) {
                    // Only a non-blank redirect is kept as the logout request. Any other result
                    // leaves the previous value in place.
                    if(!StringUtils.isNullOrWhiteSpace(result.getRedirectURL())) {
                        _logoutRequest = result.getRedirectURL();
                        callback.onComplete(true);
                    }
                    else {
                        callback.onComplete(false);
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    callback.onComplete(false);
                }
            }).run();
        }
        else {
            callback.onComplete(false);
        }
    }

    private void fireBackgroundWebView(Context context, UserContext userContext, PatientContext patientContext, WebSessionModeEnum mode, boolean followRedirect, IWebSessionEventListener listener) {
        fireBackgroundWebView(context, userContext, patientContext, mode, followRedirect, listener, null,null);
    }

    /**
     * Fires a background web view to set up or clean up a web session. Without a given url it
     * either loads the direct MyChart URL for the mode or uses the login token redirect.
     * @param mode Host Specification to run against
     * @param useDirectUrl whether or not to use Direct URL
     * @param url The url to launch the WebView with. @nullable
     * @param parameters Extra parameters for the direct URL request. @nullable
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void fireBackgroundWebView(final Context context, final UserContext userContext, final PatientContext patientContext, final WebSessionModeEnum mode, final boolean useDirectUrl, final IWebSessionEventListener callback, String url,final ArrayList<Parameter> parameters) {
        // Only one background WebView exists at a time. Starting a new load destroys the previous
        // one, and any exception from the already destroyed view is ignored.
        if (_webViewReference != null) {
            try {
                _webViewReference.stopLoading();
                _webViewReference.destroy();
            }
            catch (Exception e) {}
            _webViewReference = null;
        }
        // The application context avoids tying the background view to an Activity. Caching is off
        // so that every load reaches the server.
        _webViewReference = new WebView(context.getApplicationContext());
        WebSettings settings = _webViewReference.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        _webViewReference.setWebChromeClient(new WebChromeClient());
        _webViewReference.setWebViewClient(new WebViewClient() {
            // Makes sure the callback fires at most once per WebView, whether it is triggered by
            // an HTTP error or by a finished page.
            private boolean _fired = false;
            private String _loadingPage = null;
            private void fireCallback(boolean successfulLogin) {
                if(!_fired && callback != null) {
                    _fired = true;
                    callback.onComplete(successfulLogin);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if(_loadingPage != null) {
                    // Only a 404 or 500 on the page currently loading reports failure. Errors on
                    // other requests, such as subresources, are ignored.
                    if(request.getUrl() != null && request.getUrl().getPath() != null && request.getUrl().getPath().equalsIgnoreCase(_loadingPage) &&
                            (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == 500)) {
                        //Report failure when the page being loaded returns 404 or 500
                        fireCallback(false);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                _loadingPage = url != null ? Uri.parse(url).getPath() : null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The last path segment is compared without regard to case. For example, a path of
                // /a/b has the last segment "b".
                Uri lastLoadedUri = Uri.parse(url);
                if(lastLoadedUri != null) {
                    boolean matchesExpectedUrls = false;

                    if(mode.getLastPathSegments() != null) {
                        for (String curPath : mode.getLastPathSegments()) {
                            if (isLastPathSegment(lastLoadedUri, curPath)) {
                                matchesExpectedUrls = true;
                            }
                        }
                    }

                    boolean ignoreUrls = false;
                    if(mode.getIgnorePathSegments() != null) {
                        for (String curPath : mode.getIgnorePathSegments()) {
                            if (isLastPathSegment(lastLoadedUri, curPath)) {
                                ignoreUrls = true;
                                break;
                            }
                        }
                    }

                    //Ignored pages keep the WebView loading until a later page finishes
                    if(!ignoreUrls) {
                        fireCallback(matchesExpectedUrls);
                        view.destroy();
                    }
                }
                else {
                    fireCallback(false);
                    view.destroy();
                }
            }
        });

        if(!StringUtils.isNullOrWhiteSpace(url)) {
            _webViewReference.loadUrl(url,HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
        }
        else if (_hasJumpTokenLock) {
                //No background session loads while a jump token URL is loading
                callback.onComplete(false);
                return;
        }
        else {
            if(useDirectUrl) {
                // A direct URL is cached per mode after its first successful request and reused
                // until clearCachedDirectUrls. In that case the extra parameters are not sent
                // again.
                if (mode.hasCachedDirectUrl()) {
                    String redirectToLaunch = mode.getCachedRedirectURL();
                    _webViewReference.loadUrl(redirectToLaunch,HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
                } else {
                    ArrayList<Parameter> passedParameters = parameters == null ? new ArrayList<Parameter>():parameters;
                    IWebService<GetMyChartUrlResponse> webService = WebSessionWebServiceAPIHelper.requestMyChartUrl(new MyChartWebArgs(userContext, patientContext, mode.getMode(), passedParameters));
                    if (webService != null) {
                        webService.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                            @Override
                            public void onWebServiceComplete(GetMyChartUrlResponse result) {
                                if (StringUtils.isNullOrWhiteSpace(result.getRedirectURL())) {
                                    callback.onComplete(false);
                                } else {
                                    mode.cacheDirectUrl(result.getRedirectURL());
                                    _webViewReference.loadUrl(result.getRedirectURL(),HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException ex) {
                                callback.onComplete(false);
                            }
                        }).run();
                    } else {
                        callback.onComplete(false);
                    }
                }
            }
            else {
                IWebService<GetLoginTokenResponse> webService = WebSessionWebServiceAPIHelper.getLoginToken(new MyChartWebArgs(userContext, patientContext, mode.getMode(), new ArrayList<Parameter>()));

                if (webService != null) {
                    webService.setCompleteListener(new OnWebServiceCompleteListener<GetLoginTokenResponse>() {
                        @Override
                        public void onWebServiceComplete(GetLoginTokenResponse result) {
                            // SSO flows post the URI-encoded data as the request body, encoded
                            // with the platform default charset. Other flows load the redirect
                            // with the shared headers.
                            if (result.isSSOPost()) {
                                // For JT API flows that require a post after getting the response.
                                _webViewReference.postUrl(result.getRedirectURL(), result.getUriEncodedSsoPostData().getBytes());
                            }
                            else {
                                //Backgrounded request to start the new MyChart session for this User and Patient combo
                                _webViewReference.loadUrl(result.getRedirectURL(), HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            callback.onComplete(false);
                        }
                    }).run();

                }
                else {
                    callback.onComplete(false);
                }

            }
        }
    }

    /**
     * A blank last segment never matches any expected name.
     */
    private boolean isLastPathSegment(Uri lastLoadedUri, String segmentName) {
        String segment = lastLoadedUri.getLastPathSegment();
        if (StringUtils.isNullOrWhiteSpace(segment)) {
            return false;
        }
        return segment.equalsIgnoreCase(segmentName);
    }

    /**
     * Returns true when either the user or the patient differs from the cached session. A null
     * argument matches only a null cached value, so a null patient against a cached patient counts
     * as a new context, and the reverse does too.
     */
    private boolean isNewContext(UserContext userContext, PatientContext patientContext) {
        boolean isUserDifferent = userContext == null ? _currentSessionUser == null : userContext.isSameUser(_currentSessionUser);
        boolean isPatientDifferent = patientContext == null ? _currentSessionPatient == null : patientContext.isSamePatient(_currentSessionPatient);
        return !isUserDifferent || !isPatientDifferent;
    }

    /**
     * Debug Status for Debug Tool Tip for the WebSessionManager
     */
    public static String getDebugStatusForManager() {
        return getDebugStatus();
    }

    private static synchronized String getDebugStatus() {
        StringBuilder debugStatus = new StringBuilder();
        debugStatus.append("Current Session User: ");
        if (getInstance()._currentSessionUser != null && getInstance()._currentSessionUser.getUser() != null) {
            debugStatus.append(getInstance()._currentSessionUser.getUser().getIdentifier());
        }
        else {
            debugStatus.append("None");
        }
        debugStatus.append("\n");
        debugStatus.append("Current Session Patient: ");
        if (getInstance()._currentSessionPatient != null && getInstance()._currentSessionPatient.getPatient() != null) {
            debugStatus.append(getInstance()._currentSessionPatient.getPatient().getIdentifier());
        }
        else {
            debugStatus.append("None");
        }
        debugStatus.append("\n");
        debugStatus.append("Current Event: ");
        debugStatus.append(getInstance()._currentlyProcessingEvent == null ?
                "NA" :
                getInstance()._currentlyProcessingEvent.getEventType().toString()
                        + ", " + getInstance()._currentlyProcessingEvent.getUserContext() + ", " +
                        getInstance()._currentlyProcessingEvent.getPatientContext());
        debugStatus.append("\n");
        debugStatus.append("Current Event Queue: ");
        debugStatus.append("\n");
        for (WebSessionEvent event : getInstance()._eventQueue) {
            debugStatus.append("Event: ");
            debugStatus.append(event.getEventType().toString());
            debugStatus.append(", ");
            debugStatus.append(event.getUserContext());
            debugStatus.append(", ");
            debugStatus.append(event.getPatientContext());
            debugStatus.append("\n");
        }
        debugStatus.append("Has Jump Creation Lock: ").append(getInstance()._hasJumpTokenLock).append("\n");
        debugStatus.append("Has Logout Request: ").append(getInstance()._logoutRequest == null ? "No":"Yes").append("\n");
        debugStatus.append("Has Queue Timer(").append(getInstance()._listenersForEventQueue.size()).append("): ").append(getInstance()._queueTimeoutTimerActive);
        return debugStatus.toString();
    }

    /**
     * This method is used in the debug tool tip to make switching users and patients easier in development
     */
    public static void debugToolTipClearSession() {
        // Does not create an instance. Only the cached user and patient are cleared; the queue and
        // the logout request stay as they are.
        if (_instance == null) {
            return;
        }
        _instance._currentSessionUser = null;
        _instance._currentSessionPatient = null;
    }

}
