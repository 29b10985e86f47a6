package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.education.EducationComponentAPI;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonComponentAPI;
import com.brivitra.patientengagement.medications.MedicationsComponentAPI;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;
import com.brivitra.patientengagement.shareeverywhere.ShareEverywhereComponentAPI;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.community.CommunityDataManager;
import epic.mychart.android.library.community.CommunityItem;
import epic.mychart.android.library.community.CommunityUpdateResponse;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.general.DeepLinkLauncher;
import epic.mychart.android.library.geofence.AppointmentGeofence;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.geofence.GeofenceListeners;
import epic.mychart.android.library.geofence.GeofenceStore;
import epic.mychart.android.library.geofence.MyChartGeofence;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.springboard.DeepLinkMainActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.springboard.SpringboardBroadcastReceiver;
import epic.mychart.android.library.telemedicine.vidyo.VidyoMessageType;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.AppConstants;
import epic.mychart.android.library.utilities.BrandingConfig;
import epic.mychart.android.library.utilities.CommunityUtils;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//@formatter:off
/**
 * Manages the lifecycle of this entire library.
 * All initialization, tear-down, app info, and other light messaging should take place here.
 *
 */
//@formatter:on
public class MyChartManager {
    private final BroadcastReceiver springboardReceiver = new SpringboardBroadcastReceiver();

    private final BroadcastReceiver communityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle response = intent.getBundleExtra("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_RESPONSE");
            // Bundle.getBoolean returns false when the key is absent, so a response without a
            // status takes the stop path below. In that path every known endpoint is marked as not
            // updating, and the update is descheduled with state "-1".
            Boolean shouldContinue = response.getBoolean("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_STATUS");
            if (!shouldContinue) {
                List<String> listOfEndpointId = CommunityUtils.getEndpointIds(context);
                for (String endpointId : listOfEndpointId) {
                    CommunityUtils.setUpdatingStatus(context, false, endpointId, "");
                }
                CommunityDataManager.getInstance().scheduleUpdate(context, -1);
                CommunityDataManager.getInstance().setUpdateState("-1");
                return;
            }
            CommunityUpdateResponse responseItems = (CommunityUpdateResponse) response.getSerializable(
                    "epic.mychart.android.library.utilities.ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE");
            SharedPreferences preferences = context.getSharedPreferences(CommunityUtils.getPreferencesName(), 0);
            StringBuilder statusUpdateStringSuccess = new StringBuilder();
            StringBuilder statusUpdateStringFailure = new StringBuilder();
            int countFailed = 0;
            int countUpdating = 0;
            boolean isNewError = false;
            // Taken before the loop changes any updating status, so the checks below compare
            // against the endpoint list as it was when this response arrived.
            List<String> listOfEndpointIdBeforeNewUpdate = CommunityUtils.getEndpointIds(context);
            String communityUrl = "";
            String communityOrgId = "";
            if (responseItems != null) {
                // Status 1 is success, -1 is failure and 0 is still updating. Any other status is
                // ignored. For several successful items, the URL and organization of the last one
                // win, and those are what the background notification uses.
                for (CommunityItem item : responseItems.getItems()) {
                    if (item.getStatus() == 1) {
                        // The community URL is stored in the community preferences under the
                        // endpoint id. It is empty when no entry exists.
                        communityUrl = preferences.getString(item.getEndpointId(), "");
                        communityOrgId = item.getOrganizationId();
                        CommunityUtils.setUpdatingStatus(context, false, item.getEndpointId(), "");
                        statusUpdateStringSuccess.append(item.getIdentifier()).append(",");

                    } else if (item.getStatus() == -1) {
                        countFailed++;
                        // A failure for an endpoint that was not already in the list counts as a
                        // new error. Any new error suppresses both the in-app result and the
                        // notification for this whole response.
                        if (!listOfEndpointIdBeforeNewUpdate.contains(item.getEndpointId())) {
                            isNewError = true;
                        }
                        CommunityUtils.setUpdatingStatus(context, false, item.getEndpointId(), "");
                        statusUpdateStringFailure.append(item.getIdentifier()).append(",");

                    } else if (item.getStatus() == 0) {
                        countUpdating++;
                        // Only endpoints not already listed are marked as updating, so repeated
                        // "still updating" responses do not reset their status.
                        if (!listOfEndpointIdBeforeNewUpdate.contains(item.getEndpointId())) {
                            CommunityUtils.setUpdatingStatus(context, true, item.getEndpointId(), "");
                        }
                    }
                }
            }

            // The refresh status takes the worst outcome. Any failure gives ERROR, otherwise any
            // item still updating gives LOADING, otherwise NORMAL. An empty or null item list
            // gives NORMAL.
            if (countFailed > 0) {
                CommunityUtils.setRefreshStatus(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.ERROR);
            } else if (countUpdating > 0) {
                CommunityUtils.setRefreshStatus(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.LOADING);
            } else {
                CommunityUtils.setRefreshStatus(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
            }

            // Remove the trailing comma from the comma-separated lists.
            if (statusUpdateStringSuccess.length() > 0) {
                // For example, "a,b," becomes "a,b". An empty builder is left as an empty string.
                statusUpdateStringSuccess.deleteCharAt(statusUpdateStringSuccess.length() - 1);
            }
            if (statusUpdateStringFailure.length() > 0) {
                statusUpdateStringFailure.deleteCharAt(statusUpdateStringFailure.length() - 1);

            }
            if (!isNewError) {
                // In the foreground the result is shown inside the app. Otherwise a system
                // notification is posted for the current user and patient.
                if (isAppInForeground()) {
                    CommunityUtils.notifyUpdateResult(context, statusUpdateStringSuccess.toString(),
                            statusUpdateStringFailure.toString());
                } else {
                    NotificationHelper.showCommunityUpdateNotification(context, SessionStore.getCurrentUser(),
                            statusUpdateStringSuccess.toString(), statusUpdateStringFailure.toString(),
                            SessionStore.getCurrentPatient().getPatientId(), communityOrgId, communityUrl);
                }
            }

            // While endpoints are still pending, check again after five seconds
            if (CommunityUtils.getEndpointIds(context).size() > 0) {
                final Context cont = context;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Polling repeats every 5000 ms for as long as any endpoint id remains. It
                        // stops only when the list is empty, which takes the else branch.
                        CommunityDataManager.getInstance().scheduleUpdate(cont, 0);
                        // We fire an asynchronous update here
                        CommunityDataManager.requestUpdate(cont);
                    }
                }, 5000L);
            } else {
                CommunityDataManager.getInstance().scheduleUpdate(context, -1);
                CommunityDataManager.getInstance().setUpdateState("-1");
            }
        }
    };

    /**
     * Whether the activity lifecycle callbacks have already been registered by init().
     */
    private boolean initialized = false;

    // Used for setting languages.
    private Locale languageLocaleOverride;
    private Locale formatterLocaleOverride;

    // Used for setting screenshot support.
    private boolean screenshotInitialized;
    private boolean screenshotEnabled;

    protected static MyChartManager sMyChartManager;

    /**
     * Gets this singleton instance.
     *
     * @return The singelton for this entire session.
     * @throws Exception if the library has not been initialized yet.
     */
    public static MyChartManager getMyChartManager() throws Exception {
        if (sMyChartManager == null) {
            throw new Exception("You must initialize the MyChart Library.");
        }
        return sMyChartManager;
    }

    /**
     * This is the first call that must be done before using the MyChart library.
     * Set up your dependencies here.
     *
     * @param application The {@link android.app.Application} context available from the constructor
     * @throws Exception if the MyChart Library was ever initialized previously
     */
    public static void initialize(Application application) throws Exception {
        if (sMyChartManager != null) {
            throw new Exception("The MyChart Library is already initialized");
        }

        sMyChartManager = new MyChartManager();
        // The singleton is assigned before init runs. Code reached from init can already call
        // getMyChartManager(), and a second initialize() throws even if init did not finish.
        sMyChartManager.init(application);
    }

    /**
     * This is set up as a way to "initialize" the MyChart library.
     * This must be called exactly once and preferably before any Activity takes control.
     *
     * @param application The (@link Application} context available from the constructor.
     */
    public void init(Application application) {
        // A registration that throws stops the remaining registrations in this block. The
        // exception is only printed and initialization continues. One MyChartRefComponentAPI
        // instance serves every key it is registered under.
        try {
            //Register component APIs
            MyChartRefComponentAPI api = new MyChartRefComponentAPI();
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyChartRef, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ShareEverywhere, new ShareEverywhereComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.TestResults, new TestResultsComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ToDo, new ToDoComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.CareTeam, new CareTeamComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Medications, new MedicationsComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MedicationsBridging, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Questionnaire, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.EducationWebView, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Appointment, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.TrackMyHealth, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Message, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.TestResultDetail, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ProblemList, new ProblemListComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Education, new EducationComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Authentication, new AuthenticationComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HappeningSoon, new HappeningSoonComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HappyTogether, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HealthSummaryBridging, api);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Turns off persistent HTTP connections for HttpURLConnection across the whole process,
        // not just this library.
        System.setProperty("http.keepAlive", "false");

        // True only when the manager is a WPAPIMyChartLibrary subclass. Read through
        // isSelfSubmittedApp() and isEpicSubmittedApp().
        selfSubmitted = (this instanceof WPAPIMyChartLibrary);

        // Must run before setUserAgentPrefix(getAppId()) below. Until then appId is empty, and the
        // user agent prefix would be empty for branded apps.
        setApplicationVariables(application);
        PreferenceStore.initialize(application);
        IdleTimerManager.initialize(application);

        LocaleUtil.initialize(application.getResources(), true);

        rightToLeft = application.getResources().getBoolean(R.bool.wp_is_right_to_left);

        sPrefKeyCustomServer = application.getString(R.string.wp_key_preferences_custom_server);
        sPrefKeyPhoneBook = application.getString(R.string.wp_key_preferences_custom_phone_book);

        // Set the arrival callback
        ArrivalMonitor.setArrivalListener(createArrivalCallback());

        // Register broadcast receiver for campaigns & community data updates
        IntentFilter campaignIntents = new IntentFilter();
        campaignIntents.addAction("WPCampaigns.PatientCampaignsRefresh");
        campaignIntents.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        LocalBroadcastManager.getInstance(application).registerReceiver(springboardReceiver, campaignIntents);

        IntentFilter communityAsyncUpdateIntent = new IntentFilter();
        communityAsyncUpdateIntent.addAction("epic.mychart.android.library.utilities.COMMUNITY_DATA_UPDATING");
        LocalBroadcastManager.getInstance(application).registerReceiver(communityReceiver, communityAsyncUpdateIntent);

        // Add the app id to the user agent
        UserAgentProvider.getInstance().setUserAgentPrefix(getAppId());

        // Guards against registering the lifecycle callbacks twice if init is called again on the
        // same instance. The broadcast receivers above are not guarded this way.
        if (!initialized) {
            // On the first activity, load the saved screenshot preference (disabled by default);
            // on every resume/pause, manage the idle timeout listener and the arrival receiver.
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // If screen shots have not been initialized, do so now.
                    if (!screenshotInitialized) {
                        // Read once per process, from the first created activity. The key is the
                        // package name plus "#screenshot", for example "com.demo.app#screenshot".
                        // Screenshots stay disabled unless the saved value is true.
                        setScreenshotEnabledInternal(activity, PreferenceStore.getBoolean(screenshotPreferenceKey(activity), false));
                        screenshotInitialized = true;
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }

                @Override
                public void onActivityResumed(final Activity activity) {
                    // Apply the current screenshot setting to the activity.
                    TextViewUtils.applyScreenshotSetting(activity, isScreenshotEnabledInternal());

                    // The listener holds the resumed activity, so it is replaced on every resume
                    // and cleared on pause. That way a timeout never acts on an activity that is
                    // no longer in front.
                    WPAPIIdleTimer.IWPOnIdleTimeoutListener timeoutListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
                        @Override
                        public void onIdleTimeout() {
                            TextViewUtils.handleIdleTimeout(activity, true, false);
                        }

                        @Override
                        public void onIdleTimeoutComplete() {
                            // No-op.
                        }
                    };
                    IdleTimerManager.setTimeoutListener(timeoutListener);
                    // When IdleTimerManager.firePendingTimeout() returns true, the idle check is
                    // skipped for this resume.
                    if (!IdleTimerManager.firePendingTimeout()) {
                        SessionTimeoutTimer.checkIdle(timeoutListener);
                    }

                    // Always register the arrival callback
                    activity.registerReceiver(arrivalReceiver, arrivalFilter);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    IdleTimerManager.clearTimeoutListener();

                    // Always unregister the arrival callback
                    try {
                        // Unregistering an activity that never registered the receiver throws
                        // IllegalArgumentException, which is expected here.
                        activity.unregisterReceiver(arrivalReceiver);
                    } catch (IllegalArgumentException e) {
                        // Ignore. This just means the receiver wasn't registered
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

            });
            // Indicate that the lifecycle callbacks have been registered and should not be registered again.
            initialized = true;
        }
    }

    /**
     * Determines whether or not the app is using a right-to-left (RTL) language.
     *
     * @return True if right-to-left (RTL), false if left-to-right (LTR)
     */
    public static boolean isRightToLeft() {
        return rightToLeft;
    }

    private static boolean rightToLeft;

    public static String sPrefKeyCustomServer;
    public static String sPrefKeyPhoneBook;

    public static void setApplicationVariables(Context context) {
        String packageName = context.getPackageName();
        // The vanilla package maps to EPIC_MYCHART_APPID. Any other package gets its name plus
        // "-Android", for example "com.demo.mychartDemo-Android".
        if (packageName.equals("epic.mychart.android"))
            appId = EPIC_MYCHART_APPID;
        else
            appId = packageName + "-Android";
    }

    public static final String EPIC_MYCHART_APPID = "EpicMyChart-Android";

    /**
     * Gets this application's unique ID, including the "-Android" suffix.
     * <p>
     * For example, the vanilla app will return {@link #EPIC_MYCHART_APPID}.
     * However, a third-party app "com.demo.mychartDemo" will return "com.demo.mychartDemo-Android"
     *
     * @return This application's app ID
     */
    public static String getAppId() {
        // BrandingConfig can force the vanilla id here. isVanillaApp() still compares the stored
        // appId, so it can return false while this method returns EPIC_MYCHART_APPID.
        if (BrandingConfig.useVanillaAppId()) {
            return EPIC_MYCHART_APPID;
        }

        return appId;
    }

    private static String appId = "";

    /**
     * Returns the display name of the specified context's app.
     *
     * @param context A context
     * @return The display name of the app
     */
    public static String getApplicationName(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return context.getString(labelRes);
    }

    public static Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static double getAppVersionAsDouble() {
        // NaN is the "not computed yet" marker. A version of "0", or one that fails to parse,
        // leaves the cache at NaN and is recomputed on every call.
        if (Double.isNaN(cachedAppVersion)) {
            if (AppConstants.getAppVersion().equals("0")) {
                return Double.NaN;
            }
            // Builds a single double from up to three dot-separated parts. The third part is
            // left-padded to ten digits so it sorts after the minor part. For example, "9.4.1"
            // becomes "9.4" + "0000000001" = 9.40000000001, and "9.4.12" becomes 9.40000000012.
            // Parts beyond the third are ignored.
            String[] parts = AppConstants.getAppVersion().split("\\.");
            String numericAppVersion;
            if (parts.length == 0) {
                return Double.NaN;
            } else {
                numericAppVersion = parts[0];
            }
            if (parts.length > 1) {
                numericAppVersion += "." + parts[1];
            }
            if (parts.length > 2) {
                // The third part is zero-padded to ten digits and appended to the decimals
                parts[2] = padWithZeros(parts[2], 10);
                numericAppVersion += parts[2];
            }

            try {
                cachedAppVersion = Double.parseDouble(numericAppVersion);
            } catch (NumberFormatException e) {
                cachedAppVersion = Double.NaN;
            }
        }
        return cachedAppVersion;

    }

    private static Double cachedAppVersion = Double.NaN;

    /**
     * Checks if the App is in the foreground
     *
     * @return True if the app is in the foreground, false if the app is in the background
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        // Both foreground and visible importance count as in the foreground.
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Checks if the App in the foreground and is logged in
     *
     * @return True if the app is in the foreground and logged in, false if the app is in the background or logged out 
     */
    public static boolean isAppLoggedInAndActive() {
        return isAppInForeground() && TextViewUtils.isLoggedIn();
    }

    //Pads the left side of numString with 0's up until it's length is padTo. For instance, ("still", 7) -> "00still"
    private static String padWithZeros(String numString, int padTo) {
        String paddingString = "";
        if (numString.length() < padTo) {
            int numChars = padTo - numString.length();
            for (int ii = 0; ii < numChars; ii++) {
                paddingString += "0";
            }
        }
        return paddingString + numString;
    }

    private static final String MSG_BOX_TEXT = "text";
    private static Handler messageHandler;

    private static boolean videoLibraryLoaded = false;

    // Loads the Vidyo native libraries; video is unsupported when they are missing.
    static {
        // Both native libraries must load for video to be available. Any failure leaves
        // videoLibraryLoaded false, and the class still loads.
        try {
            System.loadLibrary("VidyoClientApp");
            System.loadLibrary("ndkVidyoClient");
            videoLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e1) {

        } catch (Exception e1) {

        }
    }

    /**
     * Returns 0 when the libraries loaded, otherwise the string resource for the missing video
     * library message.
     */
    public static int getVideoErrorMessage() {
        if (!videoLibraryLoaded) {
            return R.string.wp_futureappointment_novideolibrarymsg;
        }
        return 0;
    }

    public static boolean isVideoSupported() {
        return videoLibraryLoaded && VidyoVisitActivity.isDeviceSupported();
    }

    public void setHandler(Handler handler) {
        messageHandler = handler;
    }

    // Native handle returned by construct()
    private long nativeHandle = 0;

    public boolean initialize(String host, Activity activity) {
        // A handle of 0 means construct failed, and this method then returns false.
        nativeHandle = construct(host, activity);
        return nativeHandle != 0;
    }

    public void uninitialize(Handler handler) {
        dispose();
        // The static handler is cleared only if it is still the one passed in, so a handler set
        // later by another caller is kept.
        if (messageHandler == handler) {
            messageHandler = null;
        }
    }

    /**
     * Sends a message to the handler on the UI thread.  The optional object can be specified to send
     * string data back, for example.
     *
     * @param messageType - Type of message
     * @param object      - Should be null or a String
     */
    private void sendMessage(VidyoMessageType messageType, Object object) {
        // With no handler set, callback messages are dropped.
        if (messageHandler != null) {
            Message message = Message.obtain();
            message.setTarget(messageHandler);
            message.what = messageType.getValue();
            message.obj = object;
            message.sendToTarget();
        }
    }

    private void sendMessage(VidyoMessageType messageType) {
        sendMessage(messageType, null);
    }

    public static boolean isValidVersion(String requiredVersion) {
        // A required version that is not a plain double, such as "1.2.3", stays at -1 and is
        // compared piece by piece. A value such as "2015.1" is compared against
        // getAppVersionAsDouble(). If that returns NaN, the >= comparison is false and the version
        // is treated as not valid.
        double requiredDbVersion = -1;
        try {
            requiredDbVersion = Double.parseDouble(requiredVersion);
        } catch (NumberFormatException ex) {

        }

        // If the required version fails to parse, compare the versions piece by piece.
        if (requiredDbVersion < 0) {
            return compareByPieces(AppConstants.getAppVersion(), requiredVersion) >= 0;
        } else {
            double currentVersion = getAppVersionAsDouble();
            return currentVersion >= requiredDbVersion;
        }
    }

    /**
     * Compares two dot-separated version number strings by comparing individual
     * parts of the numbers.
     *
     * @param versionStringA First string to compare
     * @param versionStringB Second string to compare
     * @return a value that is <0 if the first version is less than the
     * second; >0 if the first version is greater than the second; and equal
     * to 0 if the first version is equal to the second.
     */
    public static int compareByPieces(String versionStringA, String versionStringB) {
        // A null version is treated as an empty string, which splits into a single empty piece
        // before normalization.
        if (versionStringB == null) {
            versionStringB = "";
        }
        if (versionStringA == null) {
            versionStringA = "";
        }
        String[] thisPieces = versionStringA.split("\\.");
        String[] thatPieces = versionStringB.split("\\.");

        // Pieces are compared numerically, left to right. "1.10" vs "1.9" gives 1, and "1.2" vs
        // "1.2.1" gives -1. If A has more pieces than B and all shared pieces are equal, the
        // result is 1. If a normalized piece is still not an integer, Integer.parseInt throws
        // NumberFormatException to the caller.
        for (int i = 0; i < thisPieces.length; i++) {
            if (thatPieces.length < i + 1) {
                return 1;
            }
            thisPieces[i] = TextUtil.normalizeNumber(thisPieces[i]);
            thatPieces[i] = TextUtil.normalizeNumber(thatPieces[i]);
            int thisNumber = Integer.parseInt(thisPieces[i]);
            int thatNumber = Integer.parseInt(thatPieces[i]);
            if (thisNumber < thatNumber) {
                return -1;
            }
            if (thisNumber > thatNumber) {
                return 1;
            }
        }
        // If the second version has more pieces, it counts as the newer one
        if (thisPieces.length < thatPieces.length) {
            return -1;
        }
        return 0;
    }

    // NATIVE METHODS BEGIN HERE
    public native long construct(String host, Activity activity);

    public native void resize(int width, int height);

    public native void render();

    public native void renderRelease();

    public native void dispose();

    public native void touchEvent(int x, int y, int state, int f);

    public native void login(String portalUrl, String ticket, String location);

    public native void signoff();

    public native void setOrientation(int orientation);

    public native void enableAllVideoStreams();

    public native void disableAllVideoStreams();

    public native void muteMicrophone(boolean mute);

    public native void muteCamera(boolean mute);

    public native void muteSpeakers(boolean mute);

    public native void setPreviewModeOn(boolean devMode);

    public native void setCameraDevice(int devId);

    public native void sendToggleCameraEvent();

    public native void toggleCamera();

    // JAVA CALLBACKS BEGIN HERE
    // Callbacks from the video system

    @Keep
    public void cameraSwitchCallback(String camName) {
        sendMessage(VidyoMessageType.SWITCH_CAMERA, camName);
    }

    @Keep
    public void messageBox(String text) {
        // The text goes into the message data Bundle under MSG_BOX_TEXT, not into obj, so
        // receivers must read it from getData().
        if (messageHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putString(MSG_BOX_TEXT, text);
            Message message = Message.obtain();

            message.what = VidyoMessageType.MSG_BOX.getValue();
            message.setData(bundle);
            message.setTarget(messageHandler);
            message.sendToTarget();
        }
    }

    @Keep
    public void callEndedCallback() {
        sendMessage(VidyoMessageType.CALL_ENDED);
    }

    @Keep
    public void callStartedCallback() {
        sendMessage(VidyoMessageType.CALL_STARTED);
    }

    @Keep
    public void loginSuccessfulCallback() {
        sendMessage(VidyoMessageType.LOGIN_SUCCESSFUL);
    }

    @Keep
    public void linkEndpointSuccessfulCallback() {
        sendMessage(VidyoMessageType.LINKENDPOINT_SUCCESSFUL);
    }

    @Keep
    public void logoutCallback() {
        sendMessage(VidyoMessageType.LOGOUT);
    }

    @Keep
    public void participantsJoinedCallback() {
        sendMessage(VidyoMessageType.SHOW_VIDEO);
    }

    @Keep
    public void singleParticipantCallback() {
        sendMessage(VidyoMessageType.SHOW_WAITINGROOM);
    }

    @Keep
    public void muteAudioCallback() {
        sendMessage(VidyoMessageType.MUTE_AUDIO);
    }

    @Keep
    public void unmuteAudioCallback() {
        sendMessage(VidyoMessageType.UNMUTE_AUDIO);
    }

    @Keep
    public void unmuteVideoCallback() {
        sendMessage(VidyoMessageType.UNMUTE_VIDEO);
    }

    @Keep
    public void muteVideoCallback() {
        sendMessage(VidyoMessageType.MUTE_VIDEO);
    }

    @Keep
    public void serverMutedAudioCallback(String person) {
        sendMessage(VidyoMessageType.SERVER_MUTED_AUDIO, person);
    }

    @Keep
    public void serverMutedVideoCallback(String person) {
        sendMessage(VidyoMessageType.SERVER_MUTED_VIDEO, person);
    }

    @Keep
    public void errorCallback() {
        sendMessage(VidyoMessageType.VIDYO_ERROR);
    }

    @Keep
    public void kickedOutCallback() {
        sendMessage(VidyoMessageType.VIDYO_KICKED_OUT);
    }

    @Keep
    public void lostInternetCallback() {
        sendMessage(VidyoMessageType.VIDYO_LOST_CONNECTION);
    }

    private static String serverUrl = "";
    private static String redirectToHomeUrl = "";
    private static final List<String> homeUrls = new ArrayList<>();
    private static String loginIdLabel = "";
    private static String loginPasswordLabel = "";

    @Keep
    public static String getRedirectToHomeUrl() {
        return redirectToHomeUrl;
    }

    @Keep
    public static List<String> getHomeUrls() {
        // Returns the live backing list, so changes made through it affect
        // getUrlForWebServices(int).
        return homeUrls;
    }

    public static String getUrlForWebServices() {
        return !TextUtil.isEmpty((CharSequence) redirectToHomeUrl) ? redirectToHomeUrl : serverUrl;
    }

    public static String getUrlForWebServices(int organizationCount) {
        // The organization index picks a per-organization home URL. An index past the end of the
        // list, or an empty entry, falls back to the redirect URL and then the server URL. For
        // example, with homeUrls ["a", ""], index 0 gives "a", while index 1 or 5 gives the
        // redirect URL or server URL.
        if (homeUrls.size() > organizationCount) {
            String home = homeUrls.get(organizationCount);
            if (!TextUtil.isEmpty((CharSequence) home)) {
                return home;
            }
        }
        return !TextUtil.isEmpty((CharSequence) redirectToHomeUrl) ? redirectToHomeUrl : serverUrl;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String value) {
        if (value == null) {
            serverUrl = "";
        } else {
            serverUrl = value;
        }

        // Changing the server also drops the redirect URL and all home URLs. A redirect or home
        // list set before this call is lost.
        resetRedirectUrl();
    }

    public static String getLoginIdLabel() {
        return loginIdLabel;
    }

    public static void setLoginIdLabel(String loginId) {
        // An empty or null label is ignored, so a label once set cannot be cleared through this
        // setter.
        if (!TextUtil.isEmpty((CharSequence) loginId)) {
            loginIdLabel = loginId;
        }
    }

    public static String getLoginPasswordLabel() {
        return loginPasswordLabel;
    }

    public static void setLoginPasswordLabel(String loginPassword) {
        if (!TextUtil.isEmpty((CharSequence) loginPassword)) {
            loginPasswordLabel = loginPassword;
        }
    }

    public static void setRedirectToHomeUrl(String value) {
        if (value == null) {
            redirectToHomeUrl = "";
        } else {
            redirectToHomeUrl = value;
        }

        // Clears any home URLs, so setHomeUrls must be called after this. The order is
        // setServerUrl, then setRedirectToHomeUrl, then setHomeUrls, because each setter wipes the
        // values of the ones after it.
        clearHomeUrls();
    }

    /**
     * Use this when one or more home org url is specified.  This takes precedence over {@link #setRedirectToHomeUrl(String)}.
     */
    public static void setHomeUrls(List<String> newHomeUrls) {
        homeUrls.clear();
        if (newHomeUrls != null) {
            homeUrls.addAll(newHomeUrls);
        }
    }

    private static void resetRedirectUrl() {
        redirectToHomeUrl = "";
        clearHomeUrls();
    }

    private static void clearHomeUrls() {
        homeUrls.clear();
    }

    public boolean isScreenshotEnabledInternal() {
        return screenshotEnabled;
    }

    /**
     * The value is persisted and applied only to the given activity. Other activities pick it up
     * when they are next resumed.
     */
    public void setScreenshotEnabledInternal(@NonNull Activity context, boolean screenshotEnabled) {
        this.screenshotEnabled = screenshotEnabled;

        // Save the screenshot state and apply it to the activity.
        PreferenceStore.putBoolean(screenshotPreferenceKey(context), screenshotEnabled);
        TextViewUtils.applyScreenshotSetting(context, screenshotEnabled);
    }

    private String screenshotPreferenceKey(Context context) {
        return context.getPackageName() + "#screenshot";
    }

    public void setLanguageLocaleOverrideInternal(@NonNull Context context, @Nullable Locale locale) {
        // The override is stored before LocaleUtil.updateLocale runs, so the update runs with the
        // new value in place.
        languageLocaleOverride = locale;
        LocaleUtil.updateLocale(context);
    }

    public void setFormatterLocaleOverrideInternal(@NonNull Context context, @Nullable Locale locale) {
        formatterLocaleOverride = locale;
        LocaleUtil.updateLocale(context);
    }

    public Locale getLanguageLocaleOverrideInternal() {
        return languageLocaleOverride;
    }

    public Locale getFormatterLocaleOverrideInternal() {
        return formatterLocaleOverride;
    }

    public Locale getMyChartLanguageLocaleInternal() {
        return LocaleUtil.getLanguageLocale();
    }

    public Locale getMyChartFormatterLocaleInternal() {
        return LocaleUtil.getFormatterLocale();
    }

    /**
     * Returns true if the app is a third-party (branded) app, false otherwise.
     *
     * @return True if the app is a third-party (branded) app, false otherwise.
     */
    public static boolean isBrandedApp() {
        return !isVanillaApp();
    }

    /**
     * Returns true if the app is the vanilla (unbranded) app, false otherwise.
     *
     * @return True if the app is the vanilla (unbranded) app, false otherwise.
     */
    public static boolean isVanillaApp() {
        return EPIC_MYCHART_APPID.equals(appId);
    }

    /**
     * Returns true if the app is self-submitted, false otherwise.
     *
     * @return True if the app is self-submitted, false otherwise.
     */
    public static boolean isSelfSubmittedApp() {
        return selfSubmitted;
    }

    private static boolean selfSubmitted;

    /**
     * Returns true if the current app is a branded app that is not self-submitted, false otherwise.
     *
     * @return True if the current app is branded and not self-submitted, false otherwise.
     */
    @Keep
    public static boolean isEpicSubmittedApp() {
        // True only for a branded app that is not a WPAPIMyChartLibrary subclass.
        return !isSelfSubmittedApp() && !isVanillaApp();
    }

    /**
     * The {@link epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback} to be fired when it is appropriate.
     *
     * @return A {@link epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback} or null for no arrival notifications.
     */
    protected WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback getAppointmentArrivalCallback() {
        return null;
    }

    /**
     * Creates a {@link epic.mychart.android.library.geofence.GeofenceListeners.ArrivalCallback} from {@link MyChartManager#getAppointmentArrivalCallback()}.
     * NOTE: If the return of the above method is null (no callback), then this will return null, indicating that there isn't a valid callback to register.
     *
     * @return An ArrivalCallback or null
     */
    protected GeofenceListeners.ArrivalCallback createArrivalCallback() {
        // The subclass callback is fetched again on every arrival. It should keep returning the
        // same non-null value after it is registered, or the arrival call below fails.
        if (getAppointmentArrivalCallback() == null) {
            return null;
        }

        return new GeofenceListeners.ArrivalCallback() {
            @Override
            public void onArrival(Context context, MyChartGeofence geofence) {
                if (geofence instanceof AppointmentGeofence) {
                    getAppointmentArrivalCallback().didArriveForMonitoredAppointment(context, (AppointmentGeofence) geofence);
                }
            }
        };
    }

    /**
     * Receives geofence arrival broadcasts while an activity is resumed.
     */
    private static final IntentFilter arrivalFilter = new IntentFilter("epic.mychart.android.library.geofence.ARRIVED");
    private static final BroadcastReceiver arrivalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextViewUtils.isLoggedIn() && !StringUtils.isNullOrWhiteSpace(intent.getAction())) {
                try {
                    // A missing geofence type defaults to APPOINTMENT. Only APPOINTMENT fences are
                    // handled, and only while logged in with arrival prompts enabled.
                    MyChartGeofence.FenceType type = MyChartGeofence.FenceType.getValue(intent.getIntExtra("epic.mychart.android.library.geofence.MyChartGeofence#EXTRA_GEOFENCE_TYPE", MyChartGeofence.FenceType.APPOINTMENT.getType()));
                    switch (type) {
                        case APPOINTMENT:
                            if (!ArrivalMonitor.getAndSuppressPrompt()) {
                                boolean didShowDialog = false;

                                // Check for the monitored appointment
                                MyChartGeofence geofence = GeofenceStore.getInstance().findFence(context, PatientContext2.getCurrent());
                                if (geofence != null && geofence instanceof AppointmentGeofence) {
                                    // Use this appointment for creating the dialog
                                    AppointmentGeofence appointmentGeofence = (AppointmentGeofence) geofence;
                                    AlertDialog dialog = ArrivalMonitor.buildArrivalDialog(context, appointmentGeofence.getCsn(), appointmentGeofence.getStartTime(), appointmentGeofence.getPatientAccess());
                                    if (dialog != null) {
                                        dialog.show();
                                        didShowDialog = true;
                                    }
                                }

                                // When there is no monitored appointment fence, or no dialog could
                                // be built, the arrival is still reported through
                                // ArrivalMonitor.checkArrival.
                                if (!didShowDialog) {
                                    // No dialog was shown, so still report the arrival.
                                    ArrivalMonitor.checkArrival(context);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException nfe) {
                    // Invalid geofence type, so do nothing
                }
            }
        }
    };

    /**
     * Get the activity associated with the main app. By default it will be {@link MainActivity}.
     *
     * @return The activity associated with the main app
     */
    protected Class<? extends Activity> getMainActivityClass() {
        // A pending deep link routes the main screen to DeepLinkMainActivity instead of
        // MainActivity.
        if (DeepLinkLauncher.hasPendingDeepLink()) {
            return DeepLinkMainActivity.class;
        }

        return MainActivity.class;
    }

    /**
     * Get the activity associated with the main app. By default it will be {@link MainActivity}.
     *
     * @return The activity associated with the main app
     */
    public static Class<? extends Activity> getMainActivityClassInternal() {
        try {
            // Before initialize() this falls back to MainActivity, without the deep-link check or
            // any subclass override.
            return getMyChartManager().getMainActivityClass();
        } catch (Exception e) {
            e.printStackTrace();
            return MainActivity.class;
        }
    }

    /**
     * Get the activity associated with the idle timeout. By default it will be {@link LoginActivity}.
     * @return The activity associated with the idle timeout.
     */
    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        return LoginActivity.class;
    }

    /**
     * Get the activity associated with the idle timeout. By default it will be {@link LoginActivity}.
     * @return The activity associated with the idle timeout.
     */
    public static Class<? extends Activity> getIdleTimeoutActivityClassInternal() {
        try {
            // Before initialize() this falls back to LoginActivity and ignores any subclass
            // override.
            return getMyChartManager().getIdleTimeoutActivityClass();
        } catch (Exception e) {
            e.printStackTrace();
            return LoginActivity.class;
        }
    }
}
