package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.TermsConditionsType;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.util.List;
import java.util.Locale;

/**
 * Helper class for Login Preferences
 */
public final class LoginPreferences {

    /** Save if the server given does not already exist **/
    static void saveWebServer(WebServer webServer) {
        if (webServer != null) {
            // Entries are keyed by organization id, not by URL.
            addWebServerUrl(webServer.getOrgId());
        }
    }

    /** Add a webserver entry to the stored list if it is not already present. **/
    static void addWebServerUrl(String domainName) {
        if (!TextUtil.isEmpty(domainName)) {
            String webServers = PreferenceStore.getString("Preference_Webservers", "");
            // Each entry is appended followed by "^". For example, adding "abc" to "" stores
            // "abc^". The preference is written back even when nothing was added.
            if (!TextUtil.containsSplitValue(webServers, "^", domainName, true)) {
                webServers += domainName + "^";
            }
            PreferenceStore.putString("Preference_Webservers", webServers);
        }
    }

    /**
     * Save choice of SecondaryLoginMethod
     * @param method         The SecondaryLoginMethod
     */
    static void saveSecondaryLoginMethod(LoginActivity.SecondaryLoginMethod method) {
        PreferenceStore.putInt("secondaryLoginMethod", method.getIntValue());
    }

    /**
     * @return       The saved SecondaryLoginMethod
     */
    static LoginActivity.SecondaryLoginMethod loadSecondaryLoginMethod() {
        // When nothing is stored, the value 0 is used.
        return LoginActivity.SecondaryLoginMethod.toSecondaryLoginMethod(
                PreferenceStore.getInt("secondaryLoginMethod", 0));
    }

    /**
     * Clear choice of SecondaryLoginMethod
     */
    static void clearSecondaryLoginMethod() {
        PreferenceStore.remove("secondaryLoginMethod");
    }

    /**
     * @return True if there is a custom server xml file name stored under {@link epic.mychart.android.library.customobjects.MyChartManager#sPrefKeyCustomServer}
     */
    public static boolean hasCustomServerXml() {
        String custServer = PreferenceStore.getStoredValue(MyChartManager.sPrefKeyCustomServer);
        if (!StringUtils.isNullOrWhiteSpace(custServer)) {
            // Only the last path segment is checked, case-insensitively. For example,
            // ".../servers.XML" counts, but ".../servers.xml/x" does not.
            String fileName = Uri.parse(custServer).getLastPathSegment();
            if (!StringUtils.isNullOrWhiteSpace(fileName) && fileName.toLowerCase(Locale.US).endsWith(".xml")) {
                return true;
            }
        }
        return false;
    }

    /** Get all webservers from PreferenceStore. **/
    static String getWebServerList(Context context) {
        if (MyChartManager.isBrandedApp()) {
            // Branded apps write their branding organization id into the stored list on every
            // read, so this getter also updates preferences.
            addWebServerUrl(context.getString(R.string.Branding_OrganizationID));
        }
        return PreferenceStore.getString("Preference_Webservers", "");
    }

    /** Get a list of all webserver entries from PreferenceStore. **/
    static List<String> getWebServerUrls(Context context) {
        return TextViewUtils.splitString(getWebServerList(context), "^".charAt(0));
    }

    static void saveWebServers(List<WebServer> webServers) {
        // This replaces the whole stored list, using the same trailing-caret format as
        // addWebServerUrl. An empty list stores "".
        StringBuilder builder = new StringBuilder();
        for (WebServer webServer : webServers) {
            builder.append(webServer.getOrgId());
            builder.append('^');
        }

        PreferenceStore.putString("Preference_Webservers", builder.toString());
    }

    /**
     * Clears what one login attempt stored: the secondary login method it used.
     */
    static void reset() {
        clearSecondaryLoginMethod();
    }

    /**
     * @return True if requires TermsAcceptance
     */
    public static boolean requiresTermsAcceptance() {
        TermsConditionsType termsType = SessionStore.getTermsConditions();
        // Only these three terms states need acceptance; every other state returns false.
        switch (termsType) {
            case PROXYDISCLAIMERONLY:
            case NEWTERMS:
            case UPDATEDTERMS:
                return true;
            default:
                return false;
        }
    }
}
