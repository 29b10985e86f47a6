package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.community.CommunityUpdateResponse;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.community.WebCommunityUpdateMyAccountsActivity;
import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkLauncher;
import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.images.ImageSource;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for community utilities.
 */
public final class CommunityUtils
{
    /**
     * Prefix of the SharedPreferences name used for tracking which organizations are currently
     * updating for the current account.
     */
    private static final String COMMUNITY_DATA_ISUPDATING_PREFS_PREFIX = "epic.mychart.android.library.utilities.COMMUNITY_DATA_ISUPDATING_PREFS_PREFIX";

    /**
     * Broadcast actions and extra keys. Receivers match the string value, not the constant name.
     */
    public static final String COMMUNITY_DATA_UPDATING = "epic.mychart.android.library.utilities" + ".COMMUNITY_DATA_UPDATING";
    public static final String COMMUNITY_UPDATING_RESPONSE = "epic.mychart.android.library.utilities" + ".COMMUNITY_UPDATING_RESPONSE";
    public static final String COMMUNITY_CONNECTION_UPDATE = "epic.mychart.android.library.utilities" + ".COMMUNITY_CONNECTION_UPDATE";
    public static final String COMMUNITY_REFRESH_BANNER_UPDATE = "epic.mychart.android.library.utilities" + ".COMMUNITY_REFRESH_BANNER_NEED_UPDATE";
    public static final String COMMUNITY_REFRESH_BANNER_UPDATE_KEY = "epic.mychart.android.library.utilities" + ".COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY";
    public static final String COMMUNITY_UPDATING_STATUS = "epic.mychart.android.library.utilities" + ".COMMUNITY_UPDATING_STATUS";
    public static final String ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE = "epic.mychart.android.library.utilities" + ".ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE";

    /**
     * Broadcast a "Connection has updated" message.
     * @param context The context.
     */
    public static void broadcastCommunityConnectionUpdate(Context context) {
        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(COMMUNITY_CONNECTION_UPDATE);
        manager.sendBroadcast(intent);
    }

    /**
     * Broadcast a community Data Updating message.
     * @param context The context.
     * @param updatingStatus The CommunityUpdateResponse information, if any.
     * @param isUpdating Boolean to communicate if the update is currently active (true) or complete (false)
     */
    public static void broadcastCommunityDataUpdating(Context context, CommunityUpdateResponse updatingStatus, boolean isUpdating) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(COMMUNITY_DATA_UPDATING);
        Bundle bundle = new Bundle();
        if (updatingStatus != null) {
            // The response is attached only when present, so receivers must handle its absence.
            // The status flag is always set.
            bundle.putSerializable(ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE, updatingStatus);
        }
        bundle.putBoolean(COMMUNITY_UPDATING_STATUS, isUpdating);
        // Both values travel inside one Bundle under COMMUNITY_UPDATING_RESPONSE, not as top-level
        // extras.
        intent.putExtra(COMMUNITY_UPDATING_RESPONSE, bundle);
        manager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the community refresh banner needs to be updated.
     * @param context The current context
     * @param refreshStatus The CommunityDataRefreshStatus to display in the banner.
     */
    public static void setRefreshStatus(Context context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus refreshStatus){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(COMMUNITY_REFRESH_BANNER_UPDATE);
        intent.putExtra(COMMUNITY_REFRESH_BANNER_UPDATE_KEY,refreshStatus);
        manager.sendBroadcast(intent);
    }

    /**
     * Returns true if manage external accounts features is available, otherwise, return false.
     */
    public static boolean isManageExternalAccountsAvailable() {
        // All three conditions must hold. They are checked in order, and evaluation stops at the
        // first false.
        return SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS)
                && SessionStore.accountHasFeature("MANAGEEXTERNALACCOUNTS", SessionStore.getCurrentPatient())
                && WebRequestHelper.isMobileOptimizedJumpEnabled(SessionStore.isLoggedIn());
    }

    /**
     * Gets the intent for the community manage accounts webapp.
     *
     * @param context The context to use for the intent
     * @param updateContext The UpdateContext to determine whether an update is initiated automatically or by the patient.
     * @return The intent if Manage External Account is available, otherwise, return null;
     */
    public static Intent getManageAccountsIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        // Callers must handle a null return when the feature is unavailable.
        if (!CommunityUtils.isManageExternalAccountsAvailable()) {
            return null;
        }
        Intent intent;

        // The feature flag decides which activity is launched. Both receive the same
        // updateContext.
        if (SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.H2GPPR2D2)) {
            intent = WebCommunityUpdateMyAccountsActivity.makeIntent(context, updateContext);
        } else {
            intent = WebCommunityManageMyAccountsActivity.makeIntent(context, updateContext);
        }

        return intent;
    }

    /**
     * Updates the CommunityStatus, and activates the Community alerts.
     * @param context The context.
     */
    public static void activateCommunityAlert(Context context) {
        SessionStore.setCommunityStatus(CommunityUtils.CommunityStatus.CommunityActive);
        // The community status is set before alerts are activated for account index 0.
        AlertManager.getInstance().activate(context,SessionStore.getAccount(0));
    }

    /**
     * Determines if the given URL is not an error page.
     *
     * @param urlStr The URL.
     * @return False if the URL points to an error page, otherwise true.
     */
    public static boolean isSuccessfulUrl(String urlStr) {
        boolean result = true;
        Uri url = Uri.parse(urlStr);
        // The last segment can be null or empty. In that case the URL counts as successful.
        String path = url.getLastPathSegment();

        if (!TextUtil.isEmpty(path)) {
            // The page name is compared without regard to case.
            if ( path.equalsIgnoreCase("err.asp") ) {
                return false;
            }

            // The mode parameter is a comma-separated list; only its first entry is checked
            if ( path.equalsIgnoreCase("inside.asp") ) {
                String param = url.getQueryParameter("mode");
                if ( param != null) {
                    // "error,x" fails and "x,error" passes. A value of "," splits into zero
                    // entries, so the result stays true.
                    String [] params = param.split(",");
                    if (params.length > 0) {
                        result = !params[0].equalsIgnoreCase("error");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Loads the image for the given organization information
     * @param context The context.
     * @param orgInfo The organization information to load the image for
     * @param target The ImageView that the image should be loaded into.
     */
    public static void loadOrganizationImage(final Context context, final OrganizationInfo orgInfo, final ImageView target) {
        // Resolved once before the asynchronous load and used for both avatar colors.
        final int placeholderColor = CompatUtils.getContextColor(context, R.color.wp_portrait_default_background);
        ImageLoader.loadOrganizationImage(context, orgInfo, new ImageLoadListener() {
            @Override
            public void onImageLoaded(final BitmapDrawable image, final ImageSource imageOrigin) {
                // A new avatar is built on each successful load, replacing whatever drawable the
                // target held.
                AvatarDrawable avatar = new AvatarDrawable(context, placeholderColor, placeholderColor);
                avatar.setBitmap(image.getBitmap());
                target.setImageDrawable(avatar);
            }

            @Override
            public void onImageLoadFailed(final ImageSource imageOrigin) {
                // If the load fails for a non-external organization, the target is left unchanged.
                if (orgInfo.getExternal()) {
                    target.setImageResource(R.drawable.wp_external_h2g_organization);
                }
            }
        });
    }

    /**
     * Builds the deep link URL for a community smart link
     * @param communityDeepLinkDomain The domain of the deep link
     * @param wprId The community record ID
     * @param orgId The community organization ID
     * @return The deep link URL.
     */
    public static String buildCommunityUrl(String communityDeepLinkDomain, String wprId, String orgId) {
        // A HashMap does not guarantee the order of the query parameters in the built URL.
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("wprid", wprId);
        queryParams.put("orgid", orgId);
        String fullUrl = DeepLinkLauncher.buildDeepLinkUrl(communityDeepLinkDomain, queryParams);
        return fullUrl;
    }

    /**
     * Simple helper method to return the preferences file name for the updating status
     */
    public static String getPreferencesName() {
        // The name includes the server and account IDs, so each account tracks its updates in a
        // separate file.
        return COMMUNITY_DATA_ISUPDATING_PREFS_PREFIX + SessionStore.getServer().getId() + SessionStore.getUserAccountId();
    }

    /**
     * Generic method to set or remove the prefs value for updating status.
     * @param updating True to store the value, false to remove the key.
     * @param key The key we will use to update these preferences.
     * @param value The value to store. If null, the currently stored value is used, and nothing happens when there is none.
     */
    public static void setUpdatingStatus(Context context, Boolean updating, String key, String value) {
        // Mode 0 is MODE_PRIVATE. updating is unboxed below and must not be null.
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(),0);

        String prefsValue = "";
        if (value != null) {
            prefsValue = value;
        } else {
            // When no value is given, the stored value is reused. If there is none, the call does
            // nothing, so removing an absent key is a no-op.
            prefsValue = prefs.getString(key,null);
            if (prefsValue == null) {
                return;
            }
        }

        if (updating) {
            prefs.edit().putString(key, prefsValue).apply();
        } else {
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * Returns only the key names as a new list, in no guaranteed order. An empty preferences file
     * gives an empty list.
     */
    public static List<String> getEndpointIds(Context context) {
        List<String> keyList = new ArrayList<String>();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(),0);
        Map<String,?> keys = prefs.getAll();
        for (String key : keys.keySet() ) {
            keyList.add(key);
        }
        return keyList;
    }

    /**
     * Helper method to return whether we should use async loading for background data loads.
     */
    public static boolean isAsyncLoading(){
        return SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.H2GPP_ASYN_LOADING);
    }

    /***********
     * Class-level enums
     **********/

    /**
     * This enumeration defines the UI behavior of the community navigation items.
     */
    public enum CommunityStatus
    {
        /**
         * getEnum relies on these numbers, so they must stay unique.
         */
        NoStatus(0),
        CommunityInactive(1),
        Prompt(2),
        CommunityActive(3);

        private int _value;

        CommunityStatus(int value)
        {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public static CommunityStatus getEnum(int value)
        {
            for (CommunityStatus e : values())
            {
                if (e.getValue() == value)
                {
                    return e;
                }
            }
            // Any unknown number maps to NoStatus rather than failing.
            return NoStatus;
        }
    }

    public enum CommunityUpdateStatus {
        Blank(0),
        Success(1),
        SessionTokenRequested(2),
        SessionTokenObtained(3),
        SessionTokenFailed(4),
        TicketObtained(5),
        TicketFailed(6),
        DataRequestFailed(7),
        /**
         * This value is 1000, not the next number in sequence; getEnum matches on the number
         * itself.
         */
        MissingDataDueToInactiveAccount(1000);

        private int _value;

        CommunityUpdateStatus(int value)
        {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public static CommunityUpdateStatus getEnum(int value)
        {
            for (CommunityUpdateStatus e : values())
            {
                if (e.getValue() == value)
                {
                    return e;
                }
            }
            // Any unknown number maps to Blank.
            return Blank;
        }
    }
    /**
     * Shows a toast once organization updates have completed, listing the organizations that were
     * updated and those that failed.
     *
     * @param context Current context
     * @param success List of organization names stored as a string that have been successfully updated.
     * @param error List of organization names stored as a string that have encountered errors while updating.
     */
    public static void notifyUpdateResult(Context context, String success, String error) {
        // isSuccessEmpty is true when success holds non-whitespace text, and isWithErrorEmpty
        // likewise for error.
        boolean isSuccessEmpty = !StringUtils.isNullOrWhiteSpace(success);
        boolean isWithErrorEmpty = !StringUtils.isNullOrWhiteSpace(error);

        // No toast is shown when both lists are blank.
        if (!isSuccessEmpty && !isWithErrorEmpty){
            return;
        }

        // Brand name and user display name are format arguments. Their position must match each
        // string resource.
        String endColorTag = SessionStore.getBrandName();
        String startColorTag =  SessionStore.getUser().getDisplayName();
        int duration = Toast.LENGTH_LONG;
        String message="";

        // Only failed updates: shown as an error toast
        if (!isSuccessEmpty && isWithErrorEmpty){
            // message is still empty when passed as the last argument.
            message =  context.getString(R.string.wp_community_update_complete_with_error_notification_title, endColorTag, error, startColorTag, message);
            Toast errorToast = ToastUtil.makeErrorText(context, message, duration);
            errorToast.show();
            return;
        }
        else if (isSuccessEmpty && !isWithErrorEmpty){
            message =  context.getString(R.string.wp_community_update_complete_notification_title, endColorTag,success, startColorTag, message);

        }
        else if (isSuccessEmpty && isWithErrorEmpty){
            message =   context.getString(R.string.wp_community_update_complete_with_success_and_error_notification_title, endColorTag,success, error, startColorTag, message);
        }

        // Reached for success only, or success with errors. Both use a plain toast.
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }
}
