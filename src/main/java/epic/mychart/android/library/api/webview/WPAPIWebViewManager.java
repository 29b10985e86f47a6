package epic.mychart.android.library.api.webview;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides methods to interact with the webview. Some methods may be restricted from use if a user is not
 * logged in, or if the server does not support these features.
 */

public final class WPAPIWebViewManager {

    private WPAPIWebViewManager() {
        //Private constructor stops this class from being instantiated.
    }

    /**
     * Adds a cookie with the given domain address to a whitelist of allowed cookie domains.
     *
     * @param domain The cookie domain address.
     */
    public static void addCookieToWhiteList(@NonNull String domain) {
        WebRequestHelper.addCookieToWhitelist(domain);
    }

    /**
     * Removes an allowed cookie from the whitelist of allowed cookie domains.
     *
     * @param domain The domain to remove.
     */
    public static void removeCookieFromWhiteList(@NonNull String domain) {
        WebRequestHelper.removeCookieFromWhitelist(domain);
    }

    /**
     * Removes all allowed cookies from the whitelist of allowed cookies.
     */
    public static void clearAllCookiesFromWhiteList() {
        WebRequestHelper.clearWhitelistedCookies();
    }

    /**
     * Gets a set of all allowed cookies from the whitelist of allowed cookies
     *
     * @return A Set of all cookie values in the whitelist
     */
    public static Set<String> getAllCookiesFromWhiteList() {
        return WebRequestHelper.getWhitelistedCookies();
    }

    /**
     * Sets a key/value combination for an HTTP header Field.
     *
     * @param fieldName  Field name of the header
     * @param fieldValue Value of the header
     * @return Whether or not the operation succeeded.
     */
    public static boolean setHttpHeaderField(String fieldName, String fieldValue) {
        // Returns whatever WebRequestHelper reports. isHttpHeaderFieldAllowed can be used first to
        // learn whether a field name will be accepted.
        return WebRequestHelper.setHttpHeader(fieldName, fieldValue);
    }

    /**
     * Remove HTTP header field.
     *
     * @param fieldName the field name
     */
    public static void removeHttpHeaderField(String fieldName) {
        WebRequestHelper.removeHttpHeader(fieldName);
    }

    /**
     * Removes all HTTP header fields.
     */
    public static void removeAllHttpHeaderFields() {
        WebRequestHelper.clearHttpHeaders();
    }

    /**
     * Gets all the HTTP header fields as key/value pairs.
     *
     * @return A map of the HTTP fields
     */
    public static Map<String, String> getAllHttpHeaderFields() {
        return WebRequestHelper.getHttpHeaders();
    }

    /**
     * Checks if an HTTP header field is allowed.
     *
     * @param fieldName Field name of the header.
     * @return Whether the field is allowed.
     */
    public static boolean isHttpHeaderFieldAllowed(String fieldName) {
        return WebRequestHelper.isHttpHeaderAllowed(fieldName);
    }

    /**
     * Requests a MyChart URL for a given URL mode.
     *
     * @param mode     Desired mode of URL. Must be a valid mode.
     * @param bodyData Optional body data.
     * @param callback {@link IWPCreateMyChartUrlCallback} that will receive a {@link IWPMyChartUrlResponse} if successful, or
     *                 a {@link WPError} if an error occurred.
     * @return external AsyncTask -> Allows caller to cancel async task manually.
     */
    public static AsyncTask createCustomMyChartUrlForMode(final String mode, final Map<String, String> bodyData, final IWPCreateMyChartUrlCallback callback) {
        // Preconditions are checked in order: mode, then login, then server support. A failure is
        // reported synchronously through the callback and null is returned instead of a task.
        // Callers must therefore handle a null return, and callback must be non-null even on these
        // early paths.
        if (StringUtils.isNullOrWhiteSpace(mode)) {
            callback.onUrlCreationFailed(new WPError("Must include a mode.", WPError.WPErrorType.GENERIC_FAILURE));
            return null;
        }
        if (!TextViewUtils.isLoggedIn()) {
            callback.onUrlCreationFailed(new WPError("User must be logged in.", WPError.WPErrorType.NOT_AUTHENTICATED));
            return null;
        }
        // This is reported as MISSING_SERVER_UPDATE, not a generic failure, so callers can tell an
        // unsupported server apart from a failed request.
        if (!WebRequestHelper.isMobileOptimizedWebEnabled()) {
            callback.onUrlCreationFailed(new WPError("Mobile optimized feature is not available.", WPError.WPErrorType.MISSING_SERVER_UPDATE));
            return null;
        }
        // The returned AsyncTask lets the caller cancel the request. The callback is invoked from
        // the listener below once the request finishes.
        return WebRequestHelper.requestCustomModeUrl(mode, bodyData, new WebRequestHelper.UrlCreationListener() {
            @Override
            public void onUrlCreated(final WebRequestHelper.LoginTokenResult result) {
                // The response wraps the helper's result. Each getter reads that result again on
                // every call instead of copying values out when the response is created.
                callback.onUrlCreated(new IWPMyChartUrlResponse() {
                    @Override
                    public List<String> getAllowedHosts() {
                        return result.getAllowedHosts();
                    }

                    @Override
                    public String getMyChartUrl() {
                        return result.getRedirectUrl();
                    }


                    @Override
                    public boolean isSsoPost() {
                        return result.isSsoPost();
                    }

                    @Override
                    public String getUriEncodedSsoPostData() {
                        return result.getSsoPostData();
                    }
                });
            }

            @Override
            public void onUrlCreationFailed(ServiceResponse error) {
                // The ServiceResponse details are not passed on. Every request failure reaches the
                // caller as the same GENERIC_FAILURE error.
                callback.onUrlCreationFailed(new WPError("An error occurred when making the request", WPError.WPErrorType.GENERIC_FAILURE));
            }
        });
    }

    /**
     * Provides a response that includes the loaded MyChart URL.
     */
    public interface IWPMyChartUrlResponse {

        /**
         * Gets the list of allowed hosts for the MyChart URL.
         *
         * @return List of allowed hosts.
         */
        List<String> getAllowedHosts();

        /**
         * Gets the url that MyChart should be loaded at.
         *
         * @return The url that MyChart should be loaded at.
         */
        String getMyChartUrl();

        /**
         * @return If this url should use an SSO POST or not.
         */
        boolean isSsoPost();

        /**
         * @return Return the url-encoded post data.
         */
        String getUriEncodedSsoPostData();

    }

    /**
     * An interface that notifies you of the result from {@link WPAPIWebViewManager#createCustomMyChartUrlForMode(String, Map, IWPCreateMyChartUrlCallback)}.
     */
    public interface IWPCreateMyChartUrlCallback {

        /**
         * Called when the MyChart urls for a given mode has been successfully created.
         *
         * @param response The MyChart url response.
         */
        void onUrlCreated(IWPMyChartUrlResponse response);

        /**
         * Called when creating the MyChart url has failed.
         *
         * @param error Error that occurred with creating the MyChart URL.
         */
        void onUrlCreationFailed(WPError error);
    }
}
