/*
 * Holds, in one process-wide instance, a push or deep link from its arrival until it is handled
 * after login. The parameters live in memory under the object's lock, together with a handled flag
 * that setParameters clears and markHandled sets; getPendingServerId reads the flag and the org id
 * together. Values that must survive a restart (details link, server name, login URL, pending
 * message, deep link) go straight to PreferenceStore under fixed keys and are not guarded by that
 * lock. getServerName mixes both layers, falling back from memory to the preferences and then to
 * the host of the saved login URL.
 */
package epic.mychart.android.library.pushnotifications;

import android.net.Uri;

import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the push notification (or deep link) that the app was opened with until it is handled after
 * login: its parameters (feature, organization, patient, artifact and custom values), the id to load
 * its details with, and the login URL of its server. The values that must outlive the process are
 * kept in the preferences.
 */
public final class PushNotificationManager {

    /**
     * Preference keys. clearStoredNotifications removes only the stored notification, pending
     * message and login URL; the details link and deep link have their own clear methods, and the
     * server name is never removed here.
     */
    private static final String PREF_DETAILS_LINK = "PushNotificationManager#detailsLink";
    private static final String PREF_SERVER_NAME = "PushNotificationManager#serverName";
    private static final String PREF_LOGIN_URL = "PushNotificationManager#loginUrl";
    private static final String PREF_STORED_NOTIFICATION = "PushNotificationManager#storedNotification";
    private static final String PREF_PENDING_MESSAGE = "PushNotificationManager#pendingMessage";
    private static final String PREF_PENDING_DEEP_LINK = "PushNotificationManager#pendingDeepLink";

    /**
     * Names looked up in the parameter map; a missing name reads as "" through getParameter.
     */
    private static final String KEY_FEATURE = "feature";
    private static final String KEY_ORGANIZATION = "orgid";
    private static final String KEY_PATIENT = "wprid";
    private static final String KEY_ARTIFACT = "id";
    private static final String KEY_SERVER = "server";

    /**
     * Created lazily by getInstance under the class lock and never reset.
     */
    private static PushNotificationManager sInstance;

    private final HashMap<String, String> parameters = new HashMap<>();
    /**
     * False after setParameters, true after markHandled; clearParameters leaves it unchanged.
     */
    private boolean handled;

    private PushNotificationManager() {
    }

    /**
     * @return The single manager of the process.
     */
    @NonNull
    public static synchronized PushNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushNotificationManager();
        }
        return sInstance;
    }

    //region Parameters

    /**
     * Replaces the parameters with those of a new push or deep link, which is not handled yet.
     */
    public synchronized void setParameters(Map<String, String> newParameters) {
        // Cleared first so keys of an earlier push that the new one lacks don't remain; a null map
        // leaves the parameters empty.
        parameters.clear();
        if (newParameters != null) {
            parameters.putAll(newParameters);
        }
        handled = false;
    }

    public synchronized void clearParameters() {
        // Does not reset handled, so getPendingServerId keeps following the old flag.
        parameters.clear();
    }

    /**
     * @return A copy of the parameters.
     */
    public synchronized Map<String, String> getParameters() {
        // A copy, so callers can neither change the held map nor need the lock to read it.
        return new HashMap<>(parameters);
    }

    /**
     * @return The parameter's value, or "" if it is not set.
     */
    @NonNull
    public synchronized String getParameter(String name) {
        String value = parameters.get(name);
        return value == null ? "" : value;
    }

    /**
     * @return The feature (mode) the push opens, or "".
     */
    @NonNull
    public String getFeature() {
        return getParameter(KEY_FEATURE);
    }

    /**
     * @return The organization the push belongs to, or "".
     */
    @NonNull
    public String getOrganizationId() {
        return getParameter(KEY_ORGANIZATION);
    }

    public synchronized void setOrganizationId(String organizationId) {
        parameters.put(KEY_ORGANIZATION, organizationId == null ? "" : organizationId);
    }

    /**
     * @return The patient the push is for, or "".
     */
    @NonNull
    public String getPatientId() {
        return getParameter(KEY_PATIENT);
    }

    /**
     * @return The account that received the push (its patient), or "".
     */
    @NonNull
    public String getPushAccountId() {
        // The same value as getPatientId.
        return getPatientId();
    }

    /**
     * @return The id of the item the push is about (a result, a message, a visit), or "".
     */
    @NonNull
    public String getArtifactId() {
        return getParameter(KEY_ARTIFACT);
    }

    /**
     * @return The name of the server the push came from: its "server" parameter, else the one kept
     * with the last push's details link, else the host of the saved login URL.
     */
    @NonNull
    public String getServerName() {
        // Not synchronized as a whole: each read takes the lock only inside getParameter, and the
        // preference reads take none. An empty saved URL parses to no host and ends as "".
        String server = getParameter(KEY_SERVER);
        if (TextUtil.isEmpty(server)) {
            server = PreferenceStore.getString(PREF_SERVER_NAME, "");
        }
        if (TextUtil.isEmpty(server)) {
            String host = Uri.parse(getSavedLoginUrl()).getHost();
            server = host == null ? "" : host;
        }
        return server;
    }

    /**
     * @return The organization whose login page the login screen should show for a push that is not
     * handled yet, or "".
     */
    @NonNull
    public synchronized String getPendingServerId() {
        // Example: after setParameters with orgid "A" this returns "A"; after markHandled it
        // returns "" until the next setParameters.
        return handled ? "" : getOrganizationId();
    }

    /**
     * Marks the push as handled (its screen was opened).
     */
    public synchronized void markHandled() {
        handled = true;
        // Handling the push also drops its pending message from the preferences.
        PreferenceStore.remove(PREF_PENDING_MESSAGE);
    }

    //endregion

    //region Stored values

    /**
     * @return The text of the push that opened the app while logged out, or "".
     */
    @NonNull
    public String getPendingMessage() {
        return PreferenceStore.getString(PREF_PENDING_MESSAGE, "");
    }

    /**
     * @return The deep link URL that opened the app and is not read yet, or "".
     */
    @NonNull
    public String getPendingDeepLinkUrl() {
        return PreferenceStore.getString(PREF_PENDING_DEEP_LINK, "");
    }

    /**
     * Keeps the deep link that the springboard opens after login.
     */
    public void setPendingDeepLinkUrl(String deepLinkUrl) {
        PreferenceStore.putString(PREF_PENDING_DEEP_LINK, deepLinkUrl);
    }

    public void clearPendingDeepLinkUrl() {
        PreferenceStore.remove(PREF_PENDING_DEEP_LINK);
    }

    /**
     * @return The id of the push whose details (its deep link) are to be loaded after login, or "".
     */
    @NonNull
    public String getDetailsLink() {
        return PreferenceStore.getString(PREF_DETAILS_LINK, "");
    }

    /**
     * Keeps the id of a received push whose details are to be loaded after login.
     */
    public void setDetailsLink(String detailsLink) {
        PreferenceStore.putString(PREF_DETAILS_LINK, detailsLink);
    }

    /**
     * Keeps the name of the server of a received push, read by {@link #getServerName()} after a
     * restart.
     */
    public void setServerName(String serverName) {
        PreferenceStore.putString(PREF_SERVER_NAME, serverName);
    }

    public void clearDetailsLink() {
        PreferenceStore.remove(PREF_DETAILS_LINK);
    }

    /**
     * @return The login URL saved from the details of the last push, or "".
     */
    @NonNull
    public String getSavedLoginUrl() {
        return PreferenceStore.getString(PREF_LOGIN_URL, "");
    }

    public void saveLoginUrl(String loginUrl) {
        // Null is saved as "", so getSavedLoginUrl and getServerName see no URL.
        PreferenceStore.putString(PREF_LOGIN_URL, loginUrl == null ? "" : loginUrl);
    }

    /**
     * @return The last push notification kept on the device, or "".
     */
    @NonNull
    public String getStoredNotification() {
        return PreferenceStore.getString(PREF_STORED_NOTIFICATION, "");
    }

    /**
     * Drops the kept push notification and the values saved with it.
     */
    public void clearStoredNotifications() {
        // The pending message and login URL go with the stored notification, so getServerName can
        // then fall back only to the server parameter or the saved server name.
        PreferenceStore.remove(PREF_STORED_NOTIFICATION);
        PreferenceStore.remove(PREF_PENDING_MESSAGE);
        PreferenceStore.remove(PREF_LOGIN_URL);
    }

    //endregion
}
