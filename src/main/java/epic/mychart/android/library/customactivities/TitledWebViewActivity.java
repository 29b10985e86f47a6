/*
 * Shows a web page inside a titled activity, either loading it in a WebView or, for a URL outside
 * the allowed hosts, offering to open it in the browser. The launching intent supplies the URL,
 * title, menu button type, allowed hosts and an optional POST body, which setupViews uses to
 * configure and load the WebView. The chrome and view clients from the overridable factory methods
 * pass page events to protected hook methods. They also send out-of-host or .txt links to a
 * browser confirmation dialog and send PDF links and PDF downloads to a PDF viewer. A page's file
 * chooser request becomes an attachment dialog whose permission callbacks launch a camera or
 * picker, and handleActivityResult answers the shared pending filePathCallback. Geolocation
 * prompts go through a location permission request before the WebView's callback is granted or
 * denied.
 */
package epic.mychart.android.library.customactivities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.fragments.AttachmentDialogFragment;
import epic.mychart.android.library.fragments.AttachmentDialogFragment.AttachmentHost;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.geofence.LocationSettingsCallback;
import epic.mychart.android.library.geofence.LocationTracker;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.todo.EducationWebViewActivity;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.PermissionHelper.PermissionCallback;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.UrlUtils;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.FileIntentFactory;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity that shows a titled web view.
 */

public class TitledWebViewActivity extends TitledMyChartActivity implements LocationListener, AttachmentHost
{
    /**
     * A set of the image type file extensions supported.
     */
    private Set<String> imageExtensions = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "bmp", "tif", "tiff"));

    /**
     * A set of the video type file extensions supported.
     */
    private Set<String> videoExtensions = new HashSet<String>(Arrays.asList("mov", "mp4", "3gp", "3gpp"));

    /**
     * A set of the document type file extensions supported.
     */
    private Set<String> documentExtensions = new HashSet<String>(Arrays.asList("doc", "docx", "pdf"));

    /**
     * The web view in use.
     *
     */
    protected WebView webView = null;

    /**
     * Whether the page has finished loading at least once.
     *
     */
    protected boolean didLoadOnce = false;

    /**
     * An optional set of hosts the WebView is allowed to navigate to.
     *
     */
    protected ArrayList<String> allowedHosts = null;

    /**
     * The default URL to load, if specified.
     *
     */
    protected String baseUrl;

    /**
     * The URL to load instead of the base URL, if the user decides to go elsewhere.
     *
     */
    protected String outUrl;

    /**
     * An optional set of post data to pass along the to server.
     *
     */
    protected String postData = null;

    /**
     * The loading screen container.
     */
    private View mLoadingContainer;

    /**
     * The key used to retrieve the web url from the Intent.
     * Exposing the key makes it visible so other pages can send the web page url directly.
     */
    public static final String INTENT_WEBVIEW_URL = "titled web url";

    /**
     * The key used to retrieve the allowed hosts from the Intent.
     * Exposing the key makes it visible so other pages can send the web view
     * with allowed hosts directly.
     */
    public static final String INTENT_ALLOWED_HOSTS = "titled web allowed hosts";

    /**
     * The key used to retrieve the post data from the Intent.
     * Exposing the key makes it visible so other pages can send the post data directly.
     */
    public static final String INTENT_POST_DATA = "titled web post data";

    /**
     * The key used to save the root URL in bundles.
     *
     */
    protected static final String STATE_ROOT_URL = "epic.mychart.android.library.customactivities.TitledWebViewActivity#baseurl";

    /**
     * The key used to store the out-URL in bundles.
     *
     */
    protected static final String STATE_OUT_URL = "epic.mychart.android.library.customactivities.TitledWebViewActivity#outurl";

    /**
     * The key used to store the did-load flag in bundles.
     *
     */
    protected static final String STATE_DID_LOAD = "epic.mychart.android.library.customactivities.TitledWebViewActivity#didloadonce";

    /**
     * The key used to store the post data in bundles.
     *
     */
    protected static final String STATE_POST_DATA = "epic.mychart.android.library.customactivities.TitledWebViewActivity#postdata";

    /**
     * The key used to store the allowed hosts in bundles.
     */
    protected static final String STATE_ALLOWED_HOSTS = "epic.mychart.android.library.customactivities.TitledWebViewActivity#allowedhosts";

    /**
     * The key used to retrieve the button type from the Intent.
     * Exposing the key makes it visible so other pages can send the button type directly.
     */
    public static final String INTENT_BUTTON_TYPE = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button";

    /**
     * The key used to retrieve the title from the Intent.
     * Exposing the key makes it visible so other pages can send the title directly.
     */
    public static final String INTENT_TITLE = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title";

    /**
     * The button displayed: 0 for none, 1 for close, 2 for finish later, 3 for help.
     *
     */
    protected int buttonType;

    /**
     * The page title to use. Otherwise, the page title is used.
     *
     */
    protected String pageTitle = null;

    /**
     * The origin of the geolocation request.
     *
     */
    protected String geoOrigin = null;

    /**
     * The callback for the geolocation request.
     *
     */
    protected GeolocationPermissions.Callback geoCallback = null;

    /**
     * The Android Location Manager for getting location information.
     *
     */
    protected LocationManager locationManager = null;

    /**
     * Whether or not the user is waiting on location settings to return.
     */
    protected boolean locationPending = false;

    /**
     * Called when the activity is created.
     *
     *
     * @param savedInstanceState
     *            The previously saved instance state. May be null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Extras are read only after the superclass has run its own creation; with no intent every
        // field keeps its declared default, so baseUrl stays null and setupViews finishes the
        // activity.
        Intent intent = getIntent();
        if(intent != null){
            readIntentExtras(intent);
        }
    }

    protected void readIntentExtras(Intent intent)
    {
        // The raw extra goes through UrlUtils.formatUrl before being stored, and setupViews later
        // treats an empty result as a reason to finish.
        baseUrl = UrlUtils.formatUrl(intent.getStringExtra(INTENT_WEBVIEW_URL));
        pageTitle = intent.getStringExtra(INTENT_TITLE);
        // A missing button type falls back to 0, which onCreateOptionsMenu treats as no
        // page-specific button.
        buttonType = intent.getIntExtra(INTENT_BUTTON_TYPE, 0);
        ArrayList<String> value = intent.getStringArrayListExtra(INTENT_ALLOWED_HOSTS);
        // Only a non-empty list is copied, so an absent or empty extra both leave allowedHosts
        // null when it is passed to UrlUtils.isExternalUrl and saved in the bundle.
        if(value != null && !value.isEmpty())
        {
            allowedHosts = new ArrayList<String>(value.size());
            allowedHosts.addAll(value);
        }
        // Stays null when the extra is absent; setupViews sends a GET for a null or empty body and
        // a POST otherwise.
        postData = intent.getStringExtra(INTENT_POST_DATA);

    }
    /**
     * Generates the standard intent that can be used to launch this activity.
     * Returns null if 1) the context is null, 2) the url argument is null or empty
     *
     *
     * @param currentContext
     *            The activity near the top of the UI stack that can work with this activity.
     * @param url
     *            The URL for the new activity to load.
     * @param allowedHosts
     *            An optional set of hosts that the WebView is allowed to navigate to.
     * @return The intent to start this activity. Null if required arguments are missing.
     */
    public static Intent makeIntent(Context currentContext, String url, ArrayList<String> allowedHosts)
    {
        // Callers must check for null before starting the activity, because a missing context or
        // an empty URL yields no intent at all.
        if (currentContext == null || TextUtil.isEmpty(url))
        {
            return null;
        }

        // The intent carries only the URL, the close button and the hosts, so the title shown
        // comes from the page through onReceivedTitle.
        Intent instance = new Intent(currentContext, TitledWebViewActivity.class);
        instance.putExtra(INTENT_WEBVIEW_URL, url);
        // Show a close button
        instance.putExtra(INTENT_BUTTON_TYPE, 1);

        // A null list adds no extra; an empty list is added but readIntentExtras ignores it, so
        // both cases behave the same.
        if (allowedHosts != null)
        {
            instance.putExtra(INTENT_ALLOWED_HOSTS, allowedHosts);
        }
        return instance;
    }

    /**
     * Returns the layout for the page.
     *
     *
     * @return The web view layout.
     */
    @Override
    protected int getLayoutId()
    {
        // The layout must provide the WebView_WebView and Loading_Container ids that setupViews
        // looks up.
        return R.layout.wp_web_view;
    }

    /**
     * Saves the state of the page.
     *
     *
     * @param bundle
     *            The bundle in which to save the page state.
     */
    @Override
    protected void saveState(Bundle bundle)
    {
        // outUrl is saved along with the root URL so that a pending browser confirmation keeps its
        // target across recreation.
        bundle.putString(STATE_ROOT_URL, baseUrl);
        bundle.putString(STATE_OUT_URL, outUrl);
        bundle.putBoolean(STATE_DID_LOAD, didLoadOnce);

        // Written only when present; loadState's getString returns null for a missing key, so an
        // absent body round-trips as null.
        if (postData != null)
        {
            bundle.putString(STATE_POST_DATA, postData);
        }

        // The list is stored as a Serializable ArrayList and may be null; loadState casts it back
        // to the same type.
        bundle.putSerializable(STATE_ALLOWED_HOSTS, allowedHosts);
    }

    /**
     * Loads the saved state of the page.
     *
     *
     * @param bundle
     *            The bundle containing the serialized page state.
     */
    @Override
    protected void loadState(Bundle bundle)
    {
        // Mirrors saveState key for key; a missing STATE_DID_LOAD reads back as false, so the
        // dialog handlers would then finish the activity.
        baseUrl = bundle.getString(STATE_ROOT_URL);
        outUrl = bundle.getString(STATE_OUT_URL);
        didLoadOnce = bundle.getBoolean(STATE_DID_LOAD);
        postData = bundle.getString(STATE_POST_DATA);
        // The unchecked cast relies on saveState having written either an ArrayList of strings or
        // null under this key.
        allowedHosts = (ArrayList<String>) bundle.getSerializable(STATE_ALLOWED_HOSTS);
    }

    /**
     * Sets up the WebView object and loads the first page.
     *
     */
    @SuppressWarnings({"deprecation", "StringEquality"})
    @Override
    protected void setupViews()
    {
        // An empty or null URL leaves nothing to show, so the activity is finished.
        if (TextUtil.isEmpty(baseUrl))
        {
            // If base URL is empty, we need to close the activity.
            finish();
        }

        // For a URL outside the allowed hosts the WebView is never configured, so webView stays
        // null and the null checks in onBackPressed, onTouchEvent and onDestroy cover this path;
        // the return also skips the loading container lookup.
        if (UrlUtils.isExternalUrl(baseUrl, allowedHosts))
        {
            // Requested URL is outside MyChart, so prompt the user to open in the browser.
            outUrl = baseUrl;
            // The user's answer arrives in onPositiveClick, onNegativeClick or onCancelled, each
            // of which clears outUrl and finishes the activity unless didLoadOnce is already true.
            showConfirmDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, baseUrl,
                    getString(R.string.app_name));
            return;
        }
        else
        {    // Otherwise load in the WebView
            // Set the title if it is not null
            if (!TextUtil.isEmpty(pageTitle)) {
                // An explicit title wins; onReceivedTitle only applies the page's own title when
                // pageTitle is empty.
                setTitle(pageTitle);
            }

            webView = (WebView) findViewById(R.id.WebView_WebView);
            WebSettings webSettings = webView.getSettings();

            // JavaScript and zoom come from overridable hooks that both return true here, so
            // subclasses can switch them off before the first load.
            webSettings.setJavaScriptEnabled(isJavaScriptEnabled());
            webSettings.setBuiltInZoomControls(isZoomEnabled());
            // Compatibility mode lets a secure page load some insecure subresources according to
            // the WebView's own rules instead of blocking them all.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // DOM storage is enabled for pages that keep state in localStorage or sessionStorage.
            webSettings.setDomStorageEnabled(true);
            // Do not cache web resources with their static js/css/images
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            WebChromeClient chromeClient = createChromeClient();
            // A subclass factory may return null, in which case the WebView keeps its default
            // client and none of the hooks, title handling or file chooser support below take
            // effect.
            if (chromeClient != null)
            {
                webView.setWebChromeClient(chromeClient);
            }

            WebViewClient viewClient = createWebViewClient();
            // Without this client, handleUrlOverride, PDF interception and the page load hooks
            // never run, and didLoadOnce is never set by loading.
            if (viewClient != null)
            {
                webView.setWebViewClient(viewClient);
            }

            // A GET carries the headers from WebRequestHelper; the POST branch sends postData
            // encoded with the platform default charset and no custom headers.
            if (TextUtil.isEmpty(postData))
            {
                webView.loadUrl(baseUrl, WebRequestHelper.getHttpHeaders());
            }
            else
            {
                webView.postUrl(baseUrl, postData.getBytes());
            }
        }

        // Set up the loading screen
        mLoadingContainer = findViewById(R.id.Loading_Container);
    }

    /**
     * Create an Options Menu containing the button selected by the button type.
     *
     *
     * @param menu
     *            The menu to which to add the button.
     * @return The result of the superclass call.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // First see if we're allowed to show a menu.
        if (shouldShowMenu())
        {

            // Each case inflates one menu resource, guarded by findItem so that repeated calls
            // such as after invalidateOptionsMenu never add the same item twice; any value other
            // than 1, 2 or 3 adds nothing.
            switch (buttonType)
            {
                case 1:
                    // Inflate a close button.
                    if (menu.findItem(R.id.wp_webview_close) == null)
                    {
                        getMenuInflater().inflate(R.menu.wp_web_view_close, menu);
                    }
                    break;
                case 2:
                    // Inflate a finish-later button.
                    if (menu.findItem(R.id.wp_webview_finishlater) == null)
                    {
                        getMenuInflater().inflate(R.menu.wp_web_view_finish_later, menu);
                    }
                    break;

                case 3:
                    // Inflate a help button.
                    if(menu.findItem(R.id.wp_webview_help) == null)
                    {
                        getMenuInflater().inflate(R.menu.wp_web_view_help, menu);
                    }
                    break;

                default:
                    break;
            }
        }

        // Page-specific items are added before the superclass call, and its return value decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the Close, Finish Later and Help buttons.
     *
     *
     * @param item
     *            The item whose selection triggered the call.
     * @return The result of the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Items are matched by id, and the superclass still receives every selection, including
        // the ones handled here.
        int itemId = item.getItemId();
        if (itemId == R.id.wp_webview_close)
        {
            // closeActivity and finishLater both just finish here; subclasses override them to
            // give the buttons different behaviour.
            closeActivity();
        }
        else if (itemId == R.id.wp_webview_finishlater)
        {
            finishLater();
        }
        else if (itemId == R.id.wp_webview_help)
        {
            // A no-op unless a subclass overrides showHelp.
            showHelp();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Take no special actions on location change.
     *
     *
     * @param location
     *            The new location information.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // No actions taken.
    }

    /**
     * Take no special actions on disabling a location provider.
     *
     *
     * @param provider
     *            The location provider being disabled.
     */
    @Override
    public void onProviderDisabled(String provider)
    {
        // No actions taken.
    }

    /**
     * Take no special actions on enabling a location provider.
     *
     *
     * @param provider
     *            Location provider being enabled.
     */
    @Override
    public void onProviderEnabled(String provider)
    {
        // No actions taken.
    }

    /**
     * Take no special actions on location provider status change.
     *
     *
     * @param provider
     *            The provider whose status is changed.
     * @param status
     *            The new status for the provider.
     * @param extras
     *            Extra provider-specific status info.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // No actions taken.
    }

    /**
     * Answers the stored geolocation request with a denial that is not remembered; it does nothing
     * unless onGranted in requestGeolocationPermission has already stored both the origin and the
     * callback.
     */
    @Override
    public void onGeolocationDenied()
    {
        if (geoCallback != null && geoOrigin != null)
        {
            geoCallback.invoke(geoOrigin, false, false);
        }
    }

    /**
     * Grants the pending geolocation request and requests the location, using the best provider
     * available. Callers should check to see that {@link #locationManager} has been initialized
     * before relying on location information.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void requestGeolocation()
    {
        // Any exception from the location lookups is swallowed, so a grant that was already sent
        // to the page stands even if no location request is made.
        try
        {
            if (geoCallback != null&& geoOrigin != null)
            {
                // Grants access for this origin without retaining the decision, so the page's next
                // request prompts again.
                geoCallback.invoke(geoOrigin, true, false);
                // locationManager is assigned only here, so it stays null until a geolocation
                // request has been granted.
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // getBestProvider can return null when no enabled provider fits, and the lookups
                // below then throw into the catch block.
                String bestProvider = selectBestProvider(locationManager);

                // A single update is requested only when no cached location exists; the fix is
                // delivered to onLocationChanged, which does nothing with it, on the calling
                // thread's looper because none is given.
                if(locationManager.getLastKnownLocation(bestProvider) == null){
                    locationManager.requestSingleUpdate(bestProvider,this,null);
                }
            }
        }
        catch (Exception ex)
        {
            // Ignore the exception
        }
    }

    private String selectBestProvider(LocationManager manager)
    {
        // The criteria ask for a low-power, free, coarse provider with no speed, altitude or
        // bearing, and passing true to getBestProvider limits the choice to enabled providers.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setCostAllowed(false);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        return manager.getBestProvider(criteria, true);
    }

    /**
     * Requests the ACCESS_FINE_LOCATION permission by using the PermissionHelper util.
     *
     * @param activity an Activity with which a permission request can be handled
     * @param origin the origin of the geolocation request
     * @param callback the callback associated with the geolocation request
     */
    public void requestGeolocationPermission(MyChartActivity activity, final String origin,
                                             final GeolocationPermissions.Callback callback)
    {
        // Only fine location is requested, even though selectBestProvider later asks for coarse
        // accuracy.
        String[] permissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };

        PermissionCallback permissionCallback = new PermissionCallback()
        {
            @Override
            public void onGranted()
            {
                // The origin and callback are stored only on grant, so requestGeolocation and
                // onGeolocationDenied can answer the same WebView request later.
                geoCallback = callback;
                geoOrigin = origin;

                // The location tracker is connected only when AccountSettingsHelper reports
                // location as enabled, with this activity passed as the LocationSettingsCallback
                // that later reaches requestGeolocation or onGeolocationDenied.
                if (AccountSettingsHelper.isLocationEnabled(TitledWebViewActivity.this, true))
                {
                    LocationTracker.getInstance(TitledWebViewActivity.this).connectWithListener((LocationSettingsCallback) TitledWebViewActivity.this);
                }
            }

            // A rationale request and a denial both refuse the page immediately and do not
            // remember the refusal.
            @Override
            public void onRationaleRequested()
            {
                // The permission is denied in a rationale callback as well in this case.
                callback.invoke(origin, false, false);
            }

            @Override
            public void onDenied()
            {
                // Decline access
                callback.invoke(origin, false, false);
            }

            @Override
            public void onDismissed()
            {

            }
        };

        // SHOW_IF_NEVER_ASK_AGAIN is passed with 0 for both the title and message resources, and
        // the outcome arrives in permissionCallback above.
        PermissionHelper.requestPermissions(activity, permissions, PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                0, 0, permissionCallback);
    }

    /**
     * Creates and returns a custom WebChromeClient object.<br><br>
     * Note: This method should be overridden by child classes requiring a custom WebChromeClient object.
     *
     *
     * @return A Chrome Client associated with the custom web view.
     */
    protected WebChromeClient createChromeClient()
    {
        return new WebChromeClient()
        {
            @Override
            public void onCloseWindow(WebView window)
            {
                // A page calling window.close() ends the whole activity, not just the web content.
                super.onCloseWindow(window);
                finish();
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);

                // Detect error results from server
                if (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable"))
                {
                    // Reached when the title contains a three-digit number starting with 4 or 5
                    // that has no digit directly before or after it, such as "404 Not Found" or
                    // "Error 503" but not "14040", or when the title is "Service Unavailable" in
                    // any case; showServerError shows a toast and finishes.
                    showServerError();
                }
                else if (TextUtil.isEmpty(pageTitle))
                {
                    // Use the page title otherwise
                    setTitle(title);
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon)
            {
                super.onReceivedIcon(view, icon);
                // actionBar can be null, in which case the page icon is dropped.
                if (actionBar != null)
                {
                    //noinspection deprecation
                    actionBar.setLogo(new BitmapDrawable(getResources(), icon));
                }
            }

            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Progress from 0 to 100 goes to the onPageProgressChanged hook, which does
                // nothing unless overridden.
                TitledWebViewActivity.this.onPageProgressChanged(view, progress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
            {
                // The WebView waits on this callback until the permission flow calls invoke on it.
                requestGeolocationPermission(TitledWebViewActivity.this, origin, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams)
            {
                // The callback is stored before handleAcceptTypes runs because that method may
                // cancel at once through cancelFileChooser, which needs it; returning true tells
                // the WebView the activity will answer the callback.
                filePathCallback = uploadMsg;
                handleAcceptTypes(fileChooserParams.getAcceptTypes());

                return true;
            }
        };
    }

    /**
     * Creates and returns a custom WebViewClient object.<br><br>
     * Note: This method should be overridden by child classes requiring a custom WebViewClient object.
     *
     *
     * @return A Web Client associated with the custom web view.
     */
    protected WebViewClient createWebViewClient()
    {
        return new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // When handleUrlOverride consumes the URL the current load is stopped and true
                // keeps the WebView from navigating.
                if (handleUrlOverride(view, url))
                {
                    view.stopLoading();
                    return true;
                }
                return false;
            }

            @Override
            @Nullable
            public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request)
            {
                // Only requests to the same host as baseUrl are checked for PDFs; requests to any
                // other host get the default handling.
                if (isSameHostRequest(request))
                {
                    // interceptPdfRequest may make a blocking HEAD request; this method runs off
                    // the main thread, which is why stopLoading is posted to the main looper
                    // below.
                    WebResourceResponse webResourceResponse = interceptPdfRequest(request);
                    if (webResourceResponse != null)
                    {
                        new Handler(getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                view.stopLoading();
                            }
                        });
                        // Education pages open the PDF viewer with the education title; every
                        // other page uses the viewer's default title.
                        if(webView != null && webView.getContext() != null && (AppCompatActivity) webView.getContext() != null && (AppCompatActivity) webView.getContext() instanceof EducationWebViewActivity){
                            startActivity(PdfViewerActivity.createIntent(getBaseContext(), request.getUrl().toString(), getResources().getString(R.string
                                    .wp_todo_education_title)));
                            // The empty response stands in for the PDF body in the WebView while
                            // the separate viewer activity shows the document.
                            return webResourceResponse;
                        }
                        startActivity(PdfViewerActivity.createIntent(getBaseContext(), request.getUrl().toString()));
                        return webResourceResponse;
                    }

                    // Same-host requests that are not PDFs fall through to the default handling,
                    // which returns null and lets the WebView fetch normally.
                    return super.shouldInterceptRequest(view, request);
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Forwarded to the onPageLoadStarted hook, which does nothing unless overridden.
                TitledWebViewActivity.this.onPageLoadStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // onPageLoaded is what sets didLoadOnce after a load, which the dialog handlers
                // read to decide whether to finish.
                onPageLoaded(view, url);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event)
            {

                // An Enter key the page did not handle hides the soft keyboard and moves focus
                // downward in the activity's WebView field, not the view parameter.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null)
                    {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }

                    webView.requestFocus(View.FOCUS_DOWN);
                }

                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failureUrl)
            {
                // Forwarded to onReceivedPageError, which does nothing unless overridden.
                TitledWebViewActivity.this.onReceivedPageError(view, errorCode, description, failureUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // The SslErrorHandler is passed to onPageSslError and the base WebViewClient
                // method is not called here, so the handler gets whatever answer the hook gives
                // it.
                TitledWebViewActivity.this.onPageSslError(view, handler, error);
            }
        };
    }

    /**
     * Delivers the result of a camera or picker request to the pending file chooser.
     * Request codes: 1 image take, 2 image pick, 3 video capture, 4 video pick, 5 file pick.
     */
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // These request codes match those passed to TextViewUtils.launchIntent by the five
        // permission callbacks; any other code is ignored here.
        switch(requestCode)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            {
                // A cancelled or failed picker answers the page with an empty selection through
                // cancelFileChooser.
                if (resultCode != Activity.RESULT_OK)
                {
                    cancelFileChooser();
                    return;
                }

                // With no pending callback there is no page to hand the file to, so only a toast
                // is shown.
                if (filePathCallback == null)
                {
                    Toast.makeText(this, R.string.wp_attachment_generic_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                Uri result = null;

                // Code 1 is the camera capture, whose result is read from cameraImageUri saved
                // before launch and not from the returned intent.
                if (requestCode == 1)
                {
                    // The content provider URI provided to the camera may not be the final URI. To make
                    // sure that the final URI is used, we need to localize the file and re-get its URI.
                    result = cameraImageUri;
                    // If the temporary file cannot be found or is unavailable, result becomes null
                    // and the page receives an empty array.
                    ExternalFile file = ExternalFile.fromUri(this, ExternalFile.StorageType.TEMPORARY, result);
                    if (file != null && file.isAvailable())
                    {
                        result = file.getContentUri(this);
                    }
                    else
                    {
                        result = null;
                    }
                }
                else if (intent != null)
                {
                    // Picker codes 2 to 5 take the chosen content URI from the returned intent; a
                    // null intent leaves result null.
                    result = intent.getData();
                }

                if (result != null)
                {
                    filePathCallback.onReceiveValue(new Uri[] { result });
                }
                else
                {
                    // An empty array tells the WebView the upload was cancelled, so the page is
                    // answered either way.
                    filePathCallback.onReceiveValue(new Uri[] {});
                }

                // Cleared after answering so that a later cancelFileChooser cannot answer the same
                // request again.
                filePathCallback = null;

                break;
            }
        }
    }

    /**
     * Destroys the web view.
     *
     */
    @Override
    protected void onDestroy()
    {
        // Cleanup runs only when the activity is really finishing, not when it is destroyed for
        // recreation such as a rotation.
        if (isFinishing())
        {
            DeviceUtils.cleanUp(this);
        }

        super.onDestroy();

        // webView is null when setupViews took the browser branch; otherwise loading is stopped
        // before the view is destroyed.
        if (webView != null)
        {
            webView.stopLoading();
            webView.destroy();
        }
    }

    /**
     * Takes necessary actions for showing a server error.
     *
     */
    protected void showServerError()
    {
        // Assume a server error has occurred.
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        // The activity closes after the toast, so a server error page is never left on screen.
        finish();
    }

    /**
     * The close button action.
     *
     */
    protected void closeActivity()
    {
        finish();
    }

    /**
     * The "I'll do this later" button action.
     */
    protected void finishLater()
    {
        finish();
    }

    /**
     * Overrides the back button action. If the WebView can go back a page, it will. Otherwise, treat
     * as a hardware "back" key.
     */
    @Override
    public void onBackPressed()
    {
        // The WebView's history is walked back first, and the activity closes only once there is
        // no earlier page; with no WebView the activity closes directly.
        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Opens the url outside of MyChart.
     *
     */
    @Override
    public void onPositiveClick()
    {
        // Opens the pending URL and clears it; when no page has loaded yet there is nothing left
        // to show, so the activity finishes.
        UrlUtils.openInBrowser(this, outUrl);
        outUrl = "";
        if (!didLoadOnce)
        {
            finish();
        }
    }

    /**
     * Handles a user canceling a dialog.
     */
    @Override
    public void onCancelled()
    {
        // Cancelling clears the pending URL, and the activity finishes if no page has loaded yet.
        outUrl = "";
        if (!didLoadOnce)
        {
            finish();
        }
    }


    /**
     * Handles a dialog dismiss.
     */
    @Override
    protected void onNegativeClick()
    {
        // Declining behaves like cancelling: outUrl is cleared and the activity finishes only if
        // nothing has loaded.
        outUrl = "";
        if (!didLoadOnce)
        {
            finish();
        }
    }

    /**
     * Returns whether the page has its data; the page is loaded by the web view itself.
     *
     *
     * @return Always true here.
     */
    @Override
    protected boolean hasData()
    {
        // Always true, since the WebView fetches its own content.
        return true;
    }

    /**
     * Handles progress event on a page.
     *
     *
     * @param   view        The calling web view.
     * @param   progress    The current progress. 0 - 100.
     */
    protected void onPageProgressChanged(WebView view, int progress)
    {
        // Do nothing if not override
    }

    /**
     * Handles page start events.
     *
     *
     * @param   view        The calling web view.
     * @param   url         The loading URL.
     * @param   favicon     The URLs favicon.
     */
    protected void onPageLoadStarted(WebView view, String url, Bitmap favicon)
    {
        // Do nothing if not override
    }

    /**
     * Handles a web view error.
     *
     *
     * @param   view        The view containing the error.
     * @param   errorCode       The error code.
     * @param   description         A description of the error.
     * @param   failingUrl          The failing URL.
     */
    protected void onReceivedPageError(WebView view, int errorCode, String description, String failingUrl)
    {
        // Do nothing if not override
    }

    /**
     * Handles SSL errors on a page.
     *
     *
     * @param   view        The calling web view.
     * @param   handler     The SSL handler.
     * @param   error       The SSL error.
     */
    protected void onPageSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // Do nothing if not override
    }

    /**
     * Handles URL override events.
     *
     *
     * @param   view        The current web view.
     * @param   url         The URL to navigate to.
     * @return  True if the override was handled. False if handling should continue.
     */
    protected boolean handleUrlOverride(WebView view, String url)
    {
        // Works out one of three outcomes: the URL is consumed here, handed to another app, or
        // allowed to load in the WebView.
        Uri uri = Uri.parse(url);
        if (uri != null)
        {
            // Schemes are compared exactly, so only lowercase "http" and "https" take the web
            // branch.
            String scheme = uri.getScheme();

            // HTTP(s) processing
            if (scheme != null && (scheme.equals("http") || scheme.equals("https")))
            {
                // An external or .txt HTTP URL is held in outUrl and confirmed by dialog, and a
                // .pdf URL goes to the viewer; both are consumed.
                if (shouldOpenInBrowser(url))
                {
                    outUrl = url;
                    showConfirmDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, url,
                            getString(R.string.app_name));
                    return true;
                }
                else if (openPdfIfNeeded(uri))
                {
                    return true;
                }
            }
            else
            { // Other scheme processing (if we can handle it)
                // Any scheme other than http or https, such as mailto: or tel:, is launched
                // outside the WebView through an intent built by FileIntentFactory, and the URL is
                // always consumed.
                TextViewUtils.launchIntent(TitledWebViewActivity.this, FileIntentFactory.createViewIntent(uri, null), "UNKNOWN", false,
                        0, CustomFeature.LaunchType.UNKNOWN);
                return true;
            }
        }
        didLoadOnce = true;
        return false;
    }

    /**
     * Determines whether the page should open in the default browser.
     *
     * @param url The URL being checked.
     * @return True if the page should open in the browser. False if the page should open in the
     * activity.
     */
    protected boolean shouldOpenInBrowser(String url)
    {
        // Allow sub-MyChart URLs in the current view
        return UrlUtils.isExternalUrl(url, allowedHosts) || url.toLowerCase().endsWith(".txt");
    }

    /**
     * Determines whether the document is a PDF. If so, opens it in a PDF Viewer.
     *
     * @param uri the URI being checked
     * @return true if document is a PDF
     */
    protected boolean openPdfIfNeeded(Uri uri)
    {
        // Only the end of the whole lowercased URI string is checked, so ".../file.PDF" matches
        // but ".../file.pdf?x=1" does not.
        boolean isPdf = uri.toString().toLowerCase().endsWith(".pdf");
        if (isPdf)
        {
            // Education pages open the viewer with the education title and return at once; other
            // activities use the viewer's default title.
            if(this instanceof  EducationWebViewActivity){
                startActivity(PdfViewerActivity.createIntent(this, uri.toString(), getResources().getString(R
                        .string.wp_todo_education_title)));
                return true;
            }
            startActivity(PdfViewerActivity.createIntent(this, uri.toString()));
        }
        // True whenever the suffix matched, which makes handleUrlOverride consume the URL.
        return isPdf;
    }

    protected void onPageLoaded(WebView view, String url)
    {
        // Overrides that do not call this leave didLoadOnce to be set only by in-WebView
        // navigation in handleUrlOverride.
        didLoadOnce = true;
    }

    /**
     * Returns whether the page is still being shown by the web view, so there is nothing more
     * to display.
     *
     * @return Always true here.
     */
    @Override
    protected boolean isLoading()
    {
        // Always true here, since the WebView shows its own progress.
        return true;
    }

    /**
     * Determines whether the menu should be shown for this page. If false, the page will only show
     * the top-level menus of the application without page-specific additions.
     *
     *
     * @return True if we want to show the options menu for this page. False otherwise.
     */
    protected boolean shouldShowMenu()
    {
        return true;
    }

    @Override
    protected boolean accepts(Object version)
    {
        // Every version passed in is rejected.
        return false;
    }

    /**
     * Returns whether or not JavaScript is enabled on page load.
     *
     *
     * @return True if JavaScript is enabled. False if not.
     */
    protected boolean isJavaScriptEnabled()
    {
        return true;
    }

    /**
     * Returns whether or not zoom is enabled on page load.
     *
     *
     * @return True if zooming is enabled. False if not.
     */
    protected boolean isZoomEnabled()
    {
        return true;
    }

    /**
     * Data hook; the web view loads the page itself, so there is nothing to prepare by default.
     *
     */
    @Override
    protected void prepareData()
    {
    }

    /**
     * Display hook; the web view shows the page itself, so this does nothing by default.
     */
    @Override
    protected void onDataLoaded()
    {
    }

    /**
     * Returns the host data.
     *
     *
     * @return  Null, as there is no data unless overridden.
     */
    @Override
    protected Object getRetainedData()
    {
        // No data unless overridden
        return null;
    }

    /**
     * A no-op unless a subclass handles the help menu button.
     */
    protected void showHelp()
    {
        // No help button to handle unless overridden
    }

    /**
     * Sets the status that location settings are pending.
     *
     *
     * @param pending   True if locations settings are pending. False if not.
     */
    protected void setLocationPending(boolean pending)
    {
        locationPending = pending;
    }

    /**
     * Detect touch events on the WebView and set the focus to the WebView.
     *
     *
     * @param   event       The triggering event.
     * @return  True      If the event was handled. False if we should keep processing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any press or release on the activity pulls focus back to the WebView and consumes the
        // event; other actions go to the superclass.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Touch events already arrive on the UI thread, so runOnUiThread runs the focus
                // request at once.
                TitledWebViewActivity.this.runOnUiThread(new Runnable()
                                                         {
                                                             @Override
                                                             public void run()
                                                             {
                                                                 if (webView != null)
                                                                 {
                                                                     webView.requestFocus();
                                                                 }
                                                             }
                                                         }
                );
                return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * ValueCallback object to manage file selection requests.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * The URI of the image file obtained by the Camera.
     */
    private Uri cameraImageUri;

    /**
     * Array containing MIME types of permitted images.
     */
    private String[] selectedImageTypes;

    /**
     * Array containing MIME types of permitted videos.
     */
    private String[] selectedVideoTypes;

    /**
     * Parses the acceptTypes value from a file chooser request and determines which general type of file is
     * acceptable to upload. Image and video extensions are collected as image/ and video/ MIME types.
     * Document extensions or an empty filter allow documents. Shows the attachment dialog, or a toast if
     * nothing is allowed.
     *
     * @param acceptTypes the type of file requested
     */
    private void handleAcceptTypes(String[] acceptTypes)
    {
        // A missing or empty accept list cancels the chooser at once, without showing the
        // attachment dialog.
        if (acceptTypes == null || acceptTypes.length == 0)
        {
            cancelFileChooser();
            return;
        }

        List<String> allowedImageTypes = new ArrayList<>();
        List<String> allowedVideoTypes = new ArrayList<>();
        boolean allowCamera = false;
        boolean allowDocuments = false;

        for (String requestedType : acceptTypes)
        {
            // Separate multiple types if found
            requestedType = requestedType.replaceAll("\\.", "");
            String[] findTypes = requestedType.split(",");
            for (String type : findTypes)
            {
                // Types are lowercased and trimmed before lookup, so "PDF" and " pdf" both match
                // the document set and an all-blank entry counts as a plain file input.
                type = type.toLowerCase().trim();
                if (imageExtensions.contains(type))
                {
                    allowedImageTypes.add("image/" + type);
                }
                else if (videoExtensions.contains(type))
                {
                    allowedVideoTypes.add("video/" + type);
                }
                else if (documentExtensions.contains(type) || TextUtil.isEmpty(type.trim()))
                {
                    // Default case for `<input type="file" />`
                    allowDocuments = true;
                }
            }
        }

        // The collected MIME types are kept in fields because the pick callbacks read them later,
        // after the dialog and the permission request.
        boolean allowImageTypes = allowedImageTypes.size() > 0;
        if (allowImageTypes)
        {
            selectedImageTypes = allowedImageTypes.toArray(new String[allowedImageTypes.size()]);
        }

        boolean allowVideoTypes = allowedVideoTypes.size() > 0;
        if (allowVideoTypes)
        {
            selectedVideoTypes = allowedVideoTypes.toArray(new String[allowedVideoTypes.size()]);
        }

        if (allowImageTypes || allowVideoTypes || allowDocuments)
        {
            // The camera option depends on the device having a supported camera, and the dialog
            // reports the user's choice through the AttachmentHost getters below.
            AttachmentDialogFragment.newInstance(
                    (DeviceUtils.hasCamera(this) && DeviceUtils.isCameraSupported()) || allowCamera,
                    allowImageTypes,
                    allowVideoTypes,
                    allowDocuments
            ).show(getSupportFragmentManager(), "dialog");
        }
        else
        {
            // Nothing recognised means no picker can be offered, so the user is told and the page
            // receives an empty selection.
            Toast.makeText(this, R.string.wp_no_attachment_allowed_error, Toast.LENGTH_SHORT).show();
            cancelFileChooser();
        }
    }

    private PermissionCallback photoPermissionCallback = new PermissionCallback()
    {
        @Override
        public void onGranted()
        {
            // A new temporary jpg file is created for every capture, and the camera writes into
            // it.
            ExternalFile file = new ExternalFile(ExternalFile.StorageType.TEMPORARY, "jpg");
            // When external storage is unavailable a toast is shown and no camera is launched.
            if (!file.isAvailable())
            {
                Toast.makeText(TitledWebViewActivity.this, R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                return;
            }

            // Save the content provider URI provided to the camera since the final URI can change.
            // This URI will be used to resolve the final result in handleActivityResult.
            cameraImageUri = file.getContentUri(TitledWebViewActivity.this);

            Intent intent = FileIntentFactory.createImageCaptureIntent(cameraImageUri);
            // Request code 1 routes the camera result to the capture branch of
            // handleActivityResult.
            TextViewUtils.launchIntent(TitledWebViewActivity.this, intent, null, true,
                    1, CustomFeature.LaunchType.APP);
        }

        @Override
        public void onRationaleRequested()
        {
            // The rationale path asks again for camera and storage with a photo-specific
            // explanation, passing this same callback so the second answer comes back to
            // onGranted, onDenied or onDismissed.
            PermissionHelper.RationaleMode mode = PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN;
            PermissionHelper.requestPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mode,
                    R.string.wp_permissions_photo_error_title,
                    R.string.wp_permissions_photo_take_error_message,
                    photoPermissionCallback);
        }

        @Override
        public void onDenied()
        {
            // A denied or dismissed permission answers the page with an empty selection so its
            // file input is released.
            cancelFileChooser();
        }

        @Override
        public void onDismissed()
        {
            cancelFileChooser();
        }
    };

    private PermissionCallback videoCapturePermissionCallback = new PermissionCallback()
    {
        @Override
        public void onGranted()
        {
            // The capture intent is launched with request code 3, whose result
            // handleActivityResult reads from the returned intent.
            Intent intent = FileIntentFactory.createVideoCaptureIntent(-1L);
            TextViewUtils.launchIntent(TitledWebViewActivity.this, intent, null, true,
                    3, CustomFeature.LaunchType.APP);
        }

        @Override
        public void onRationaleRequested()
        {
            PermissionHelper.RationaleMode mode = PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN;
            // The rationale asks again for camera and storage with the video explanation and
            // passes this same callback.
            PermissionHelper.requestPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mode,
                    R.string.wp_permissions_video_error_title,
                    R.string.wp_permissions_video_error_message,
                    videoCapturePermissionCallback);
        }

        @Override
        public void onDenied()
        {
            cancelFileChooser();
        }

        @Override
        public void onDismissed()
        {
            cancelFileChooser();
        }
    };

    private PermissionCallback imagePickPermissionCallback = new PermissionCallback()
    {
        @Override
        public void onGranted()
        {
            // Without collected image types no picker is launched.
            if (selectedImageTypes == null || selectedImageTypes.length == 0)
            {
                return;
            }

            // The picker is limited to the image MIME types collected by handleAcceptTypes and
            // launched with request code 2.
            Intent intent = FileIntentFactory.createImagePickIntent(selectedImageTypes);
            TextViewUtils.launchIntent(TitledWebViewActivity.this, intent, null, true,
                    2, CustomFeature.LaunchType.APP);
        }

        @Override
        public void onRationaleRequested()
        {
            PermissionHelper.RationaleMode mode = PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN;
            // Picking asks only for storage, since no camera is used, and passes this same
            // callback on the rationale path.
            PermissionHelper.requestPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mode,
                    R.string.wp_permissions_photo_select_error_title,
                    R.string.wp_permissions_photo_select_error_message,
                    imagePickPermissionCallback);
        }

        @Override
        public void onDenied()
        {
            cancelFileChooser();
        }

        @Override
        public void onDismissed()
        {
            cancelFileChooser();
        }
    };

    private PermissionCallback videoPickPermissionCallback = new PermissionCallback()
    {
        @Override
        public void onGranted()
        {
            // Without collected video types no picker is launched.
            if (selectedVideoTypes == null || selectedVideoTypes.length == 0)
            {
                return;
            }

            // The picker is limited to the collected video MIME types and launched with request
            // code 4.
            Intent intent = FileIntentFactory.createVideoPickIntent(selectedVideoTypes);
            TextViewUtils.launchIntent(TitledWebViewActivity.this, intent, null, true,
                    4, CustomFeature.LaunchType.APP);
        }

        @Override
        public void onRationaleRequested()
        {
            PermissionHelper.RationaleMode mode = PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN;
            // As with images, picking asks only for storage and passes this same callback.
            PermissionHelper.requestPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mode,
                    R.string.wp_permissions_video_select_error_title,
                    R.string.wp_permissions_video_select_error_message,
                    videoPickPermissionCallback);
        }

        @Override
        public void onDenied()
        {
            cancelFileChooser();
        }

        @Override
        public void onDismissed()
        {
            cancelFileChooser();
        }
    };

    private PermissionCallback filePickPermissionCallback = new PermissionCallback()
    {
        @Override
        public void onGranted()
        {
            // The generic picker takes no type filter and is launched with request code 5.
            Intent intent = FileIntentFactory.createFilePickIntent();
            TextViewUtils.launchIntent(TitledWebViewActivity.this, intent, null, true,
                    5, CustomFeature.LaunchType.APP);
        }

        @Override
        public void onRationaleRequested()
        {
            PermissionHelper.RationaleMode mode = PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN;
            // Passes this same callback so the re-requested storage permission ends in onGranted,
            // onDenied or onDismissed here.
            PermissionHelper.requestPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mode,
                    R.string.wp_permissions_video_select_error_title,
                    R.string.wp_permissions_video_select_error_message,
                    filePickPermissionCallback);
        }

        @Override
        public void onDenied()
        {
            cancelFileChooser();
        }

        @Override
        public void onDismissed()
        {
            cancelFileChooser();
        }
    };

    @Override
    public PermissionCallback getImageTakeHandler()
    {
        // Each getter returns the same field instance every time, so the rationale path's
        // re-request reaches the same callback object the dialog used.
        return photoPermissionCallback;
    }

    @Override
    public PermissionCallback getVideoTakeHandler()
    {
        return videoCapturePermissionCallback;
    }

    @Override
    public PermissionCallback getImagePickHandler()
    {
        return imagePickPermissionCallback;
    }

    @Override
    public PermissionCallback getVideoPickHandler()
    {
        return videoPickPermissionCallback;
    }

    @Override
    public PermissionCallback getFilePickHandler()
    {
        return filePickPermissionCallback;
    }

    @Override
    public void onAttachmentCancelled()
    {
        // Dismissing the attachment dialog without a choice answers the page with an empty
        // selection.
        cancelFileChooser();
    }

    /**
     * Cancels the file chooser operation.
     */
    private void cancelFileChooser()
    {
        // Answers at most once: the callback is cleared after sending an empty array, so later
        // cancels do nothing.
        if (filePathCallback != null)
        {
            filePathCallback.onReceiveValue(new Uri[]{});
            filePathCallback = null;
        }
    }

    /**
     * Sends a synchronous HEAD request to check whether the given url is a pdf.
     * @param url the url to check
     *
     * @return true if the server answers 200 with a pdf content type
     */
    private boolean isPdfUrl(Uri url) {
        // Blocks the calling thread for the HEAD round trip; true only for a 200 reply whose
        // content type contains "pdf", such as "application/pdf".
        boolean isPdf = false;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url.toString()).openConnection();
            con.setRequestMethod("HEAD"); 
            con.connect();
            isPdf = con.getResponseCode() == HttpURLConnection.HTTP_OK && !TextUtil.isEmpty(con.getContentType()) && con.getContentType()
                    .toLowerCase()
            .contains("pdf");
        }
        catch (Exception e)
        {
            // Any failure, such as a bad URL or a network error, counts as not a PDF, so the
            // request loads normally.
            isPdf = false;
        }
        finally
        {
            if(con != null){
                // The connection is closed on every path, whether the check succeeded or threw.
                con.disconnect();
            }
        }
        return isPdf;
    }

    private  WebResourceResponse interceptPdfRequest(WebResourceRequest requests) {
        // Only URLs containing "webblobfile.asp?" are probed, so other same-host requests never
        // trigger a HEAD request.
        if (requests.getUrl().toString().contains("webblobfile.asp?") )
        {
            if (isPdfUrl(requests.getUrl()))
            {
                // The response has no MIME type or encoding and an empty body, and its non-null
                // value is what makes shouldInterceptRequest open the PDF viewer.
                return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[]{}));
            }
        }
        return null;
    }

    /**
     * Verifies that the hosts of the webview url and the request url are equal.
     *
     * @param request the request being checked
     * @return true if the webview url host and request url host are the same
     */
    private boolean isSameHostRequest(WebResourceRequest request){
        // A missing request, URL or host gives false, so such requests are never probed.
        if (request == null ) return false;
        if (request.getUrl() == null ) return false;
        if (request.getUrl().getHost() == null) return false;

        // Hosts are compared case-insensitively against baseUrl's host; if baseUrl has no host the
        // comparison with null is false.
        return request.getUrl().getHost().equalsIgnoreCase(Uri.parse(baseUrl).getHost());
    }
}
