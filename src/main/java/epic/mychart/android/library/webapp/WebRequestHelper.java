/*
 * Requests a single sign-on URL for a mobile-optimized page and gives the host control over the
 * web views' cookies and headers. requestUrlWithMode builds the GetMyChartLoginToken XML body with
 * buildLoginTokenRequest and writeParameter, then sends it through a ServiceRequest. The reply is
 * parsed into a LoginTokenResult, whose readFromXml fills in the URL, the POST flag, the POST
 * parameters and the allowed hosts. The request's callback then passes the result to a
 * UrlCreationListener and treats a missing URL as a failure. The cookie and header methods keep no
 * state and only forward to the two manager singletons.
 */
package epic.mychart.android.library.webapp;

import android.net.Uri;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.mychartweb.CookieWhiteListManager;
import com.brivitra.patientengagement.core.mychartweb.HttpHeaderFieldsManager;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens mobile-optimized (MO) web pages inside a session: asks the server for a login token
 * (single sign-on) URL for a page's mode, and keeps the cookies and HTTP headers the host allows
 * in the library's web views.
 */
public final class WebRequestHelper
{
    /** The access type of a login token requested by the mobile app. */
    private static final String ACCESS_TYPE_MOBILE = "2";

    private WebRequestHelper() {
    }

    /**
     * Receives the outcome of a login token request.
     */
    public interface UrlCreationListener
    {
        /**
         * @param result The page's URL and how to open it.
         */
        void onUrlCreated(LoginTokenResult result);

        /**
         * @param response The failed response.
         */
        void onUrlCreationFailed(ServiceResponse response);
    }

    /**
     * The server's reply to a login token request: {@link #getRedirectUrl()} is the page's single
     * sign-on URL, {@link #getAllowedHosts()} the hosts the page may navigate to,
     * {@link #isSsoPost()} whether the URL must be opened with a POST, and
     * {@link #getSsoPostData()} the URI-encoded data of that POST.
     */
    public static class LoginTokenResult implements XmlParsable
    {
        /**
         * Stays null until readFromXml sees a RedirectURL element; the request's callback treats a
         * null or empty URL as a failed request.
         */
        private String mRedirectUrl;
        /**
         * Stays false when the reply has no IsSSOPost element; any text other than "true" in any
         * case also parses as false.
         */
        private boolean mSsoPost;
        /**
         * Filled in document order by readParameters, and getSsoPostData encodes the pairs in that
         * same order.
         */
        private final List<Parameter> mSsoParameters = new ArrayList<>();
        private final List<String> mAllowedHosts = new ArrayList<>();

        public LoginTokenResult() {
        }

        @Override
        public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
            // Starts on the event after the caller's start tag and loops until
            // XmlUtils.isInElement reports the end tag. Tag names are lower-cased so they match in
            // any case, and elements with other names are ignored while their children are still
            // visited.
            int eventType = xpp.next();
            while (XmlUtils.isInElement(xpp, eventType, endTag)) {
                if (eventType == XmlPullParser.START_TAG) {
                    switch (TextUtil.toLowerSafe(XmlUtils.getTagName(xpp))) {
                        case "redirecturl":
                            mRedirectUrl = xpp.nextText();
                            break;
                        case "isssopost":
                            mSsoPost = Boolean.parseBoolean(xpp.nextText());
                            break;
                        case "ssoparams":
                            // readParameters consumes events up to the SSOParams end tag, so the
                            // next() below resumes after that block.
                            readParameters(xpp, "SSOParams");
                            break;
                        case "allowedhosts":
                            XmlUtils.readStringList(xpp, eventType, mAllowedHosts, "AllowedHosts");
                            break;
                    }
                }
                eventType = xpp.next();
            }
        }

        /**
         * Keeps the Name and Value texts until a Parameter end tag, then adds the pair only if a
         * name was seen and clears both. For example,
         * <Parameter><Name>a</Name><Value>1</Value></Parameter><Parameter><Value>2</Value></Parameter>
         * yields the single pair (a, 1). A Parameter with a Name but no Value adds (name, null).
         */
        private void readParameters(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
            String name = null;
            String value = null;
            int eventType = xpp.next();
            while (XmlUtils.isInElement(xpp, eventType, endTag)) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = TextUtil.toLowerSafe(XmlUtils.getTagName(xpp));
                    if ("name".equals(tag)) {
                        name = xpp.nextText();
                    } else if ("value".equals(tag)) {
                        value = xpp.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG && name != null
                        && "parameter".equalsIgnoreCase(XmlUtils.getTagName(xpp))) {
                    mSsoParameters.add(new Parameter(name, value));
                    name = null;
                    value = null;
                }
                eventType = xpp.next();
            }
        }

        /** @return The page's single sign-on URL. */
        public String getRedirectUrl() {
            return mRedirectUrl;
        }

        /** @return The hosts the page may navigate to. */
        public List<String> getAllowedHosts() {
            return mAllowedHosts;
        }

        /** @return True if the URL must be opened with a POST of {@link #getSsoPostData()}. */
        public boolean isSsoPost() {
            return mSsoPost;
        }

        /** @return The URI-encoded data of the single sign-on POST, or "" when there is none. */
        public String getSsoPostData() {
            // Builds the POST body as a URI query, percent-encoding each pair and joining the
            // pairs with & in list order; (a, 1) followed by (b, x) gives "a=1&b=x".
            Uri.Builder builder = new Uri.Builder();
            for (Parameter parameter : mSsoParameters) {
                builder.appendQueryParameter(parameter.getName(), parameter.getValue());
            }
            String query = builder.build().getEncodedQuery();
            // With no parameters the builder has no query and getEncodedQuery returns null, which
            // becomes "" here.
            return query == null ? "" : query;
        }
    }

    //region Login token

    /**
     * @return True if the server offers mobile-optimized web pages.
     */
    public static boolean isMobileOptimizedWebEnabled() {
        return SessionStore.isWebAppEnabled();
    }

    /**
     * @param isLoggedIn Whether a user is logged in.
     * @return True if a logged-in user may jump to mobile-optimized pages outside a patient's
     * record.
     */
    public static boolean isMobileOptimizedJumpEnabled(boolean isLoggedIn) {
        // All three must hold: the caller says a user is logged in, the session has web apps
        // enabled, and the 2018 feature flag for jumps is set.
        return isLoggedIn && isMobileOptimizedWebEnabled()
                && SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.NPP_MOBILE_OPTIMIZED_JUMP);
    }

    /**
     * Requests the single sign-on URL of a page for the current patient.
     * @param mode The page's mode.
     * @param bodyData The parameters of the page.
     * @param listener Receives the result on the main thread.
     * @return The running request.
     */
    public static AsyncTask requestCustomModeUrl(String mode, Map<String, String> bodyData, UrlCreationListener listener) {
        // Passes "" as the organization, so buildLoginTokenRequest sends IsExternal false, and
        // uses the session's local user index as the patient.
        return requestUrlWithMode(mode, "", bodyData, SessionStore.getLocalUserIndex(), listener);
    }

    /**
     * Requests the single sign-on URL of a page.
     * @param mode The page's mode, for example "familyaccess".
     * @param orgId The organization of an external (linked) record, or "" for the logged-in one.
     * @param parameters The parameters of the page.
     * @param patientIndex The patient whose record the page shows.
     * @param listener Receives the result on the main thread.
     * @return The running request, or null if the body could not be built (the listener has been
     * told).
     */
    public static AsyncTask requestUrlWithMode(String mode, String orgId, Map<?, ?> parameters, int patientIndex,
                                               final UrlCreationListener listener) {
        // Once the request is sent, this callback is the only path to the listener. A reply
        // without a redirect URL goes to onUrlCreationFailed with an empty ServiceResponse instead
        // of reaching onUrlCreated.
        ServiceRequest<LoginTokenResult> request = new ServiceRequest<>(new ResponseCallback<LoginTokenResult>() {
            @Override
            public void onResponse(LoginTokenResult result) {
                if (result == null || TextUtil.isEmpty(result.getRedirectUrl())) {
                    listener.onUrlCreationFailed(new ServiceResponse());
                } else {
                    listener.onUrlCreated(result);
                }
            }

            @Override
            public void onError(ServiceResponse response) {
                listener.onUrlCreationFailed(response);
            }
        });
        // The request's version is set before sending and is the same version that
        // buildLoginTokenRequest builds the body with.
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2015_Service);
        try {
            // The body is built before sendRequest runs, so an IOException from either the XML
            // writer or the send lands in the catch below.
            request.sendRequest("GetMyChartLoginToken", buildLoginTokenRequest(mode, orgId, parameters),
                    LoginTokenResult.class, "GetMyChartLoginTokenResponse", patientIndex);
        } catch (IOException e) {
            // On this failure the listener is called at once, on the calling thread rather than
            // through the callback, and the null return tells the caller there is no running task.
            listener.onUrlCreationFailed(new ServiceResponse(e));
            return null;
        }
        return request;
    }

    /**
     * Writes the body in a fixed order: Mode, then Parameters (the caller's pairs followed by
     * lang), then Access, WebsiteName, IsExternal and OrgID. With mode "familyaccess", parameters
     * {csn=5} and orgId "", it writes the parameters csn=5 and lang, IsExternal false and an empty
     * OrgID. The same call with orgId "X" writes IsExternal true and OrgID X.
     */
    private static String buildLoginTokenRequest(String mode, String orgId, Map<?, ?> parameters) throws IOException {
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2015_Service);
        builder.startDocument();
        builder.startElement("GetMyChartLoginTokenRequest");
        builder.writeElement("Mode", mode);
        builder.startElement("Parameters");
        if (parameters != null) {
            for (Map.Entry<?, ?> entry : parameters.entrySet()) {
                // Keys and values become text through String.valueOf, and a null value is sent as
                // an empty Value rather than the text "null".
                writeParameter(builder, String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        // lang is always appended after the caller's entries, so a caller's own lang key is also
        // sent, as a second Parameter.
        writeParameter(builder, "lang", LocaleUtil.getLocaleString());
        builder.endElement("Parameters");
        builder.writeElement("Access", ACCESS_TYPE_MOBILE);
        // A missing website name is sent as an empty element.
        builder.writeElement("WebsiteName", TextUtil.nullToEmpty(SessionStore.getWebsiteName()));
        boolean isExternal = !TextUtil.isEmpty(orgId);
        builder.writeElement("IsExternal", Boolean.toString(isExternal));
        builder.writeElement("OrgID", isExternal ? orgId : "");
        builder.endElement("GetMyChartLoginTokenRequest");
        builder.endDocument();
        return builder.toString();
    }

    private static void writeParameter(XmlRequestBuilder builder, String name, String value) throws IOException {
        builder.startElement("Parameter");
        builder.writeElement("Name", name);
        builder.writeElement("Value", value);
        builder.endElement("Parameter");
    }

    //endregion

    //region Cookies and headers

    /** Lets the web views keep a cookie. */
    public static void addCookieToWhitelist(String cookie) {
        // This and the methods below keep no state of their own and only forward to the manager
        // returned by getInstance().
        CookieWhiteListManager.getInstance().addCookieToWhiteList(cookie);
    }

    /** Stops keeping a cookie. */
    public static void removeCookieFromWhitelist(String cookie) {
        CookieWhiteListManager.getInstance().removeCookieFromWhiteList(cookie);
    }

    /** Stops keeping every host cookie. */
    public static void clearWhitelistedCookies() {
        CookieWhiteListManager.getInstance().clearAllCookiesFromWhiteList();
    }

    /** @return A copy of the kept cookies. */
    public static Set<String> getWhitelistedCookies() {
        return CookieWhiteListManager.getInstance().getCookiesInWhiteList();
    }

    /**
     * Adds an HTTP header to the web views' requests.
     * @return False if the header is not allowed or the name or value is blank.
     */
    public static boolean setHttpHeader(String name, String value) {
        return HttpHeaderFieldsManager.getInstance().setHttpHeaderField(name, value);
    }

    /** Removes an HTTP header. */
    public static void removeHttpHeader(String name) {
        HttpHeaderFieldsManager.getInstance().removeHttpHeaderField(name);
    }

    /** Removes every HTTP header the host added. */
    public static void clearHttpHeaders() {
        HttpHeaderFieldsManager.getInstance().removeAllHttpHeaderFields();
    }

    /** @return A copy of the HTTP headers the host added. */
    public static Map<String, String> getHttpHeaders() {
        return HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields();
    }

    /** @return True if the host may add the HTTP header. */
    public static boolean isHttpHeaderAllowed(String name) {
        return HttpHeaderFieldsManager.getInstance().isHttpHeaderFieldAllowed(name);
    }

    //endregion
}
