package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * This class keeps the order of organization ids the user has logged in to.
 */
public final class LoginOrganizations {

    /** List of Ids loaded from PreferenceStore. **/
    private static final List<String> loginOrganizationIds = new ArrayList<>();

    /**
     * Whether or not loginOrganizationIds has been loaded from PreferenceStore
     */
    private static boolean loaded = false;

    /**
     * Load organizationIds from PreferenceStore if we haven't done so already.
     */
    public static void loadOrganizationIds() {
        // The ids are loaded at most once per process, and later calls do nothing. The stored form
        // is caret-delimited, for example "a^^b^" loads as [a, b], because blank entries are
        // skipped.
        if (!loaded) {
            // get caret-delimited string
            String organizationIds = PreferenceStore.getString("KeyLoginOrganizationIdList", "");
            if (!StringUtils.isNullOrWhiteSpace(organizationIds)) {
                // parse into array of ids
                String[] organizationIdArray = organizationIds.split("\\^");
                for (String id : organizationIdArray) {
                    if (!StringUtils.isNullOrWhiteSpace(id)) {
                        LoginOrganizations.loginOrganizationIds.add(id);
                    }
                }
            }
            loaded = true;
        }
    }

    /** Add the current OrganizationId to the bottom of the loginOrganizationIds and PreferenceStore **/
    public static void saveCurrentOrganizationId() {
        String currentOrganizationId = PatientContext2.getOrganizationId();
        // remove from list, and add it to the end.
        loginOrganizationIds.remove(currentOrganizationId);
        loginOrganizationIds.add(currentOrganizationId);
        PreferenceStore.putString("KeyLoginOrganizationIdList", TextUtils.join("^", LoginOrganizations.loginOrganizationIds));
    }

    /** Find the most recent match of organizationId in loginOrganizationIds. Empty string if not found. **/
    public static String findOrganizationId(String organizationId) {
        // An entry matches on the exact id or on "id-" followed by anything. For example, "abc"
        // matches "abc-2" but not "abcd".
        String deploymentQualifier = organizationId + "-";
        // work backwards since we want the most recent login (found later in the list).
        for (int i = loginOrganizationIds.size() - 1; i >= 0; i--) {
            String found = loginOrganizationIds.get(i);
            if (found.equals(organizationId) || found.startsWith(deploymentQualifier)) {
                return found;
            }
        }
        return "";
    }

    /**
     * Obtains a list of webServers
     * @param context The context
     * @param callback The callback
     */
    static void getWebServers(Context context, @NonNull final WebServerCallback callback) {

        final WebServer webServer = WebServer.getDefaultWebServer(context);

        // The server list is fetched whenever there is no default server or a custom server XML is
        // set. On success, any default server is placed first.
        if (webServer == null || LoginPreferences.hasCustomServerXml()) {
            ServiceRequest<PagedResult<WebServer>> req = new ServiceRequest<>(new ResponseCallback<PagedResult<WebServer>>() {
                @Override
                public void onSuccess(PagedResult<WebServer> pagedResult) {
                    if (webServer != null) {
                        pagedResult.getItems().remove(webServer);
                        pagedResult.getItems().add(0, webServer);
                    }
                    if (callback != null) {
                        callback.onSuccess(pagedResult);
                    }
                }

                @Override
                public void onFailure(ServiceResponse response) {
                    if (callback != null) {
                        callback.onError(response);
                    }
                }
            });

            req.execute();
        } else {
            // With a default server and no custom XML, the callback runs synchronously with that
            // single server. The callback is then used without a null check.
            PagedResult<WebServer> webServerPagedResult = new PagedResult<>(1);
            webServerPagedResult.getItems().add(webServer);
            callback.onSuccess(webServerPagedResult);
        }
    }

    interface WebServerCallback {
        void onSuccess(PagedResult<WebServer> webServerPagedResult);

        void onError(ServiceResponse response);
    }

}
