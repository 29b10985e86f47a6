/*
 * Loads a server web app into a web view in two steps. It first asks WebRequestHelper for a
 * one-time URL for a mode and patient, then hands that URL, its allowed hosts and any SSO post
 * data to the base web view screen. The request's inputs are kept, and spent URLs are recorded in
 * a process-wide set, so reloadPage can ask for a fresh URL instead of reusing a spent one. Page
 * start and finish callbacks keep loadFinished current, which drives hasData, and check the page's
 * content and cancel button by script. Every close path ends in onCloseRequested, whose result
 * reflects whether the web app finished, completed or asked for a refresh.
 */
package epic.mychart.android.library.customactivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.DeepLinkLauncher;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebRequestHelper;
import epic.mychart.android.library.webapp.WebViewBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A titled web view that shows a mobile-optimized web app of the server. The app is reached by
 * mode: a one-time login-token URL is requested for the mode (see
 * {@link WebRequestHelper#requestUrlWithMode}) and then loaded. The page talks back through the
 * "Android" JavaScript bridge.
 * <p>
 * Subclasses read their intent in {@link #handleIntent(Intent)}, where they set
 * {@link #buttonType}, {@link #pageTitle} and {@link #loadingContainer} and call one of the load
 * methods, and show their title in {@link #updateTitle()}.
 */
public abstract class JavaScriptWebViewActivity extends TitledWebViewActivity
{
    /**
     * The name under which the bridge is reachable from the page's scripts.
     */
    private static final String BRIDGE_NAME = "Android";

    /**
     * The one-time login-token URLs that have been loaded. Such a URL can't be loaded twice, so a
     * recreated screen asks for a new one. Forgotten URLs may be loaded again.
     */
    private static final Set<String> sLoadedUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The index of the patient whose web app {@link #loadWebAppForIntent} shows.
     */
    private static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#patientIndex";


    /**
     * The organization whose server shows the web app.
     */
    protected OrganizationInfo organization;

    /**
     * The bridge the page's scripts call as "Android".
     */
    protected WebViewBridge webViewBridge;

    /**
     * Set once the current page has finished loading; cleared when a new page starts.
     */
    protected final AtomicBoolean loadFinished = new AtomicBoolean(false);

    /**
     * Set when back asked the page to cancel the workflow, until the next page loads.
     */
    protected final AtomicBoolean backPressedFlag = new AtomicBoolean(false);

    /**
     * Whether the current page offers to cancel the workflow; read after each page load.
     */
    protected boolean canGoBack;

    /**
     * Whether the user asked to cancel the workflow.
     */
    protected boolean cancelRequested;

    /**
     * Whether the workflow has completed.
     */
    protected boolean workflowDone;

    /**
     * Set by the bridge's "complete" event or by a subclass. It makes the close result RESULT_OK.
     */
    private boolean webAppFinished;
    /**
     * Makes the close result RESULT_OK even when the web app itself did not finish.
     */
    private boolean shouldRefresh;
    /**
     * When set, web apps are requested for this patient instead of the logged-in local user.
     */
    private PatientAccess forwardPatient;

    /**
     * These fields hold the inputs of the last requestWebApp, so reloadPage can repeat the request
     * for a new URL. webAppMode stays null until the first request, and reloadPage then only
     * reloads the web view.
     */
    private String webAppMode;
    private ArrayList<Parameter> webAppParameters;
    private boolean webAppExternal;
    private String webAppOrgId;
    /**
     * Stays -1 until the first request stores a real index.
     */
    private int webAppPatientIndex = -1;

    /**
     * Creates the intent that opens a web app screen for the patient the alert belongs to.
     *
     * @param activityClass The screen, which loads its web app with {@link #loadWebAppForIntent}.
     */
    protected static Intent makeAlertIntent(Context context, Class<? extends JavaScriptWebViewActivity> activityClass, BaseAlert alert)
    {
        Intent intent = new Intent(context, activityClass);
        // Only the patient index is stored. The mode comes from the subclass when it calls
        // loadWebAppForIntent.
        intent.putExtra(EXTRA_PATIENT_INDEX, alert.getPatientIndex());
        return intent;
    }

    /**
     * Reads the intent that started the screen. The base reads the title and button extras;
     * subclasses set up their page here and call one of the load methods.
     *
     * @param intent The intent that started the screen.
     */
    protected void handleIntent(Intent intent)
    {
        readIntentExtras(intent);
    }

    /**
     * Shows the screen's title.
     */
    protected void updateTitle()
    {
        setTitle(pageTitle);
    }

    /**
     * Whether the screen uses the standard web view layout when it gives none of its own.
     */
    protected boolean usesDefaultLayout()
    {
        return true;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        super.onInitialize(savedInstanceState);

        // A subclass that already set a layout containing the web view keeps it. Otherwise the
        // default layout is set before any views are looked up.
        if (usesDefaultLayout() && findViewById(R.id.WebView_WebView) == null)
        {
            setContentView(R.layout.wp_web_view);
        }

        // The bridge is created here but is attached to the web view only in createWebViewClient.
        // Page events are forwarded to onWebAppEvent so that subclasses can override it.
        webViewBridge = new WebViewBridge(this);
        webViewBridge.setEventListener(new WebViewBridge.EventListener()
        {
            @Override
            public void onWebAppEvent(String event)
            {
                JavaScriptWebViewActivity.this.onWebAppEvent(event);
            }
        });
    }

    /**
     * Reads the intent, which loads the page, and shows the title. A recreated screen asks for
     * its web app again, since login-token URLs can be used only once.
     */
    @Override
    protected void setupViews()
    {
        // This override is what LoadingMyChartActivity calls from onPostCreate. The base class's
        // own setupViews is deferred to startWebView, once a URL is known. handleIntent runs first
        // so that pageTitle is set before updateTitle shows it.
        handleIntent(getIntent());
        updateTitle();
    }

    //
    // BEGIN LOADING
    //

    /**
     * Loads the web app for a mode for the current patient.
     *
     * @param mode        The web app's mode.
     * @param parameters  The parameters for the web app. May be null.
     * @param showLoading Whether the loading view is shown until the page has loaded.
     */
    protected void loadWebApp(String mode, List<Parameter> parameters, boolean showLoading)
    {
        // The patient is the forward patient if one is set, or else the local user.
        requestWebApp(mode, parameters, showLoading, false, null, getPatientIndex());
    }

    /**
     * Loads the web app for a mode from an organization's server.
     *
     * @param mode        The web app's mode.
     * @param parameters  The parameters for the web app. May be null.
     * @param showLoading Whether the loading view is shown until the page has loaded.
     * @param isExternal  Whether the organization is not the one the user logged in to.
     * @param orgId       The organization's id.
     */
    protected void loadWorkflow(String mode, List<Parameter> parameters, boolean showLoading, boolean isExternal, String orgId)
    {
        requestWebApp(mode, parameters, showLoading, isExternal, orgId, getPatientIndex());
    }

    /**
     * Loads the web app for a mode for the patient of the given index.
     *
     * @param mode         The web app's mode.
     * @param parameters   The parameters for the web app. May be null.
     * @param showLoading  Whether the loading view is shown until the page has loaded.
     * @param patientIndex The patient's index.
     */
    protected void loadWorkflowForPatient(String mode, List<Parameter> parameters, boolean showLoading, int patientIndex)
    {
        requestWebApp(mode, parameters, showLoading, false, null, patientIndex);
    }

    /**
     * Loads the web app for a mode with the query parameters a deep link passed, for the patient
     * whose index the intent holds ({@link #makeAlertIntent}) or else the current patient.
     *
     * @param intent The intent that started the screen.
     * @param mode   The web app's mode.
     */
    protected void loadWebAppForIntent(Intent intent, String mode)
    {
        // These are the query parameters a deep link put in the "queryparameters" extra. The value
        // is null when the extra is absent, which requestWebApp accepts.
        List<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
        int patientIndex = intent.getIntExtra(EXTRA_PATIENT_INDEX, -1);
        // A negative index, including the default -1 used when the extra is missing, falls back to
        // getPatientIndex. For example, an alert intent holding index 2 loads for patient 2.
        requestWebApp(mode, parameters, true, false, null, patientIndex >= 0 ? patientIndex : getPatientIndex());
    }

    /**
     * Loads a web page that needs no login token.
     *
     * @param url          The page to load.
     * @param hosts        The hosts the web view may go to. May be null.
     * @param showLoading  Whether the loading view is shown until the page has loaded.
     * @param data         Data to post to the page, or empty to get it.
     */
    protected void loadWebPage(String url, List<String> hosts, boolean showLoading, String data)
    {
        // No login-token request is made and the URL is not added to sLoadedUrls. reloadPage
        // therefore reloads it in the web view, unless that same URL was recorded as a one-time
        // URL.
        baseUrl = url;
        // The host list is copied, so later changes to the caller's list do not change what the
        // web view allows.
        allowedHosts = hosts == null ? null : new ArrayList<>(hosts);
        postData = data;
        setLoading(showLoading);
        startWebView();
    }

    private void requestWebApp(final String mode, List<Parameter> parameters, boolean showLoading, boolean isExternal, String orgId, int patientIndex)
    {
        // The request is remembered before it is sent, so reloadPage can repeat it even if this
        // attempt fails.
        webAppMode = mode;
        webAppParameters = parameters == null ? null : new ArrayList<>(parameters);
        webAppExternal = isExternal;
        webAppOrgId = orgId;
        webAppPatientIndex = patientIndex;

        // The LinkedHashMap keeps the caller's order. A repeated name keeps its first position but
        // takes the last value, and null entries are skipped.
        Map<String, String> values = new LinkedHashMap<>();
        if (parameters != null)
        {
            for (Parameter parameter : parameters)
            {
                if (parameter != null)
                {
                    values.put(parameter.getName(), parameter.getValue());
                }
            }
        }

        setLoading(showLoading);
        // The org id is sent only when the organization is external and the id is non-null. In
        // every other case, for example isExternal true with a null orgId, an empty string is
        // passed.
        WebRequestHelper.requestUrlWithMode(mode, isExternal && orgId != null ? orgId : "", values, patientIndex,
                new WebRequestHelper.UrlCreationListener()
                {
                    @Override
                    public void onUrlCreated(WebRequestHelper.LoginTokenResult result)
                    {
                        // The reply can arrive after the user has left. A finishing screen ignores
                        // it, so nothing is loaded and no error is shown.
                        if (isFinishing())
                        {
                            return;
                        }

                        baseUrl = result.getRedirectUrl();
                        List<String> hosts = result.getAllowedHosts();
                        allowedHosts = hosts == null ? null : new ArrayList<>(hosts);
                        // Post data is used only for an SSO post reply and is null otherwise.
                        postData = result.isSsoPost() ? result.getSsoPostData() : null;
                        // The URL is recorded as spent before loading, so a later reloadPage
                        // requests a new URL instead of reusing this one.
                        sLoadedUrls.add(baseUrl);
                        startWebView();
                    }

                    @Override
                    public void onUrlCreationFailed(ServiceResponse response)
                    {
                        if (isFinishing())
                        {
                            return;
                        }

                        // The loading view is hidden before handleError reports the failure.
                        setLoading(false);
                        handleError(response, true);
                    }
                });
    }

    /**
     * Sets up the web view and loads {@link #baseUrl}.
     */
    private void startWebView()
    {
        // This calls the base class's setupViews and bypasses this class's override, which would
        // run handleIntent again and start another request.
        JavaScriptWebViewActivity.super.setupViews();
    }

    /**
     * Lets a login-token URL be loaded again.
     *
     * @param url The URL to forget.
     */
    public static void forgetUrl(String url)
    {
        // Afterwards, reloadPage reloads that URL in the web view instead of asking for a new one.
        sLoadedUrls.remove(url);
    }

    /**
     * Reloads the page, or asks for the web app again when its URL was a one-time URL.
     */
    protected void reloadPage()
    {
        // A recorded one-time URL is never reloaded. Instead, the stored request is repeated with
        // the loading view shown, which fetches a fresh URL. Otherwise an existing web view is
        // reloaded in place, and with neither, nothing happens.
        if (webAppMode != null && sLoadedUrls.contains(baseUrl))
        {
            requestWebApp(webAppMode, webAppParameters, true, webAppExternal, webAppOrgId, webAppPatientIndex);
        }
        else if (webView != null)
        {
            setLoading(true);
            webView.reload();
        }
    }

    /**
     * Runs a script in the page. A leading "javascript:" is dropped.
     *
     * @param script The script to run.
     */
    protected void evaluateJavascript(String script)
    {
        evaluateJavascript(script, null);
    }

    private void evaluateJavascript(String script, ValueCallback<String> callback)
    {
        // Before the web view exists, the script is dropped and any callback never fires.
        if (webView == null)
        {
            return;
        }

        // For example, "javascript:foo()" runs as "foo()". WebView.evaluateJavascript takes bare
        // script, not a javascript: URL.
        String code = script.startsWith("javascript:") ? script.substring("javascript:".length()) : script;
        webView.evaluateJavascript(code, callback);
    }

    /**
     * Shows or hides the loading view.
     */
    protected void setLoading(boolean loading)
    {
        // showFallback and showContent are LoadingMyChartActivity's hooks for the loading view.
        if (loading)
        {
            showFallback();
        }
        else
        {
            showContent();
        }
    }

    //
    // END LOADING
    //

    //
    // BEGIN PATIENT
    //

    /**
     * Sets the patient the web app is shown for, when it isn't the current patient.
     */
    protected void setForwardPatient(PatientAccess patient)
    {
        forwardPatient = patient;
    }

    /**
     * Returns the index of the patient the web app is shown for.
     */
    protected int getPatientIndex()
    {
        // The forward patient takes precedence over the local user until it is set back to null.
        if (forwardPatient != null)
        {
            return forwardPatient.getPatientIndex();
        }
        return SessionStore.getLocalUserIndex();
    }

    //
    // END PATIENT
    //

    //
    // BEGIN PAGE EVENTS
    //

    @Override
    protected WebViewClient createWebViewClient()
    {
        // The bridge must be in place before the first page loads.
        addBridge();
        return super.createWebViewClient();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    private void addBridge()
    {
        // If the web view or the bridge does not exist yet, this is skipped silently and the page
        // gets no "Android" object.
        if (webView != null && webViewBridge != null)
        {
            webView.addJavascriptInterface(webViewBridge, BRIDGE_NAME);
        }
    }

    @Override
    protected void onPageLoadStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageLoadStarted(view, url, favicon);
        // The flag is cleared on every page start, including redirects, so hasData is false while
        // the new page loads.
        loadFinished.set(false);
        // Every started URL is checked for completion, so a completion redirect closes the screen
        // before its page is shown.
        handleUrl(url);
    }

    @Override
    protected void onPageLoaded(WebView view, String url)
    {
        super.onPageLoaded(view, url);
        loadFinished.set(true);
        // A pending cancel request ends with this page load, so a later back press can ask again.
        backPressedFlag.set(false);

        // The page counts as shown once the loaded check holds; otherwise it is an error page.
        evaluateJavascript("(function(){try{return (" + getLoadedCheckScript() + ")?1:0;}catch(err){return 0;}})()", new ValueCallback<String>()
        {
            @Override
            public void onReceiveValue(String value)
            {
                // The wrapped script yields 1 or 0. Any other reply counts as not loaded, and then
                // only the loading view is hidden, without onContentReady or updateTitle.
                if ("1".equals(value))
                {
                    onContentReady();
                }
                else
                {
                    setLoading(false);
                }
            }
        });

        // canGoBack is refreshed only when cancelling is enabled. Otherwise it keeps its last
        // value, which is false by default.
        if (isCancelWorkflowEnabled())
        {
            evaluateJavascript(getCancelCheckScript(), new ValueCallback<String>()
            {
                @Override
                public void onReceiveValue(String value)
                {
                    canGoBack = "1".equals(value);
                }
            });
        }
    }

    /**
     * The web app counts as loaded once the web view has finished its current page, so the
     * loading view shows until then.
     */
    @Override
    protected boolean hasData()
    {
        // This overrides the always-true default, so LoadingMyChartActivity's resume calls
        // onDataLoaded only after a page has finished loading.
        return loadFinished.get();
    }

    /**
     * Called when the page's content has loaded. Hides the loading view.
     */
    protected void onContentReady()
    {
        setLoading(false);
        // The title is shown again once content is in, so a subclass's updateTitle can reflect the
        // loaded page.
        updateTitle();
    }

    /**
     * Called for each page the web app goes to. Closes the screen when the URL reports that the
     * workflow is complete.
     *
     * @param url The page's URL.
     */
    protected void handleUrl(String url)
    {
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: have no query, and Uri.getQueryParameter throws on them, so
        // they are skipped.
        if (uri == null || uri.isOpaque())
        {
            return;
        }

        // Values are compared exactly. For example, ?workflowcomplete=1 or
        // ?moworkflow=completeandclose closes the screen with RESULT_OK, but "COMPLETEANDCLOSE"
        // does not.
        if ("1".equals(uri.getQueryParameter("workflowcomplete")) || "completeandclose".equals(uri.getQueryParameter("moworkflow")))
        {
            completeActivity();
        }
    }

    /**
     * Handles a link of the app's own scheme that the page opened.
     *
     * @param uri The link.
     * @return True if it was handled here.
     */
    protected boolean handleCustomUrl(Uri uri)
    {
        return false;
    }

    /**
     * Whether links to other features of the app open those features.
     */
    protected boolean isCustomBehaviorEnabled()
    {
        return true;
    }

    @Override
    protected boolean handleUrlOverride(WebView view, String url)
    {
        Uri uri = Uri.parse(url);
        String scheme = uri == null ? null : uri.getScheme();
        // A non-web deep link is always consumed here. A subclass may take it in handleCustomUrl.
        // Otherwise it is launched with an alert when custom behavior is on, or dropped when it is
        // off.
        if (scheme != null && !scheme.equals("http") && !scheme.equals("https") && DeepLinkLauncher.isDeepLink(url))
        {
            if (!handleCustomUrl(uri) && isCustomBehaviorEnabled())
            {
                DeepLinkLauncher.launchDeepLinkWithAlert(this, url);
            }
            return true;
        }
        // Other non-web links are also offered to handleCustomUrl. Links with http, https or no
        // scheme go to the base class.
        if (scheme != null && !scheme.equals("http") && !scheme.equals("https") && handleCustomUrl(uri))
        {
            return true;
        }
        return super.handleUrlOverride(view, url);
    }

    /**
     * Whether the web view keeps the URL instead of offering to open it in the browser.
     *
     * @param url The URL being opened.
     */
    protected boolean shouldOverrideUrl(String url)
    {
        // By default this keeps the base rule: the URL stays in the web view exactly when the base
        // would not open it in the browser.
        return !super.shouldOpenInBrowser(url);
    }

    @Override
    protected boolean shouldOpenInBrowser(String url)
    {
        // The base class's question is routed through shouldOverrideUrl, so a subclass changes
        // browser handling by overriding that one method.
        return !shouldOverrideUrl(url);
    }

    /**
     * Called when the web app reports an event through the bridge.
     *
     * @param event The event's name.
     */
    protected void onWebAppEvent(String event)
    {
        // The event name is matched case-insensitively, so "Complete" also counts. Other events
        // are ignored here.
        if ("complete".equalsIgnoreCase(event))
        {
            setWebAppFinished(true);
        }
    }

    /**
     * Sets whether the user has finished the web app; the screen's result then is RESULT_OK.
     */
    protected void setWebAppFinished(boolean finished)
    {
        webAppFinished = finished;
    }

    /**
     * Sets whether the caller should refresh its data once this screen closes.
     */
    protected void setShouldRefresh(boolean refresh)
    {
        shouldRefresh = refresh;
    }

    //
    // END PAGE EVENTS
    //

    //
    // BEGIN WORKFLOW
    //

    /**
     * Returns a script whose value is true once the page has content.
     */
    protected String getLoadedCheckScript()
    {
        // This is true only when the body has at least one child element. An empty body leaves the
        // page counted as an error page.
        return "document.body!=null&&document.body.childElementCount>0";
    }

    /**
     * Returns a script whose value is 1 when the page offers to cancel the workflow.
     */
    protected String getCancelCheckScript()
    {
        // The check calls jQuery's $. If that call throws, the catch yields 0 and no cancel is
        // offered.
        return "(function(){try{return $('.button.cancelworkflow').filter(':visible').length>0?1:0;}catch(err){return 0;}})()";
    }

    /**
     * Whether back asks the page to cancel the workflow while the page offers it.
     */
    protected boolean isCancelWorkflowEnabled()
    {
        return false;
    }

    /**
     * Asks the page to cancel the workflow by clicking its cancel button; leaves the screen when
     * the page has none.
     */
    protected void cancelWorkflow()
    {
        // The listener is installed before the check is sent, so the bridge has it in place when
        // the page answers.
        webViewBridge.setElementListener(new WebViewBridge.ElementListener()
        {
            @Override
            public void onElementMissing()
            {
                exitActivity();
            }

            @Override
            public void onElementFound()
            {
                // This clicks the first visible cancel button. If the jQuery call throws, the page
                // asks the bridge to close the window instead.
                evaluateJavascript("javascript:(function(){try{$('.button.cancelworkflow').filter(':visible').first().click();}catch(err){" + BRIDGE_NAME + ".closeWindow();}})()");
            }
        });
        // The page evaluates the cancel check and passes its 0-or-1 result to the bridge's
        // findElement.
        evaluateJavascript("javascript:(function(){" + BRIDGE_NAME + ".findElement(" + getCancelCheckScript() + ");})()");
    }

    @Override
    public void onBackPressed()
    {
        // Back cancels the workflow only while cancelling is enabled and the last loaded page
        // showed a cancel button.
        if (isCancelWorkflowEnabled() && canGoBack)
        {
            // getAndSet lets the first press send the cancel and ignores further presses until the
            // next page load clears the flag.
            if (!backPressedFlag.getAndSet(true))
            {
                cancelRequested = true;
                cancelWorkflow();
            }
        }
        else
        {
            handleBackPressed();
        }
    }

    /**
     * Goes back in the web app's history, or leaves the screen when there is none.
     */
    protected void handleBackPressed()
    {
        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
            // goBack starts a new load, so hasData stays false until that page finishes.
            loadFinished.set(false);
        }
        else
        {
            exitActivity();
        }
    }

    /**
     * Leaves the screen without completing the web app.
     */
    protected void exitActivity()
    {
        onCloseRequested();
    }

    /**
     * The close button closes the screen.
     */
    @Override
    protected void closeActivity()
    {
        onCloseRequested();
    }

    /**
     * Called when the screen is asked to close; closes it. The result is RESULT_OK once the web app
     * is finished or complete, or the caller should refresh.
     */
    protected void onCloseRequested()
    {
        // Any one of the three flags gives RESULT_OK. For example, a user who backs out without
        // finishing, completing or a refresh request gets RESULT_CANCELED.
        setResult(webAppFinished || shouldRefresh || workflowDone ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Called when the web app is complete; closes the screen with RESULT_OK.
     */
    protected void completeActivity()
    {
        // workflowDone is set before closing so that onCloseRequested reports RESULT_OK.
        workflowDone = true;
        onCloseRequested();
    }

    /**
     * Closes the screen with a result for the caller.
     *
     * @param success Whether the result is RESULT_OK.
     * @param data    The result data. May be null.
     */
    protected void finishWithResult(boolean success, Intent data)
    {
        workflowDone = true;
        // The result comes from success rather than from the flags, so a false success gives
        // RESULT_CANCELED even though workflowDone is set.
        setResult(success ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    //
    // END WORKFLOW
    //
}
