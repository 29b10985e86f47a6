/*
 * Models one organization the user can log in to, in several roles: a Parcelable that survives
 * hand-offs between screens, the IPEOrganization and IPETheme that shared code asks for ids,
 * features, custom texts and colours, and a reader of phone-book XML. Static helpers pick the
 * server in use. A session's server comes first. Otherwise, in a branded app, one is built from
 * string resources, and it may be swapped for the phone-book entry with the same id, fetched while
 * the caller waits. Per-organization values (saved username, last-seen branding) live in
 * PreferenceStore under keys that end with the org id. Theme colours come from the session's
 * BrandingColors when this object is the session's server, else from a new BrandingColors built
 * with a statically kept context, which stays null until a context-taking method such as
 * createDefault or hasBrandingChanged has run.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingColors;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.Logger;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * An organization that the user can log in to: its id, name, server URL and branding. Entries come
 * from the phone book (or the custom server XML) and, in a branded app, from the app's branding.
 */
public class WebServer implements IParcelable, IPEOrganization, IPETheme {

    /**
     * Prefixes of preference keys; the org id is appended, so each organization keeps its own
     * saved username and last-seen branding.
     */
    private static final String PREF_USERNAME = "WebServer#username#";
    private static final String PREF_BRANDING = "WebServer#branding#";

    /**
     * Text fields start as "" and readFromXml stores only trimmed, non-null text, so getters,
     * equals and hashCode use them without null checks.
     */
    private String orgId = "";
    private String name = "";
    private String url = "";
    private String myChartBrandName = "";
    private String websiteName = "";
    private String loginPageUrl = "";
    private String imageId = "";
    private String loginIdLabel = "";
    private String passwordLabel = "";
    /**
     * Colours hold BrandingColors.unsetColor() until the XML gives a valid one; getDefaultColor
     * and shouldTurnOffToDoTheme test against that value.
     */
    private int loginAuthColor = BrandingColors.unsetColor();
    private int appColor = BrandingColors.unsetColor();
    /**
     * Parsed with Boolean.parseBoolean, so only "true" in any letter case sets them;
     * setAccountSettings and checkBiometricUsage can change them after reading.
     */
    private boolean secondaryLoginDisabled;
    private boolean biometricDisabled;
    /**
     * Final and filled in place by readFromXml and the parcel constructor; both getters return
     * this same list, not a copy, so changes made by callers reach it.
     */
    private final ArrayList<String> allowedHosts = new ArrayList<>();
    /**
     * Keyed by the child tag names inside customstrings; getCustomString looks texts up by the
     * OrganizationCustomString constant name.
     */
    private final HashMap<String, String> customStrings = new HashMap<>();

    /**
     * The application context, kept from the first call that passes a context, for the theme
     * colours (IPETheme has no context parameter).
     */
    private static Context sAppContext;

    /**
     * Creates an empty organization, to be filled by readFromXml.
     */
    public WebServer() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    private WebServer(Parcel in) {
        orgId = in.readString();
        name = in.readString();
        url = in.readString();
        myChartBrandName = in.readString();
        websiteName = in.readString();
        loginPageUrl = in.readString();
        imageId = in.readString();
        loginIdLabel = in.readString();
        passwordLabel = in.readString();
        loginAuthColor = in.readInt();
        appColor = in.readInt();
        // Must be the same length as the two-element array writeToParcel writes, or
        // readBooleanArray fails.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        secondaryLoginDisabled = flags[0];
        biometricDisabled = flags[1];
        in.readStringList(allowedHosts);
        // The class loader lets the bundle be rebuilt; a null bundle leaves customStrings empty.
        Bundle strings = in.readBundle(WebServer.class.getClassLoader());
        if (strings != null) {
            for (String key : strings.keySet()) {
                customStrings.put(key, strings.getString(key));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orgId);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(myChartBrandName);
        dest.writeString(websiteName);
        dest.writeString(loginPageUrl);
        dest.writeString(imageId);
        dest.writeString(loginIdLabel);
        dest.writeString(passwordLabel);
        dest.writeInt(loginAuthColor);
        dest.writeInt(appColor);
        // Both flags travel in one array; the parcel constructor takes index 0 as
        // secondaryLoginDisabled and index 1 as biometricDisabled.
        dest.writeBooleanArray(new boolean[]{secondaryLoginDisabled, biometricDisabled});
        dest.writeStringList(allowedHosts);
        // The map is copied into a Bundle entry by entry, and the parcel constructor reads it back
        // the same way.
        Bundle strings = new Bundle();
        for (Map.Entry<String, String> entry : customStrings.entrySet()) {
            strings.putString(entry.getKey(), entry.getValue());
        }
        dest.writeBundle(strings);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android finds this field by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<WebServer> CREATOR = new Parcelable.Creator<WebServer>() {
        @Override
        public WebServer createFromParcel(Parcel in) {
            return new WebServer(in);
        }

        @Override
        public WebServer[] newArray(int size) {
            return new WebServer[size];
        }
    };

    /**
     * Reads one organization entry of the phone book. Tag names are matched case-insensitively.
     */
    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Each child tag of the entry reaches the switch; paired cases accept either tag name for
        // one field, and tags with no case change nothing.
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "orgid":
                case "id":
                    orgId = nonNull(xpp.nextText());
                    break;
                case "name":
                    name = nonNull(xpp.nextText());
                    break;
                case "url":
                case "serverurl":
                    url = nonNull(xpp.nextText());
                    break;
                case "mychartbrandname":
                case "brandname":
                    myChartBrandName = nonNull(xpp.nextText());
                    break;
                case "websitename":
                    websiteName = nonNull(xpp.nextText());
                    break;
                case "loginpageurl":
                    loginPageUrl = nonNull(xpp.nextText());
                    break;
                case "imageid":
                case "logo":
                    imageId = nonNull(xpp.nextText());
                    break;
                case "loginidlabel":
                    loginIdLabel = nonNull(xpp.nextText());
                    break;
                case "passwordlabel":
                    passwordLabel = nonNull(xpp.nextText());
                    break;
                case "loginauthcolor":
                    // Empty or invalid colour text gives the unset colour instead of an exception.
                    loginAuthColor = parseColor(xpp.nextText());
                    break;
                case "appcolor":
                    appColor = parseColor(xpp.nextText());
                    break;
                case "secondarylogindisabled":
                    secondaryLoginDisabled = Boolean.parseBoolean(xpp.nextText());
                    break;
                case "biometricdisabled":
                    biometricDisabled = Boolean.parseBoolean(xpp.nextText());
                    break;
                case "allowedhosts":
                    XmlUtils.readStringList(xpp, XmlPullParser.START_TAG, allowedHosts, "allowedhosts");
                    break;
                case "customstrings":
                    // The current tag name is passed as the end tag, so readCustomStrings stops at
                    // the close of this element.
                    readCustomStrings(xpp, XmlUtils.getTagName(xpp));
                    break;
            }
        });
    }

    /**
     * Reads the organization's own texts: one child element per
     * {@link IPEOrganization.OrganizationCustomString} name, holding the text.
     */
    private void readCustomStrings(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Steps past the opening tag first. Each start tag inside becomes one key, and nextText
        // moves to that tag's end before the next step. A repeated key keeps its last text.
        int eventType = xpp.next();
        while (XmlUtils.isInElement(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String key = XmlUtils.getTagName(xpp);
                customStrings.put(key, nonNull(xpp.nextText()));
            }
            eventType = xpp.next();
        }
    }

    /**
     * Null becomes "" and other text is trimmed, so "  A1 " is stored as "A1".
     */
    private static String nonNull(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A colour is sent as "#RRGGBB", "RRGGBB" or "#AARRGGBB". Anything else leaves it unset.
     */
    private static int parseColor(String value) {
        // Example: "3366CC" becomes "#3366CC" and parses to an opaque colour; "#80FF0000" keeps
        // its alpha; "zz" makes parseColor throw and gives the unset colour.
        String color = nonNull(value);
        if (color.isEmpty()) {
            return BrandingColors.unsetColor();
        }
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException ex) {
            return BrandingColors.unsetColor();
        }
    }

    //region Current and default servers

    /**
     * The organization that a branded app is built for: its id from Branding_OrganizationID, its
     * URL from the custom server setting (a plain server URL) or from Branding_ServerUrl. When the
     * custom server setting names a phone book, its entry with that id is the organization.
     */
    @NonNull
    public static WebServer createDefault(@NonNull Context context) {
        // Keeps the application context for later theme-colour lookups.
        keepContext(context);
        WebServer server = new WebServer();
        server.orgId = context.getString(R.string.Branding_OrganizationID);
        server.name = context.getString(R.string.Branding_OrganizationName);
        server.myChartBrandName = context.getString(R.string.Branding_MyChartBrandName);
        server.websiteName = context.getString(R.string.Branding_WebsiteName);
        // The preference is read only when MyChartManager has a key for it; a null key counts as
        // no custom server.
        String customServer = MyChartManager.sPrefKeyCustomServer == null ? null
                : PreferenceStore.getStoredValue(MyChartManager.sPrefKeyCustomServer);
        // A plain custom URL, trimmed of spaces, wins only when no custom server XML is set. With
        // XML, the branding URL is used here and the phone book may replace the whole server
        // below.
        if (!StringUtils.isNullOrWhiteSpace(customServer) && !LoginPreferences.hasCustomServerXml()) {
            server.url = customServer.trim();
        } else {
            server.url = context.getString(R.string.Branding_ServerUrl);
        }
        // Waits for the phone book; when it has no entry with this id, the server built from
        // resources is returned, so the branding names stay.
        WebServer entry = LoginPreferences.hasCustomServerXml() ? readPhoneBookEntry(server.orgId) : null;
        return entry != null ? entry : server;
    }

    /**
     * Reads the phone book of the custom server setting on a background thread and waits for it:
     * the session's kept reply when there is one (ServiceRequest keeps replies by URL), else the
     * server's.
     * @return Its entry with the organization id, or null if it has none or can't be read.
     */
    @Nullable
    private static WebServer readPhoneBookEntry(String orgId) {
        // The first pass reads only the cached reply and the second asks the server, so a cached
        // match skips the network; a failure in one pass is logged and the next pass runs.
        for (boolean cacheOnly : new boolean[]{true, false}) {
            ServiceRequest<PagedResult<WebServer>> request = new ServiceRequest<>(null);
            request.setCacheOnly(cacheOnly);
            request.execute();
            try {
                // get() waits for the background request, so the calling thread is held until it
                // ends.
                Object phoneBook = request.get().getResponseObject();
                // A reply that is not a PagedResult is passed over; entries match only by exact
                // orgId.
                if (phoneBook instanceof PagedResult) {
                    for (Object entry : ((PagedResult<?>) phoneBook).getItems()) {
                        if (entry instanceof WebServer && orgId.equals(((WebServer) entry).orgId)) {
                            return (WebServer) entry;
                        }
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                Logger.getInstance().logError("phone book: " + e);
            }
        }
        return null;
    }

    /**
     * @return The default server of a branded app, or null in the unbranded app (which lets the user
     * choose from the phone book).
     */
    @Nullable
    public static WebServer getDefaultWebServer(@NonNull Context context) {
        if (!MyChartManager.isBrandedApp()) {
            return null;
        }
        return createDefault(context);
    }

    /**
     * @return The server a branded app logs in to without the login screen, or null in the
     * unbranded app.
     */
    @Nullable
    public static WebServer getCurrent(@NonNull Context context) {
        // Same result as getDefaultWebServer, so every call builds a new server and may read the
        // phone book.
        return getDefaultWebServer(context);
    }

    /**
     * @return The server of the current session if there is one, else the one of {@link #getCurrent(Context)}.
     */
    @Nullable
    public static WebServer getCurrentServer(@NonNull Context context) {
        // A session's server wins, even in a branded app.
        WebServer sessionServer = SessionStore.getServer();
        if (sessionServer != null) {
            return sessionServer;
        }
        return getCurrent(context);
    }

    /**
     * @return The server that pre-login pages (sign up, account recovery) go to; see {@link #getCurrentServer(Context)}.
     */
    @Nullable
    public static WebServer getServer(@NonNull Context context) {
        return getCurrentServer(context);
    }

    //endregion

    //region Identity

    @Override
    public String getIdentifier() {
        return orgId;
    }

    /**
     * @return The organization id.
     */
    public String getOrgId() {
        return orgId;
    }

    /**
     * @return The organization id, the key of the credentials stored for this server.
     */
    public String getId() {
        return orgId;
    }

    /**
     * @return The organization id, the tag of the credentials stored for this server.
     */
    public String getTag() {
        return orgId;
    }

    /**
     * @return The organization name shown in lists and on the login page.
     */
    public String getDisplayName() {
        // Falls back to the brand name when the name is empty. getMyChartBrandName falls back the
        // other way, so when both are empty each returns "".
        return TextUtil.isEmpty(name) ? myChartBrandName : name;
    }

    /**
     * @return The base URL of the organization's server.
     */
    public String getServerUrl() {
        return url;
    }

    /**
     * @return The host name of the server URL, or "" if it has none.
     */
    public String getHostname() {
        // Uri.parse does not throw on bad text; an empty or host-less URL gives a null host,
        // returned as "".
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    //endregion

    //region Branding

    @Override
    public String getMyChartBrandName() {
        return TextUtil.isEmpty(myChartBrandName) ? name : myChartBrandName;
    }

    @Override
    public String getWebsiteName() {
        return websiteName;
    }

    /**
     * @return The colour of the login screen, or {@link BrandingColors#unsetColor()}.
     */
    public int getLoginAuthColor() {
        return loginAuthColor;
    }

    /**
     * @return The colour of the screens after login, or {@link BrandingColors#unsetColor()}.
     */
    public int getAppColor() {
        return appColor;
    }

    /**
     * @return The app colour as "#RRGGBB", or "" if the server sets none.
     */
    public String getDefaultColor() {
        if (appColor == BrandingColors.unsetColor()) {
            return "";
        }
        // Masks off the alpha and pads to six hex digits: 0xFF0A1B2C gives "#0A1B2C".
        return String.format("#%06X", 0xFFFFFF & appColor);
    }

    /**
     * @return The path of the organization's logo on the server, or "".
     */
    public String getImageId() {
        return imageId;
    }

    /**
     * @return The logo bundled with the app, used when the server names no image.
     */
    public Bitmap loadLogo(@NonNull Context context) {
        Drawable logo = ContextCompat.getDrawable(context, R.drawable.wp_organization_logo);
        // Drawables without an intrinsic size report -1; clamping to 1 keeps createBitmap from
        // rejecting the size.
        int width = Math.max(1, logo.getIntrinsicWidth());
        int height = Math.max(1, logo.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        logo.setBounds(0, 0, width, height);
        logo.draw(canvas);
        return bitmap;
    }

    /**
     * Compares this server's branding with the one seen the last time it was shown, and stores it.
     * @return True if the branding differs from the last time.
     */
    public boolean hasBrandingChanged(@NonNull Context context) {
        keepContext(context);
        // Brand name, both colours and image id joined with "|", so a change in any one of them
        // changes the string.
        String branding = getMyChartBrandName() + "|" + loginAuthColor + "|" + appColor + "|" + imageId;
        String key = PREF_BRANDING + orgId;
        // Read before the write so the comparison sees the last stored value; the first call for
        // an organization finds "" and returns false.
        String previous = PreferenceStore.getString(key, "");
        PreferenceStore.putString(key, branding);
        return !TextUtil.isEmpty(previous) && !previous.equals(branding);
    }

    /**
     * @return The label of the login id field: the server's own, or the default one.
     */
    public String getLoginIdLabel(@NonNull Context context) {
        keepContext(context);
        return TextUtil.isEmpty(loginIdLabel) ? context.getString(R.string.wp_login_username) : loginIdLabel;
    }

    /**
     * @return The label of the password field: the server's own, or the default one.
     */
    public String getLoginPasswordLabel(@NonNull Context context) {
        return TextUtil.isEmpty(passwordLabel) ? context.getString(R.string.wp_login_password) : passwordLabel;
    }

    //endregion

    //region Login page

    /**
     * @return The server's login web page, or "" if the server has none (the native login box is
     * shown then).
     */
    public String getLoginPageUrl(@NonNull Context context) {
        // The context is not used; the value comes only from the XML.
        return loginPageUrl;
    }

    /**
     * @return The server's login web page as a Uri, or null if it has none.
     */
    @Nullable
    public Uri getLoginPageUri() {
        // Empty text gives null rather than an empty Uri.
        return TextUtil.isEmpty(loginPageUrl) ? null : Uri.parse(loginPageUrl);
    }

    /**
     * @return The hosts that the login web page may open in the app's browser prompt.
     */
    public ArrayList<String> getAllowedHostUrls() {
        return allowedHosts;
    }

    @Override
    public ArrayList<String> getOrganizationAllowedHosts() {
        return allowedHosts;
    }

    //endregion

    //region Saved user and secondary login

    /**
     * Saves the username the user logged in with, for the next login to this server.
     */
    public void saveUsername(String username) {
        // Null is saved as "", which hasSavedUsername reads as no username.
        PreferenceStore.putString(PREF_USERNAME + orgId, username == null ? "" : username);
    }

    public boolean hasSavedUsername() {
        return !TextUtil.isEmpty(getSavedUsername());
    }

    public String getSavedUsername() {
        return PreferenceStore.getString(PREF_USERNAME + orgId, "");
    }

    /**
     * Biometric login needs the username stored with the device credentials; without it the
     * biometric login of this server is turned off.
     */
    public void checkBiometricUsage() {
        // Only turns the flag on; a username stored later does not turn it back off here.
        if (TextUtil.isEmpty(DeviceCredentialStore.getUsernameFor(orgId))) {
            biometricDisabled = true;
        }
    }

    /**
     * Applies the settings that the login reply gives for the account on this server; null keeps
     * the current ones.
     */
    public void setAccountSettings(@Nullable AccountSettings settings) {
        if (settings != null) {
            secondaryLoginDisabled = settings.secondaryLoginDisabled;
            biometricDisabled = settings.biometricDisabled;
        }
    }

    public boolean isBiometricDisabled() {
        // Secondary login off also means biometric off, whatever biometricDisabled holds.
        return biometricDisabled || secondaryLoginDisabled;
    }

    public boolean isSecondaryLoginDisabled() {
        return secondaryLoginDisabled;
    }

    //endregion

    /**
     * The settings of the logged-in account that change how this server logs in: whether the
     * passcode and fingerprint logins (secondary logins) are turned off.
     */
    public static final class AccountSettings {
        private final boolean secondaryLoginDisabled;
        private final boolean biometricDisabled;

        public AccountSettings(boolean secondaryLoginDisabled, boolean biometricDisabled) {
            this.secondaryLoginDisabled = secondaryLoginDisabled;
            this.biometricDisabled = biometricDisabled;
        }
    }

    //region IPEOrganization and IPETheme

    @Override
    public IPETheme getTheme() {
        // The same object serves as organization and as theme.
        return this;
    }

    /**
     * A feature is available when the server of the current session reports the feature of the
     * same name as enabled; names are compared without case and underscores (TO_DO is TODO). A
     * feature that the server reports under no flag is not gated by the server.
     */
    @Override
    public boolean isFeatureAvailable(SupportedFeature feature) {
        // Without an authenticate response there is no session, so every feature reads as
        // unavailable.
        if (feature == null || SessionStore.getAuthenticateResponse() == null) {
            return false;
        }
        String name = feature.name().replace("_", "");
        // The three enums are searched in this order and the first name match decides; a name
        // found in two enums takes the earlier enum's answer.
        for (AuthenticateResponse.MyChartFeature myChartFeature : AuthenticateResponse.MyChartFeature.values()) {
            if (myChartFeature.name().replace("_", "").equalsIgnoreCase(name)) {
                return SessionStore.isFeatureEnabled(myChartFeature);
            }
        }
        for (AuthenticateResponse.UserFeature userFeature : AuthenticateResponse.UserFeature.values()) {
            if (userFeature.name().replace("_", "").equalsIgnoreCase(name)) {
                return SessionStore.hasFeature(userFeature);
            }
        }
        for (AuthenticateResponse.PatientFeature patientFeature : AuthenticateResponse.PatientFeature.values()) {
            if (patientFeature.name().replace("_", "").equalsIgnoreCase(name)) {
                return SessionStore.hasPatientFeature(patientFeature);
            }
        }
        // A name that none of the enums has counts as available.
        return true;
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString customStringType, Map<String, String> params) {
        // A missing text gives "", not an unfilled template.
        String text = customStrings.get(customStringType.name());
        if (text == null) {
            return "";
        }
        // Named values replace their "{name}" placeholders.
        if (params != null) {
            // Example: "{count} new" with count=3 gives "3 new". A null value inserts "", and
            // placeholders with no matching param stay as written.
            for (Map.Entry<String, String> param : params.entrySet()) {
                text = text.replace("{" + param.getKey() + "}", param.getValue() == null ? "" : param.getValue());
            }
        }
        return text;
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString customStringType) {
        // Without params, placeholders stay in the returned text.
        return getCustomString(context, customStringType, null);
    }

    private static void keepContext(Context context) {
        // Only the first non-null context is kept and later ones never replace it; the application
        // context is preferred, so the static field holds no activity.
        if (sAppContext == null && context != null) {
            sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private BrandingColors colors() {
        // Compares by identity, not equals: an equal copy, such as one rebuilt from a parcel, gets
        // new colours.
        if (SessionStore.getServer() == this && SessionStore.getServerColors() != null) {
            return SessionStore.getServerColors();
        }
        // Builds a new BrandingColors on every colour call, from whatever keepContext stored,
        // which is null until then.
        return new BrandingColors(sAppContext, this);
    }

    @Override
    public int getTintColor() {
        return colors().getTintColor();
    }

    @Override
    public int getBackgroundColor() {
        return colors().getBackgroundColor();
    }

    @Override
    public int getSubtitleColor() {
        return colors().getSubtitleColor();
    }

    @Override
    public int getPrimaryHeaderTextColor() {
        return colors().getPrimaryHeaderTextColor();
    }

    @Override
    public int getSecondaryHeaderTextColor() {
        return colors().getSecondaryHeaderTextColor();
    }

    @Override
    public int getPositiveButtonColor() {
        return colors().getPositiveButtonColor();
    }

    @Override
    public int getNegativeButtonColor() {
        return colors().getNegativeButtonColor();
    }

    @Override
    public int getInconclusiveButtonColor() {
        return colors().getInconclusiveButtonColor();
    }

    @Override
    public int getInformationalBannerColor() {
        return colors().getInformationalBannerColor();
    }

    @Override
    public boolean shouldTurnOffToDoTheme(Context context) {
        // The context is unused; the result is true exactly when no app colour was given.
        return appColor == BrandingColors.unsetColor();
    }

    //endregion

    @Override
    public boolean equals(Object o) {
        // Identity is the org id alone, so entries with the same id but different URLs or branding
        // are equal and hash alike.
        return o instanceof WebServer && orgId.equals(((WebServer) o).orgId);
    }

    @Override
    public int hashCode() {
        return orgId.hashCode();
    }
}
