package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.DeepLinkLauncher;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * A class that contains static methods to execute and help execute deep links.
 */
public final class PushNotificationDeepLinks {

    /**
     * Load a deep link based on a push notification ID. If the push notification deep link cannot
     * be loaded, the callback will be called with null.
     *
     * @param pushNotificationId ID of the push notification to load a deep link for.
     * @param callback A callback to respond to the result of loading the deep link. If the
     *                 deep link is successfully loaded, the push notification details will be returned.
     *                 Otherwise, null is returned.
     */
    public static void loadDeepLink(final String pushNotificationId, final DeepLinkCallback callback) {
        // With no callback there is nothing to report to, so no request is made.
        if (callback == null) {
            return;
        }

        // If the feature is off or the ID is empty, null is reported at once, on the calling
        // thread, with no network call.
        if (!isPushNotificationDeepLinkEnabled() || TextUtil.isEmpty(pushNotificationId)) {
            callback.onDeepLinkRetrieved(null);
            return;
        }

        // The request uses whichever server, user and account SessionStore holds at this moment.
        UserContext userContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentAccount());
        final IWebService<PushNotificationDetailsResponse> service = PushNotificationDetailsProvider.getDetailsApi().createDetailsService(userContext, pushNotificationId);
        service.setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object o) {
                // The listener receives an untyped object. The cast relies on the response
                // processor being built for PushNotificationDetailsResponse. The details passed on
                // may still be null.
                handleDetails((PushNotificationDetailsResponse) o);
            }

            public void handleDetails(PushNotificationDetailsResponse response) {
                callback.onDeepLinkRetrieved(response.getDetails());
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError (WebServiceFailedException ex) {
                // Any failure is reported the same way as a missing link, as null, and the
                // exception is dropped.
                callback.onDeepLinkRetrieved(null);
            }
        }).run();
    }

    /**
     * Determine whether or not the ability to get a deep link based on a push notification ID is
     * enabled for the currently logged in user.
     *
     * @return A value indicating whether or not the ability to get a deep link based on a push
     * notification ID is enabled for the currently logged in user.
     */
    public static boolean isPushNotificationDeepLinkEnabled() {
        return SessionStore.hasPatientFeature(AuthenticateResponse.PatientFeature.PushNotificationDeepLink);
    }

    /**
     * Whether the current server is related to the provided server name.
     *
     * @param serverName The name of a server.
     * @return Whether or not the current server is related to the provided server name.
     */
    public static boolean isCurrentServer(String serverName) {
        // With no current server there is nothing to compare, so it counts as unrelated.
        if (SessionStore.getServer() == null) {
            return false;
        }

        String currentServerName = SessionStore.getServer().getHostname();
        // This matches the exact name, or the name followed by "-" and any suffix. For "abc", both
        // "abc" and "abc-upgrade" match, but "abcd" does not.
        return currentServerName.equals(serverName) || currentServerName.startsWith(serverName + "-");

    }

    /**
     * Determine whether or not the current session is on the server where the last Push Notification
     * was received (or any server that shares a prefix with the last Push Notification server).
     *
     * For example, a server named like the last Push Notification server followed by "-upgrade"
     * is the same "server" for the purposes of our last Push Notification.
     *
     * @return True if the current server is related to the last server for a Push Notification, or false otherwise.
     */
    public static boolean isOnPushNotificationServer() {
        // If DeepLinkLauncher.refreshAvailability() returns false, the server name is never
        // compared and the answer is false.
        if (!DeepLinkLauncher.refreshAvailability()) {
            return false;
        }

        return isCurrentServer(PushNotificationManager.getInstance().getServerName());
    }

    /**
     * Determine whether or not the current account is the same account that the last Push Notification
     * was received by.
     *
     * @return True if the current account is the last account that received a Push Notification, or false otherwise.
     */
    public static boolean isCurrentAccountUser() {
        // The same availability gate as isOnPushNotificationServer applies before the accounts are
        // compared.
        if (!DeepLinkLauncher.refreshAvailability()) {
            return false;
        }

        // Compares the account ID stored with the last push against the current account's ID,
        // using equals.
        return PushNotificationManager.getInstance().getPushAccountId().equals(SessionStore.getCurrentAccount().getAccountId());
    }

    /**
     * @return True if one of the logged-in user's patient accounts is the patient of the last push
     * notification or deep link.
     */
    public static boolean hasMatchingAccount() {
        String patientId = PushNotificationManager.getInstance().getPatientId();
        if (TextUtil.isEmpty(patientId) || SessionStore.getAccounts() == null) {
            return false;
        }
        for (PatientAccess account : SessionStore.getAccounts()) {
            if (patientId.equals(account.getAccountId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if the current patient account is the patient of the last push notification or
     * deep link.
     */
    public static boolean isMatchingAccountCurrent() {
        PatientAccess current = SessionStore.getCurrentAccount();
        return current != null && PushNotificationManager.getInstance().getPatientId().equals(current.getAccountId());
    }

    /**
     * Interface that defines a callback method used after retrieving a deep link based on a
     * push notification.
     */
    public interface DeepLinkCallback {
        /**
         * A method that will be called after a deep link based on a push notification has been
         * retrieved.
         *
         * @param details The push notification details, or null if they could not be retrieved.
         */
        void onDeepLinkRetrieved(PushNotificationDetails details);
    }
}
