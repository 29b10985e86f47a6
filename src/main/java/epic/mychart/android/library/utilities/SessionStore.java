/*
 * Keeps one process-wide login session in static fields that every screen reads.
 * setAuthenticateResponse and setPatientAccesses build the patient list. switchUserContext moves
 * the current index within it, and the per-patient feature, account and photo helpers all act on
 * the entry at that index. Server feature checks test bits in the login reply's feature masks, and
 * the color getters fall back from a stored hex value to the branding colors to fixed platform
 * colors. The value map and patient list are only touched inside methods that hold the class lock;
 * the other fields are plain statics.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.IPEOrganization;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuthenticateResponse.AccessFeature;
import epic.mychart.android.library.general.AuthenticateResponse.MyChartFeature;
import epic.mychart.android.library.general.AuthenticateResponse.PatientFeature;
import epic.mychart.android.library.general.AuthenticateResponse.PreferenceFeature;
import epic.mychart.android.library.general.AuthenticateResponse.UserFeature;
import epic.mychart.android.library.general.AuthenticateResponse.WebFeature;
import epic.mychart.android.library.general.BrandingColors;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsConditionsType;
import epic.mychart.android.library.prelogin.AuthenticationService.LoginResult;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.CommunityUtils.CommunityStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the logged-in session: the authenticate response (the user), the patients the user may
 * access with the one currently selected, the organization's server and branding values, and
 * session values by key ("keep_sTicket" for the ticket, for example). Everything is dropped by
 * {@link #clear()} on logout.
 */
public final class SessionStore
{
    /** Broadcast sent after the current patient changed. */
    public static final String ACTION_PATIENT_CHANGED = "epic.mychart.android.library.utilities.SessionStore.PATIENT_CHANGED";

    /**
     * Free-form session values by key. A value may be any object, and getValue turns it into text
     * with toString, so a stored Boolean reads back as "true" or "false".
     */
    private static final Map<String, Object> sValues = new HashMap<>();
    /**
     * Patients in display order. An entry's position is its local index, which setPatientAccesses
     * also writes into the entry and which sCurrentIndex points into.
     */
    private static final List<PatientAccess> sAccounts = new ArrayList<>();
    /**
     * Null means no login; every server feature check then returns false.
     */
    private static AuthenticateResponse sAuthenticateResponse;
    /**
     * Replaced only by saveWebServer; clear() leaves it as is, so getPatientUsername and getServer
     * still read it after clear.
     */
    private static WebServer sServer;
    /**
     * Derived from sServer in saveWebServer; clear() nulls it, so the color getters fall back to
     * fixed colors.
     */
    private static BrandingColors sServerColors;
    /**
     * Position in sAccounts of the current patient. It is reset to 0 even when the list is empty,
     * and then getAccount(0) returns null, so the current-patient helpers return null, "" or
     * false.
     */
    private static int sCurrentIndex;
    private static boolean sRefreshAllHomeAlerts;
    /**
     * Replaced whole, never changed in place, by setUpcomingApptLinks and clear.
     */
    private static HashMap<String, CustomFeature> sUpcomingApptLinks = new HashMap<>();

    /**
     * All members are static, so the class is never instantiated.
     */
    private SessionStore() {
    }

    //region Values

    /**
     * Stores a session value.
     */
    public static synchronized void putValue(String key, Object value) {
        // HashMap accepts a null value; the key then still counts for contains while getValue
        // returns null.
        sValues.put(key, value);
    }

    /** Same as {@link #putValue(String, Object)}. */
    public static void put(String key, String value) {
        putValue(key, value);
    }

    /** Same as {@link #putValue(String, Object)}. */
    public static void put(String key, boolean value) {
        // The boolean is boxed, so getBoolean gets a Boolean back and returns it without parsing
        // text.
        putValue(key, value);
    }

    /**
     * @return The session value as text, or null.
     */
    public static synchronized String getValue(String key) {
        Object value = sValues.get(key);
        // A missing key and a stored null both give null; anything else gives its toString, so an
        // object stored by setCommunityStatus comes back as whatever its toString returns.
        return value == null ? null : value.toString();
    }

    /**
     * @return True if a session value is stored under the key.
     */
    public static synchronized boolean contains(String key) {
        // Also true for a key stored with a null value.
        return sValues.containsKey(key);
    }

    private static synchronized boolean getBoolean(String key) {
        Object value = sValues.get(key);
        // Non-Boolean values are parsed as text, ignoring case: "TRUE" gives true, while "yes"
        // gives false. A missing key becomes the text "null", which also gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Drops the whole session.
     */
    public static synchronized void clear() {
        sValues.clear();
        sAccounts.clear();
        sAuthenticateResponse = null;
        sServerColors = null;
        sCurrentIndex = 0;
        sRefreshAllHomeAlerts = false;
        // A new map rather than clearing the old one, so a map handed out earlier by
        // getUpcomingApptLinks is not emptied under its caller.
        sUpcomingApptLinks = new HashMap<>();
    }

    //endregion

    //region User and login

    /**
     * Keeps the reply of a login; the user becomes the first patient when the user is one.
     */
    public static synchronized void setAuthenticateResponse(AuthenticateResponse response) {
        sAuthenticateResponse = response;
        // Any earlier patient list belongs to the previous reply, so it is dropped even when
        // response is null.
        sAccounts.clear();
        sCurrentIndex = 0;
        // A user who is not a patient leaves the list empty until setPatientAccesses fills it.
        if (response != null && response.isPatient()) {
            sAccounts.add(new PatientAccess(response));
        }
    }

    /**
     * @return The reply of the login, or null when nobody logged in.
     */
    public static AuthenticateResponse getAuthenticateResponse() {
        return sAuthenticateResponse;
    }

    /** Same as {@link #getAuthenticateResponse()}. */
    public static AuthenticateResponse getUser() {
        return sAuthenticateResponse;
    }

    /** Same as {@link #getAuthenticateResponse()}. */
    public static AuthenticateResponse getCurrentUser() {
        return sAuthenticateResponse;
    }

    /**
     * @return True if a user has logged in and is authenticated.
     */
    public static boolean isLoggedIn() {
        // A stored reply alone is not enough; its own authenticated flag must also be set.
        return sAuthenticateResponse != null && sAuthenticateResponse.isAuthenticated();
    }

    /**
     * @return The status of the last login, or null.
     */
    public static LoginResult getLoginStatus() {
        return sAuthenticateResponse == null ? null : sAuthenticateResponse.getServerStatus();
    }

    /**
     * @return The login method (ticket type number) of the session, or null.
     */
    public static String getSelectedMethod() {
        // Read from the value map. It is null until something stores this key with putValue, since
        // nothing in this class writes it.
        return getValue("keep_selectedmethod");
    }

    /**
     * @return The session's ticket.
     */
    public static String getSessionToken() {
        return getValue("keep_sTicket");
    }

    /**
     * @return The local index of the current patient, the session whose data requests load.
     */
    public static int getCurrentSession() {
        return getLocalUserIndex();
    }

    /**
     * @return The user's account id, or "".
     */
    public static String getUserAccountId() {
        // Gives "" rather than null, so isProxyContext can compare ids without a null check.
        return sAuthenticateResponse == null ? "" : sAuthenticateResponse.getAccountId();
    }

    /**
     * @return The username the user logged in with.
     */
    public static String getPatientUsername() {
        // Comes from the saved server, not from the login reply, and is "" when no server was
        // saved.
        return sServer == null ? "" : sServer.getSavedUsername();
    }

    /**
     * @return True if the user logged in through the organization's SAML page.
     */
    public static boolean isLoggedInWithSaml() {
        // False when the key was never stored.
        return getBoolean("keep_samllogin");
    }

    /**
     * @return True if the user may mark the device as trusted in two-factor login.
     */
    public static boolean isTrustedDeviceAllowed() {
        return sAuthenticateResponse != null && sAuthenticateResponse.isAllowTrustedDevices();
    }

    /**
     * @return The two-factor status of the login, or null.
     */
    public static AuthenticateResponse.TwoFactorStatus getTwoFactorStatus() {
        return sAuthenticateResponse == null ? null : sAuthenticateResponse.getTwoFactorStatus();
    }

    /**
     * @return The two-factor destinations the server allows, or null.
     */
    public static String getTwoFactorOptions() {
        return sAuthenticateResponse == null ? null : sAuthenticateResponse.getTwoFactorAllowedDestinations();
    }

    /**
     * @return The terms the server asked the user to accept ("showterms"); NONE without a login.
     */
    public static TermsConditionsType getTermsConditions() {
        return TermsConditionsType.fromServerValue(sAuthenticateResponse == null ? null : sAuthenticateResponse.getShowTerms());
    }

    /**
     * Saves the user's consent status for community (linked organizations) data.
     */
    public static void setCommunityStatus(CommunityStatus status) {
        // Stores the object itself, not its text.
        putValue("keep_communitystatus", status);
    }

    //endregion

    //region Patients

    /**
     * Replaces the patients the user may access and selects the first one. A user who is a
     * patient stays first in the list even when the server lists only the proxy accesses.
     */
    public static synchronized void setPatientAccesses(List<PatientAccess> accesses) {
        PatientAccess self = null;
        // accesses must be non-null, because it is iterated here and passed to addAll below.
        if (sAuthenticateResponse != null && sAuthenticateResponse.isPatient()) {
            self = new PatientAccess(sAuthenticateResponse);
            for (PatientAccess access : accesses) {
                // The server's list already holds the user, so the user is not added twice. For
                // example, with user "A": a server list [A, B] keeps [A, B], while [B] becomes [A,
                // B].
                if (access.getAccountId().equals(self.getAccountId())) {
                    self = null;
                    break;
                }
            }
        }
        sAccounts.clear();
        if (self != null) {
            sAccounts.add(self);
        }
        sAccounts.addAll(accesses);
        // Rewrites every entry's patient index to its position, e.g. [self, B, C] get 0, 1, 2, so
        // indexes kept in entries match getAccount.
        for (int i = 0; i < sAccounts.size(); i++) {
            sAccounts.get(i).setPatientIndex(i);
        }
        // Selection returns to the first entry whatever was selected before; unlike
        // switchUserContext, no broadcast is sent.
        sCurrentIndex = 0;
    }

    /**
     * @return A copy of the list of patients.
     */
    public static synchronized List<PatientAccess> getAccounts() {
        // The copy lets callers iterate without the lock. The entries themselves are shared, so
        // setting a photo through one changes the stored patient.
        return new ArrayList<>(sAccounts);
    }

    /**
     * @return The number of patients.
     */
    public static synchronized int getAccountCount() {
        return sAccounts.size();
    }

    /** Same as {@link #getAccountCount()}. */
    public static int getPatientCount() {
        return getAccountCount();
    }

    /**
     * @return The patient at the index, or null.
     */
    public static synchronized PatientAccess getAccount(int index) {
        // -1, any index past the end, and every index on an empty list give null rather than
        // throwing.
        return index >= 0 && index < sAccounts.size() ? sAccounts.get(index) : null;
    }

    /**
     * @return The patient with the account id, or null.
     */
    public static synchronized PatientAccess getAccountById(String accountId) {
        for (PatientAccess access : sAccounts) {
            // This is a linear scan that returns the first match. A null accountId matches
            // nothing, which relies on stored ids being non-null.
            if (access.getAccountId().equals(accountId)) {
                return access;
            }
        }
        return null;
    }

    /**
     * @return The account id of the patient at the index, or "".
     */
    public static String getAccountId(int index) {
        PatientAccess access = getAccount(index);
        return access == null ? "" : access.getAccountId();
    }

    /**
     * @return The index of the patient, or -1.
     */
    public static synchronized int indexOfAccount(IWPPatient patient) {
        // Matches with PatientAccess's equals against the given patient, and gives -1 when no
        // entry matches.
        return sAccounts.indexOf(patient);
    }

    /**
     * @return The current patient, or null.
     */
    public static PatientAccess getCurrentAccount() {
        // Reads the index without the lock; getAccount then bounds-checks it under the lock.
        return getAccount(sCurrentIndex);
    }

    /** Same as {@link #getCurrentAccount()}. */
    public static PatientAccess getCurrentPatient() {
        return getCurrentAccount();
    }

    /**
     * @return The current patient's account id, or "".
     */
    public static String getCurrentAccountId() {
        return getAccountId(sCurrentIndex);
    }

    /**
     * @return The local index of the current patient.
     */
    public static int getLocalUserIndex() {
        return sCurrentIndex;
    }

    /**
     * @return True if the patient at the index is not the user.
     */
    public static boolean isProxyContext(int index) {
        PatientAccess access = getAccount(index);
        if (access == null) {
            return false;
        }
        // An out-of-range index counts as not proxy. For example, with user "A", an entry "B" that
        // is not marked self-proxy is proxy. Without a login the user id is "", so every entry
        // that is not self-proxy counts as proxy.
        return !access.getAccountId().equals(getUserAccountId()) && !access.isSelfProxy();
    }

    /**
     * Makes the patient at the index the current one and tells the app's screens.
     */
    public static void switchUserContext(Context context, int index) {
        // The check and the write share one lock, so the index can't go out of range between them.
        synchronized (SessionStore.class) {
            if (index < 0 || index >= sAccounts.size()) {
                // An invalid index changes nothing and sends no broadcast. Switching to the index
                // already current still broadcasts.
                return;
            }
            sCurrentIndex = index;
        }
        // Sent after the lock is released, so receivers never wait on it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PATIENT_CHANGED));
    }

    /**
     * Drops the cached photo of the patient at the index.
     */
    public static void clearPhoto(int index) {
        PatientAccess access = getAccount(index);
        if (access != null) {
            // Both the uri and the cached bitmap are dropped, so the old picture is not shown from
            // either. An unknown index does nothing.
            access.setPhotoUri(null);
            access.clearPhotoBitmap();
        }
    }

    /**
     * Sets the photo of the patient at the index.
     */
    public static void setPhotoUri(int index, Uri photoUri) {
        PatientAccess access = getAccount(index);
        if (access != null) {
            access.setPhotoUri(photoUri);
        }
    }

    //endregion

    //region Features

    /**
     * @return True if the current patient has the security point.
     */
    public static boolean hasFeature(String feature) {
        PatientAccess access = getCurrentAccount();
        // False when there is no current patient, e.g. for a user who is not a patient before
        // setPatientAccesses.
        return access != null && access.hasSecurityPoint(feature);
    }

    /** Same as {@link #hasFeature(String)}. */
    public static boolean isFeatureAvailable(String feature) {
        return hasFeature(feature);
    }

    /** Same as {@link #hasFeature(String)}. */
    public static boolean isFeatureEnabled(String feature) {
        return hasFeature(feature);
    }

    /**
     * @return True if the current patient has any of the security points.
     */
    public static boolean hasAnyFeature(Set<String> features) {
        return indexHasAnyFeature(features, sCurrentIndex);
    }

    /**
     * @return True if the patient at the index has the security point.
     */
    public static boolean indexHasFeature(String feature, int index) {
        PatientAccess access = getAccount(index);
        return access != null && access.hasSecurityPoint(feature);
    }

    /**
     * @return True if the patient at the index (null for the current one) has any of the security points.
     */
    public static boolean indexHasAnyFeature(Set<String> features, Integer index) {
        // A null index means the current patient. An empty set gives false, and the loop stops at
        // the first hit.
        int i = index == null ? sCurrentIndex : index;
        for (String feature : features) {
            if (indexHasFeature(feature, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if the patient has the security point.
     */
    public static boolean accountHasFeature(String feature, IWPPatient patient) {
        int index = indexOfAccount(patient);
        // A patient not in the list gives false.
        return index >= 0 && indexHasFeature(feature, index);
    }

    private static boolean hasServerFeature(long available, long feature) {
        // Each feature value is tested as a bit mask. With available 0b1010, the value 0b0010
        // gives true and 0b0100 gives false. A value with several bits passes if any one is set,
        // and 0 never passes.
        return (available & feature) != 0;
    }

    /** @return True if the server supports the 2014 feature. */
    public static boolean hasFeatures2014(AccessFeature feature) {
        // Each year's check reads its own mask from the reply, so a feature's value is only tested
        // against the mask for its own type.
        return sAuthenticateResponse != null && hasServerFeature(sAuthenticateResponse.getAvailable2014Features(), feature.getValue());
    }

    /** @return True if the server supports the 2015 feature. */
    public static boolean hasFeatures2015(WebFeature feature) {
        return sAuthenticateResponse != null && hasServerFeature(sAuthenticateResponse.getAvailable2015Features(), feature.getValue());
    }

    /** @return True if the server supports the 2016 (preference) feature. */
    public static boolean hasPreferenceFeature(PreferenceFeature feature) {
        return sAuthenticateResponse != null && hasServerFeature(sAuthenticateResponse.getAvailable2016Features(), feature.getValue());
    }

    /** @return True if the server supports the 2017 feature. */
    public static boolean hasFeatures2017(MyChartFeature feature) {
        return sAuthenticateResponse != null && hasServerFeature(sAuthenticateResponse.getAvailable2017Features(), feature.getValue());
    }

    /** @return True if the server supports the 2018 feature. */
    public static boolean hasFeatures2018(UserFeature feature) {
        return sAuthenticateResponse != null && hasServerFeature(sAuthenticateResponse.getAvailable2018Features(), feature.getValue());
    }

    /** @return True if the server supports the 2019 feature. */
    public static boolean hasFeatures2019(PatientFeature feature) {
        return sAuthenticateResponse != null && hasServerFeature(sAuthenticateResponse.getAvailable2019Features(), feature.getValue());
    }

    /** Same as {@link #hasFeatures2017(MyChartFeature)}. */
    public static boolean hasFeature(MyChartFeature feature) {
        // Overloads by enum type; the argument's type picks which year's mask is tested.
        return hasFeatures2017(feature);
    }

    /** Same as {@link #hasFeatures2017(MyChartFeature)}. */
    public static boolean hasMyChartFeature(MyChartFeature feature) {
        return hasFeatures2017(feature);
    }

    /** Same as {@link #hasFeatures2017(MyChartFeature)}. */
    public static boolean isFeatureEnabled(MyChartFeature feature) {
        return hasFeatures2017(feature);
    }

    /** Same as {@link #hasFeatures2018(UserFeature)}. */
    public static boolean hasFeature(UserFeature feature) {
        return hasFeatures2018(feature);
    }

    /** Same as {@link #hasFeatures2018(UserFeature)}. */
    public static boolean hasUserFeature(UserFeature feature) {
        return hasFeatures2018(feature);
    }

    /** Same as {@link #hasFeatures2019(PatientFeature)}. */
    public static boolean hasPatientFeature(PatientFeature feature) {
        return hasFeatures2019(feature);
    }

    /** Same as {@link #hasFeatures2019(PatientFeature)}. */
    public static boolean isPatientFeatureEnabled(PatientFeature feature) {
        return hasFeatures2019(feature);
    }

    /** @return True if the server offers H2G actions. */
    public static boolean hasH2GActions() {
        return hasFeatures2019(PatientFeature.H2GActions);
    }

    /** @return True if medications are shown as a mobile-optimized web page. */
    public static boolean hasMoMedications() {
        return hasFeatures2019(PatientFeature.MO_MEDICATIONS);
    }

    /** @return True if the server sends provider photos. */
    public static boolean hasProviderPhotos() {
        return hasPreferenceFeature(PreferenceFeature.PROVIDER_PHOTOS);
    }

    /** @return True if the server offers mobile-optimized web pages. */
    public static boolean isWebAppEnabled() {
        return hasFeatures2015(WebFeature.MobileOptimizedWeb);
    }

    /** @return True if the organization links community (other organizations') data. */
    public static boolean isCommunityMode() {
        return hasFeatures2017(MyChartFeature.H2G_ENABLED);
    }

    /** @return True if the patient at the index may see billing. */
    public static boolean hasBillingAccess(int index) {
        // The user's own records always allow billing, and proxies need the server's
        // NonPatientBilling bit. An out-of-range index is not proxy, so it gives true.
        return !isProxyContext(index) || hasFeatures2015(WebFeature.NonPatientBilling);
    }

    /** @return True if the current patient may not see medications. */
    public static boolean isMedicationsDisabled() {
        // Depends on the current patient's "MEDSREVIEW" security point. With no current patient,
        // medications count as disabled.
        return !hasFeature("MEDSREVIEW");
    }

    /** @return True if medications may be seen and the current patient is the user. */
    public static boolean isMedicationsAccessibleNonProxy() {
        return !isMedicationsDisabled() && !isProxyContext(sCurrentIndex);
    }

    /** @return True if medication alerts are hidden: the user may not refill or see medications. */
    public static boolean shouldHideMedicationAlerts() {
        // Without a login, only the security point decides.
        return isMedicationsDisabled() || (sAuthenticateResponse != null && !sAuthenticateResponse.isAllowRxRefill());
    }

    /** @return True if appointments of other organizations may be rescheduled. */
    public static boolean isExternalRescheduleAllowed() {
        // Both the current patient's security point and the server's community bit are required.
        return hasFeature("RESCHEDULEAPPT") && isCommunityMode();
    }

    //endregion

    //region Server and branding

    /**
     * Keeps the organization the user logged in to.
     */
    public static void saveWebServer(Context context, WebServer server) {
        sServer = server;
        // Colors are built once from the server when it is saved; a null server drops both.
        sServerColors = server == null ? null : new BrandingColors(context, server);
    }

    /**
     * @return The organization the user logged in to.
     */
    public static WebServer getServer() {
        return sServer;
    }

    /** Same as {@link #getServer()}. */
    public static IPEOrganization getOrganization() {
        // The same object as getServer, typed as the organization interface.
        return sServer;
    }

    /**
     * @return The organization's branding colors, or null.
     */
    public static BrandingColors getServerColors() {
        return sServerColors;
    }

    /** @return The organization's brand name. */
    public static String getBrandName() {
        // Read from the value map, so it is null until the key is stored.
        return getValue("keep_mychartbrandname");
    }

    /** @return The organization's web site name. */
    public static String getWebsiteName() {
        return getValue("keep_websitename");
    }

    /** @return The app's name as the organization brands it. */
    public static String getAppName() {
        // Same value as getBrandName.
        return getBrandName();
    }

    /** @return The organization's default color. */
    private static int getDefaultColor() {
        String color = getValue("keep_defaultcolor");
        if (!TextUtil.isEmpty(color)) {
            try {
                // The stored hex works with or without "#": "1A5EAB" becomes "#1A5EAB". Text that
                // is not hex, such as "blue", becomes "#blue", and parseColor rejects it.
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException e) {
                // Not a color: fall back to the branding colors.
            }
        }
        // Without a usable stored color, branding's tint is used, then dark gray when no branding
        // colors exist.
        return sServerColors == null ? Color.DKGRAY : sServerColors.getTintColor();
    }

    /** @return The organization's color for header backgrounds. */
    public static int getServerColor1() {
        // Like the other numbered colors except 6, this returns the default color unchanged.
        return getDefaultColor();
    }

    /** @return The organization's color for section accents. */
    public static int getServerColor3() {
        return getDefaultColor();
    }

    /** @return The organization's color for icons. */
    public static int getServerColor4() {
        return getDefaultColor();
    }

    /** @return The organization's light color for section backgrounds. */
    public static int getServerColor6() {
        // Same base color as the others, lightened for backgrounds.
        return ColorUtilsCompat.lighten(getDefaultColor());
    }

    /** @return The organization's color for secondary accents. */
    public static int getServerColor7() {
        return getDefaultColor();
    }

    /** @return The organization's color for label text. */
    public static int getServerColor8() {
        return getDefaultColor();
    }

    /** @return The toolbar color. */
    public static int getToolbarColor() {
        // Branding colors win here, while getDefaultColor prefers the stored hex. With "#FF0000"
        // stored and branding present, getServerColor1 gives red but this gives the action bar
        // tint.
        return sServerColors == null ? getDefaultColor() : sServerColors.getActionBarTint();
    }

    /** @return The accent color. */
    public static int getAccentColor() {
        return sServerColors == null ? getDefaultColor() : sServerColors.getTintColor();
    }

    /** @return The title text color. */
    public static int getTitleTextColor() {
        // Fixed fallbacks apply only when no server was saved or clear() ran.
        return sServerColors == null ? Color.BLACK : sServerColors.getPrimaryHeaderTextColor();
    }

    /** @return The subtitle text color. */
    public static int getSubtitleTextColor() {
        return sServerColors == null ? Color.DKGRAY : sServerColors.getSubtitleColor();
    }

    /** @return The color of action text. */
    public static int getActionTextColor() {
        return getAccentColor();
    }

    /** @return The background color of containers. */
    public static int getContainerBackgroundColor() {
        return sServerColors == null ? Color.WHITE : sServerColors.getBackgroundColor();
    }

    /**
     * Lightens a color for backgrounds.
     */
    private static final class ColorUtilsCompat {
        static int lighten(int color) {
            // Moves each channel three quarters of the way to 255 with integer division: 0 becomes
            // (0+765)/4 = 191, and 200 becomes 965/4 = 241. Color.rgb makes the result opaque, so
            // any alpha is dropped.
            return Color.rgb((Color.red(color) + 3 * 255) / 4, (Color.green(color) + 3 * 255) / 4,
                    (Color.blue(color) + 3 * 255) / 4);
        }
    }

    //endregion

    //region Home screen state

    /** @param refresh True to reload every patient's home alerts on the next visit. */
    public static void setRefreshAllHomeAlerts(boolean refresh) {
        // This is a plain static without the lock; clear() resets it to false.
        sRefreshAllHomeAlerts = refresh;
    }

    /** @return True to reload every patient's home alerts on the next visit. */
    public static boolean isRefreshAllHomeAlerts() {
        return sRefreshAllHomeAlerts;
    }

    /**
     * Keeps the links shown with upcoming appointments, by their FDI id (the key an appointment's
     * additional actions name them by).
     */
    public static void setUpcomingApptLinks(ArrayList<CustomFeature> links) {
        HashMap<String, CustomFeature> map = new HashMap<>();
        if (links != null) {
            for (CustomFeature link : links) {
                // A later link with the same FDI id replaces an earlier one.
                map.put(link.getFdiId(), link);
            }
        }
        // The map is filled before it is published, so readers see either the old map or the full
        // new one; a null list gives an empty map.
        sUpcomingApptLinks = map;
    }

    /** @return The links shown with upcoming appointments, by FDI id. */
    public static HashMap<String, CustomFeature> getUpcomingApptLinks() {
        // Returns the stored map itself, not a copy, so changes by a caller stay until the next
        // set or clear.
        return sUpcomingApptLinks;
    }

    //endregion
}
