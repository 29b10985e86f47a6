package epic.mychart.android.library.general;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.pushnotifications.PushNotificationDeepLinks;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.springboard.FeatureItem;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A utility class for launching pages/data related to a deep link
 *
 */
public class DeepLinkLauncher {

    public enum LaunchResult {
        LaunchSuccess,
        LaunchFailedUnknown,
        LaunchFailedUnsupported,
        LaunchFailedNoSecurity,
        LaunchFailedBadUrl,
        LaunchFailedPatientNotCurrent,
        LaunchFailedPatientNotFound
    }

    /**
     * Set to Available only by storeDeepLinkParameters, after orgid and wprid are present.
     * resetDeepLinkState sets it back to Unavailable.
     */
    public enum DeepLinkAvailability {
        Unavailable,
        Available
    }

    /**
     * A listener to handle when a deep link is invoked. Returns true if it handled the deep link.
     */
    public interface DeepLinkListener {
        /**
         * Returning false lets the launcher continue with its own handling. The map passed in
         * cannot be modified.
         */
        boolean onDeepLinkInvoked(Map<String, String> deepLinkParameters);
    }

    /**
     * Process-wide state shared by every caller. Setting a listener replaces the previous one.
     */
    private static DeepLinkListener deepLinkListener = null;
    private static DeepLinkAvailability currentAvailability = DeepLinkAvailability.Unavailable;

    /**
     * Sets the listener for an external deep link invocation.
     */
    public static void setDeepLinkListener(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /**
     * Clears the listener for an external deep link invocation.
     */
    public static void clearDeepLinkListener() {
        deepLinkListener = null;
    }


    /**
     * Launches the deep link for the specified URL. This method will fail if the user is not
     * authenticated with the related server, or if a user's security policy does not allow the
     * related feature.
     */
    public static LaunchResult launchDeepLink(Context context, String deepLinkUrl) {
        // If the listener was called successfully, then we're good to go. Otherwise launch the link ourselves
        boolean listenerInvoked = false;
        // The listener sees only the "url" key here. The push path instead passes all stored push
        // parameters.
        if (deepLinkListener != null) {
            Map<String, String> hash = new HashMap<>();
            hash.put("url", deepLinkUrl);
            listenerInvoked = deepLinkListener.onDeepLinkInvoked(Collections.unmodifiableMap(hash));
        }
        if (listenerInvoked) {
            return LaunchResult.LaunchSuccess;
        }

        // A null feature yields a null intent, and launchIntent turns that into
        // LaunchFailedUnknown before touching the intent. The feature is null for an empty URL, no
        // logged-in user, a wrong scheme or an unknown mode.
        SpringboardFeature feature = getFeatureForUrl(deepLinkUrl);
        return launchIntent(context, feature, buildFeatureIntent(context, feature, deepLinkUrl));
    }

    /**
     * Launches the deep link for the specified URL, displaying an error message to the user if it is invalid.
     * @see #launchDeepLink(Context, String)
     */
    public static void launchDeepLinkWithAlert(final Context context, @NonNull final String deepLinkUrl) {
        final LaunchResult result = launchDeepLink(context, deepLinkUrl);
        // BadUrl, PatientNotCurrent and PatientNotFound map to an empty message, so those failures
        // show no alert.
        if (result != LaunchResult.LaunchSuccess) {
            String msg = getLaunchFailureMessage(context, result);
            if (!TextUtil.isEmpty(msg)) {
                AlertDialogHelper.showAlert(context, context.getString(R.string.wp_messagebody_unavailable_alert_title), msg);
            }
        }
    }

    /**
     * Launches the stored push notification deep link.
     *
     * @param context Context from which to launch the deep link push
     * @param allowNotCurrent If true, do not prevent launch of a deep link for a not-current patient account.
     *                        If false, prevent launch of a deep link for a not-current account
     * @return The result of the launch attempt
     * @see #checkLaunchPreconditions(Context, boolean)
     */
    public static LaunchResult launchPushDeepLink(Context context, boolean allowNotCurrent) {
        // Consumes any pending deep link URL first. If the stored data is incomplete, the launch
        // stops here without calling the listener.
        if (!refreshAvailability()) {
            return LaunchResult.LaunchFailedUnknown;
        }

        String feature = PushNotificationManager.getInstance().getFeature();

        LaunchResult preconditionResult = checkLaunchPreconditions(context, allowNotCurrent);
        if (preconditionResult != null) {
            // Every non-null result clears the stored link, including LaunchSuccess from a
            // listener, so it cannot be launched again.
            resetDeepLinkState();
            return preconditionResult;
        }

        // Handle the predetermined launch intent (or return failure)
        SpringboardFeature springboardFeature = getFeatureForMode(feature);
        // Must run before resetDeepLinkState. buildPushIntent reads the artifact ID, the ltk
        // fields and the mode from the stored parameters that the reset clears.
        Intent featureIntent = buildPushIntent(context, springboardFeature);
        resetDeepLinkState();
        // The link is cleared and marked handled before launchIntent runs, so a rejection there
        // still consumes it.
        PushNotificationManager.getInstance().markHandled();

        return launchIntent(context, springboardFeature, featureIntent);
    }

    /**
     * Checks run in a fixed order: null feature, the UNSUPPORTED marker, security policy, then
     * server support. The intent is modified and started only when all of them pass, so a null
     * intent from a null feature never reaches startActivity.
     */
    private static LaunchResult launchIntent(Context context, SpringboardFeature feature, Intent launchIntent) {
        if (feature == null) {
            return LaunchResult.LaunchFailedUnknown;
        } else if (feature == SpringboardFeature.UNSUPPORTED) {
            return LaunchResult.LaunchFailedUnsupported;
        } else if (!feature.isSecurityEnabled()) {
            return LaunchResult.LaunchFailedNoSecurity;
        } else if (!feature.isServerSupported()) {
            return LaunchResult.LaunchFailedUnsupported;
        } else {
            feature.modifyIntent(launchIntent);
            context.startActivity(launchIntent);
            return LaunchResult.LaunchSuccess;
        }
    }

    /*
        For non-artifact-passing features, allow parsing of query parameters from deep link
     */
    @Nullable
    private static Intent buildFeatureIntent(Context context, SpringboardFeature feature, String url) {
        if(feature == null){
            return null;
        }
        // The "queryparameters" extra is always set. It holds an empty list when the URL has no
        // query.
        Intent featureIntent = FeatureItem.createFeatureIntent(context, feature);
        addQueryParameters(url, featureIntent);
        return featureIntent;
    }

    /*
        For artifact-passing features, load all artifacts from the PushNotificationManager and provide to Intent
        Handle fallbacks from getting specific artifacts here as well
     */
    @Nullable
    private static Intent buildPushIntent(Context context, SpringboardFeature feature) {
        if (feature == null) {
            return null;
        }
        // Artifact-passing features use the artifact ID stored with the push. When that ID is
        // empty, each one falls back to its list screen instead of failing.
        switch (feature) {
            case TEST_RESULTS_DETAIL:
                // Load Test Results detail or fall back to Test Results Fragment
                String labId = PushNotificationManager.getInstance().getArtifactId();
                if (TextUtil.isEmpty(labId)) {
                    // fall back to TRList
                    return new Intent(context, SpringboardFeature.TEST_RESULTS_LIST.getActivityClass());
                }
                return TestResultDetailActivity.makeIntent(context, SessionStore.getCurrentPatient(), labId);
            case MESSAGE_DETAIL:
                // Load Messages detail or fall back to Messages Fragment
                String messageId = PushNotificationManager.getInstance().getArtifactId();
                if (TextUtil.isEmpty(messageId)) {
                    // fall back to Messages list
                    return new Intent(context, SpringboardFeature.MESSAGES_LIST.getActivityClass());
                }
                return MessagesActivity.makeIntent(context, messageId);
            case FUTURE_APPOINTMENT:
                // Load Appointment detail from CSN or fall back to Appointments Fragment
                String csn = PushNotificationManager.getInstance().getArtifactId();
                if (TextUtil.isEmpty(csn)) {
                    return new Intent(context, SpringboardFeature.APPOINTMENTS_LIST.getActivityClass());
                }
                return FutureAppointmentFragment.createIntentForCsn(context, csn,false /* isPcpCsn */, null /* deptId */, null /* loc */, false /* isContributingServiceArea*/);
            case PAST_APPOINTMENT:
                // Load AVS from CSN or fall back to Appointments Fragment
                csn = PushNotificationManager.getInstance().getArtifactId();
                if (TextUtil.isEmpty(csn)) {
                    return new Intent(context, SpringboardFeature.APPOINTMENTS_LIST.getActivityClass());
                }
                return AppointmentAfterVisitSummaryActivity.makeAvsIntentForCsn(context, csn);
            case HEALTH_SUMMARY:
                // This should go into Feature Items as Query Parameters
                Intent intent = new Intent(context,  feature.getActivityClass());
                // The tab depends on the raw push mode, not the feature. "immunizations" and
                // "healthissues" select a tab, while "snapshot" opens the default view.
                return addTabParameter(intent);
            case TODO:
                String ltkId = PushNotificationManager.getInstance().getParameter("ltkid");
                String ltkInstId = PushNotificationManager.getInstance().getParameter("ltkinst");
                IToDoComponentAPI todoComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                if (todoComponent != null) {
                    // todochanges is displayable push notification deep link and should always return list fragment.
                    // todolist and todoitem deep links pass in ltk information fields and should always return detail fragment.
                    if (PushNotificationManager.getInstance().getFeature().equals("todochanges") && TextUtil.isEmpty(ltkId) && TextUtil.isEmpty(ltkInstId)) {
                        return ComponentActivity.createIntent(context, todoComponent.getToDoFragment(ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount()), true));
                    } else if (!TextUtil.isEmpty(ltkId) && !TextUtil.isEmpty(ltkInstId)) {
                        return ComponentActivity.createIntent(context, todoComponent.getToDoFragment(ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount()), ltkId, ltkInstId));
                    }
                }
                //Fall back to list if any of the todo-specific cases fail
                return FeatureItem.createFeatureIntent(context, feature);
            case COMMUNITY_MANAGE:
                // Both "communitymanage" and "communitylinked" map to COMMUNITY_MANAGE. Only the
                // linked mode opens the manage-my-accounts page directly.
                if (PushNotificationManager.getInstance().getFeature().equals("communitylinked")) {
                    return WebCommunityManageMyAccountsActivity.makeIntent(context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
                } else {
                    return FeatureItem.createFeatureIntent(context, feature);
                }
            default:
                return FeatureItem.createFeatureIntent(context, feature);
        }
    }

    /**
     * For any other mode, the intent is returned without a "queryparameters" extra.
     */
    private static Intent addTabParameter(Intent i) {
        if (PushNotificationManager.getInstance().getFeature().equals("immunizations")) {
            i.putParcelableArrayListExtra("queryparameters", new ArrayList<Parameter>(){
                {
                    add(new Parameter("tab", "immunizations"));
                }
            });
        } else if (PushNotificationManager.getInstance().getFeature().equals("healthissues")) {
            i.putParcelableArrayListExtra("queryparameters", new ArrayList<Parameter>(){
                {
                    add(new Parameter("tab", "healthissues"));
                }
            });
        }
        return i;
    }

    private static void addQueryParameters(String url, Intent intent) {
        // Gather any query parameters
        Uri deepUri = Uri.parse(url);
        ArrayList<Parameter> queryParameters = new ArrayList<>();
        if (deepUri != null) {
            Set<String> queryNames = deepUri.getQueryParameterNames();
            for (String queryName:queryNames) {
                queryParameters.add(new Parameter(queryName, deepUri.getQueryParameter(queryName)));
            }
        }
        // Immunizations deep links also select the immunizations tab
        if (TextUtil.toLowerSafe(url).startsWith("epichttp://immunizations")) {
            queryParameters.add(new Parameter("tab", "immunizations"));
        }

        intent.putParcelableArrayListExtra("queryparameters", queryParameters);
    }

    /**
     * Also false when no user is logged in, since getFeatureForUrl returns null without one.
     */
    public static boolean isDeepLink(@NonNull String url) {
        return getFeatureForUrl(url) != null;
    }

    /**
     * Returns the message that is displayed to the user when a deep link or server push deep link fails
     * @param result The result from the "launch deep link" method.
     * @return an empty string if the result should not show an alert, otherwise a meaningful message.
     * @see #launchDeepLink(Context, String)
     * @see #launchPushDeepLink(Context, boolean)
     */
    public static String getLaunchFailureMessage(Context context, LaunchResult result) {
        // Returns an empty string for LaunchSuccess, LaunchFailedBadUrl,
        // LaunchFailedPatientNotCurrent and LaunchFailedPatientNotFound.
        String launchFailureMessage;
        switch (result) {
            case LaunchFailedNoSecurity:
                launchFailureMessage = context.getString(R.string.wp_deeplink_nosecurity);
                break;
            case LaunchFailedUnsupported:
            case LaunchFailedUnknown:
                launchFailureMessage = context.getString(R.string.wp_deeplink_notsupported);
                break;
            case LaunchSuccess:
                launchFailureMessage = "";
                break;
            default:
                launchFailureMessage = "";
        }
        return launchFailureMessage;
    }

    @Nullable
    static SpringboardFeature getFeatureForUrl(@NonNull String url) {
        if (TextUtil.isEmpty(url)) {
            return null;
        } else if (SessionStore.getUser() == null) {
            return null;
        }

        String hostName = TextUtil.toLowerSafe(url);
        int startIndex = hostName.indexOf("epichttp://");
        // The index must be 0, so a URL that contains the scheme only further in is rejected.
        if (startIndex != 0) {
            return null;
        }

        hostName = hostName.substring(startIndex + "epichttp://".length());
        hostName = hostName.split("\\?")[0];
        hostName = hostName.split("\\[")[0];
        int index = hostName.indexOf('[');
        if (index != -1) {
            hostName = hostName.substring(startIndex, index);
        }

        return getFeatureForMode(hostName);
    }

    @Nullable
    static SpringboardFeature getFeatureForMode(String mode) {
        // Unknown modes give null rather than UNSUPPORTED. Some mappings read session state, so
        // the same mode can resolve differently per user.
        DeepLinkFeature dlFeature = DeepLinkFeature.getEnum(mode);
        return dlFeature == DeepLinkFeature.UNSUPPORTED ? null : dlFeature.getBaseFeature();
    }

    /**
     * Called when an intent should be a push notification deep link.
     * If it is, the parameters are read into the PushNotificationManager, else parameters are reset.
     */
    private static void storeDeepLinkParameters(Uri deepLinkUri) {
        // Reset push notification parameters from the previous push notification or deep link.
        resetDeepLinkState();

        // Storing deep link parameters does not require a current patient
        String modeText = deepLinkUri.getHost();
        // Only the URI host is used as the mode. The scheme is not checked here, unlike in
        // getFeatureForUrl.
        if (TextUtil.isEmpty(modeText)) {
            return;
        }

        // Stored lowercased, which the exact string comparisons in buildPushIntent and
        // addTabParameter rely on.
        modeText = modeText.toLowerCase();
        SpringboardFeature feature = getFeatureForMode(modeText);
        if (feature == null) {
            return;
        }

        // Get query parameters
        Set<String> queryParamNames = deepLinkUri.getQueryParameterNames();
        HashMap<String, String> parameters = new HashMap<>();
        for (String name:queryParamNames) {
            // Names are lowercased, so "OrgId" and "orgid" both satisfy the checks below. If both
            // spellings appear, whichever is iterated last wins.
            parameters.put(name.toLowerCase(), deepLinkUri.getQueryParameter(name));
        }

        // Validate required values
        if (!parameters.containsKey("orgid"))
        {
            // A missing orgid or wprid leaves the state reset and Unavailable. Only the presence
            // of each key is checked, not its value.
            return;
        }
        else if (!parameters.containsKey("wprid"))
        {
            return;
        }

        // Store this as a push notification
        parameters.put("feature", modeText);
        parameters.put("url", deepLinkUri.toString());
        PushNotificationManager.getInstance().setParameters(parameters);
        PushNotificationManager.getInstance().setOrganizationId(parameters.get("orgid"));

        // Availability is set only after every check above has passed.
        currentAvailability = DeepLinkAvailability.Available;
    }

    /**
     * Called after every push launch attempt and before a new link is stored, so at most one link
     * is held at a time.
     */
    public static void resetDeepLinkState() {
        currentAvailability = DeepLinkAvailability.Unavailable;
        PushNotificationManager.getInstance().clearParameters();
    }

    /**
     * The pending URL is cleared before it is parsed, so a malformed link is dropped rather than
     * offered again. With no pending URL, the result reflects whatever was stored earlier.
     */
    public static boolean refreshAvailability() {
        String deepLinkText = PushNotificationManager.getInstance().getPendingDeepLinkUrl();
        if (!TextUtil.isEmpty(deepLinkText)) {
            // Get the Url and try storing it as available
            // No matter what, consume the deep link
            PushNotificationManager.getInstance().clearPendingDeepLinkUrl();
            storeDeepLinkParameters(Uri.parse(deepLinkText));
        }
        return getAvailability() == DeepLinkAvailability.Available;
    }

    /**
     * @return True if a deep link is waiting to be launched: a pending URL is taken in first, as
     * in {@link #refreshAvailability()}.
     */
    public static boolean hasPendingDeepLink() {
        return refreshAvailability();
    }

    /**
     * Requires a non-empty patient ID, organization ID and feature in addition to the flag set by
     * storeDeepLinkParameters.
     */
    public static DeepLinkAvailability getAvailability() {
        // Patient ID is required
        if (TextUtil.isEmpty(PushNotificationManager.getInstance().getPatientId())) {
            return DeepLinkAvailability.Unavailable;
        }

        // Organization ID is required.
        if (TextUtil.isEmpty(PushNotificationManager.getInstance().getOrganizationId())) {
            return DeepLinkAvailability.Unavailable;
        }

        // Feature is required
        if (TextUtil.isEmpty(PushNotificationManager.getInstance().getFeature())) {
            return DeepLinkAvailability.Unavailable;
        }
        return currentAvailability;
    }

    /**
     * Checks whether the stored push deep link may be launched and selects the matching patient account.
     *
     * @param context Context from which to launch the deep link push
     * @param allowNotCurrent If true, do not prevent launch of a deep link for a not-current patient account.
     *                        If false, prevent launch of a deep link for a not-current account
     * @return null if "launch" attempt should proceed (go back to last step of launch deep link),
     * or a failure result if launch should be prevented, or a success result if a listener exists and handles the link.
     */
    private static LaunchResult checkLaunchPreconditions(Context context, boolean allowNotCurrent) {
        // The listener runs before any validation. It receives the full stored parameters even for
        // a link that would fail the checks below.
        if (deepLinkListener != null &&
            deepLinkListener.onDeepLinkInvoked(getPushParameters())) {
            return LaunchResult.LaunchSuccess;
        }

        if (TextUtil.isEmpty(PushNotificationManager.getInstance().getFeature())) {
            return LaunchResult.LaunchFailedBadUrl;
        }

        // Require an account that matches the push data
        if (!PushNotificationDeepLinks.hasMatchingAccount()) {
            return LaunchResult.LaunchFailedBadUrl;
        }

        String msgOrgId = PushNotificationManager.getInstance().getOrganizationId();
        if(TextUtil.isEmpty(msgOrgId)) {
            return LaunchResult.LaunchFailedBadUrl;
        }

        // When allowNotCurrent is false, a matching but not-current account stops the launch
        // before any account switch.
        if (!allowNotCurrent && !PushNotificationDeepLinks.isMatchingAccountCurrent()) {
            return LaunchResult.LaunchFailedPatientNotCurrent;
        }


        // Select the matching patient account
        if (!selectPatientAccount(context, PushNotificationManager.getInstance().getPatientId())) {
            return LaunchResult.LaunchFailedPatientNotFound;
        }

        return null;
    }

    /**
     * Gets the push notification parameters dictionary related to the current deep link.
     * The following keys will be present if there is data:
     *  - "url": The deep link URL.
     *  - "feature": The name of the feature.
     *  - "orgid": The organization ID.
     *  - "wprid": The patient identifier.
     *  All other keys are custom data encoded into the deep link.
     */
    public static Map<String, String> getPushParameters() {
        return PushNotificationManager.getInstance().getParameters();
    }

    /**
     * Compares the given ID against each account's getAccountId and switches to the first match by
     * its list index. An empty account list returns false.
     */
    private static boolean selectPatientAccount(Context context, String patientAccountId) {
        List<PatientAccess> patients = SessionStore.getAccounts();
        for (int nPatient = 0; nPatient < patients.size(); ++nPatient) {
            PatientAccess patient = patients.get(nPatient);
            if (patientAccountId.equals(patient.getAccountId())) {
                SessionStore.switchUserContext(context, nPatient);
                return true;
            }
        }
        return false;
    }

    public static String buildDeepLinkUrl(String mode, HashMap<String, String> values) {
        for (Map.Entry<String,String> entry : values.entrySet()) {
            mode = appendQueryParameter(mode, entry.getKey().toString(), entry.getValue().toString());
        }

        return "epicmychart://" + mode;
    }

    /**
     * Uses "&" once the URL already has a '?'. Example: "labs" plus a=1 gives "labs?a=1", then
     * adding b=2 gives "labs?a=1&b=2". An empty key or value returns the URL unchanged.
     */
    public static String appendQueryParameter(String url, String key, String value) {
        if (!key.isEmpty() && !value.isEmpty()) {
            String add = key + "=" + value;
            StringBuilder builder = new StringBuilder();
            if (!url.contains("?")) {
                return builder.append(url).append("?").append(add).toString();
            } else {
                return builder.append(url).append("&").append(add).toString();
            }
        }
        return url;
    }

    /**
     * Maps deep link modes to springboard features. getEnum returns the first constant in
     * declaration order that lists a mode, so each mode must appear under only one constant.
     * UNSUPPORTED lists none and serves only as the fallback.
     */
    public enum DeepLinkFeature {
        LAB("labs"){
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.TEST_RESULTS_LIST;
            }
        },
        APPOINTMENTS("appointments", "visits"){
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.APPOINTMENTS_LIST;
            }
        },
        SCHEDULING("apptmake", "apptsched", "scheduling") {
            @Override
            public SpringboardFeature getBaseFeature() {
                // Resolved at each call, so the result follows whether native scheduling is
                // enabled at that moment.
                return SpringboardFeature.SCHEDULE_APPOINTMENT.isFeatureEnabled() ? SpringboardFeature.SCHEDULE_APPOINTMENT : SpringboardFeature.WEB_SCHEDULE_APPOINTMENT;
            }
        },
        MEDICATIONS("medslist"){
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.MEDICATIONS_LIST;
            }
        },
        HEALTH_ADVISORIES("healthmaint", "todo", "todochanges") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.TODO) ? SpringboardFeature.TODO : SpringboardFeature.HEALTH_REMINDERS_LIST;
            }
        },
        /**
         * All three modes share one summary feature. The tab is chosen later from the mode.
         */
        HEALTH_SUMMARY("snapshot", "immunizations", "healthissues") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.HEALTH_SUMMARY;
            }
        },
        QUESTIONNAIRES("questionnairelist"){
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.QUESTIONNAIRES;
            }
        },
        TRACK_MY_HEALTH("pefltlst") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.TRACK_MY_HEALTH;
            }
        },
        INSURANCE("insurance") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.INSURANCE;
            }
        },
        ONMYWAY("onmyway") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.ONMYWAY;
            }
        },
        LETTERS("letters") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.LETTERS;
            }
        },
        BILLING("accountsummary") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.BILLING_ACCOUNTS_LIST;
            }
        },
        PREMIUM_BILLING("premiumbilling") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.PREMIUM_BILLING;
            }
        },
        ONDEMANDTELEHEALTH("ondemandtelehealth") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.QUICKSCHEDULE;
            }
        },
        DOCUMENT_CENTER("mydocs") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.DOCUMENT_CENTER;
            }
        },
        FUTURE_APPOINTMENT("visitdetails") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.FUTURE_APPOINTMENT;
            }
        },
        PAST_APPOINTMENT("visitsummary"){
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.PAST_APPOINTMENT;
            }
        },
        MESSAGES("messages") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.MESSAGES_LIST;
            }
        },
        MESSAGE_DETAIL("messagedetail") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.MESSAGE_DETAIL;
            }
        },
        GET_MEDICAL_ADVICE("medadvice") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.GET_MEDICAL_ADVICE;
            }
        },
        SEND_CUSTOMER_SERVICE_MESSAGE("custsvc") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.GET_CUSTOMER_SERVICE;
            }
        },
        LAB_DETAIL("labdetail") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.TEST_RESULTS_DETAIL;
            }
        },
        ACCOUNT_SETTINGS("accountsettings"){
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.ACCOUNT_SETTINGS;
            }
        },
        PATIENT_ESTIMATES("patientestimates"){
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.PATIENT_ESTIMATES;
            }
        },
        COMMUNITY_MANAGE("communitymanage", "communitylinked") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.COMMUNITY_MANAGE;
            }
        },
        UNSUPPORTED {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.UNSUPPORTED;
            }
        };

        private final String[] _modes;

        DeepLinkFeature(String... strings) {
            this._modes = strings;
        }

        public String[] getValues() {
            return _modes;
        }

        /**
         * Returns a dl feature for the given mode.
         * @return The value it matches or UNSUPPORTED if no match exists.
         */
        public static DeepLinkFeature getEnum(String mode) {
            // Matching is case-insensitive. A mode matching no constant yields UNSUPPORTED.
            for (DeepLinkFeature v : values()) {
                for (String eachMode:v.getValues()) {
                    if (TextUtil.equalsIgnoreCaseSafe(eachMode, mode)) {
                        return v;
                    }
                }
            }
            return UNSUPPORTED;
        }

        // Artifact-passing features can be overridden in buildPushIntent, everything else gets put into FeatureItems
        @Nullable public abstract SpringboardFeature getBaseFeature();
    }

}
