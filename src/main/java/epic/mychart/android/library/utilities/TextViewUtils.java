package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.library.R;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.general.AuditItem;
import epic.mychart.android.library.general.AuditLogBuffer;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientAccessNames;
import epic.mychart.android.library.general.SecureAuditBatch;
import epic.mychart.android.library.general.SecureAuditEntry;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.logout.LogoutRequest;
import epic.mychart.android.library.springboard.CustomFeature;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Session and screen helpers shared by the library: login state, logout and idle timeout,
 * audit logging, preference keys, text views, bitmaps and intents.
 */
public final class TextViewUtils
{
    private static final AuditLogBuffer sAuditLog = new AuditLogBuffer();
    private static final SecureAuditBatch sSecureAudit = new SecureAuditBatch();

    private TextViewUtils() {
    }

    //region Login state

    /** @return True if a user is logged in and authenticated. */
    public static boolean isAuthenticated() {
        return SessionStore.getUser() != null && SessionStore.getUser().isAuthenticated();
    }

    /** Same as {@link #isAuthenticated()}. */
    public static boolean isUserAuthenticated() {
        return isAuthenticated();
    }

    /** @return True if a user is logged in and the session has not timed out. */
    public static boolean isLoggedIn() {
        return isAuthenticated() && !IdleTimerManager.isTimedOut();
    }

    /** Same as {@link #isLoggedIn()}. */
    public static boolean isUserLoggedIn() {
        return isLoggedIn();
    }

    /** @return True if the library has been initialized by the host. */
    public static boolean isMyChartEnabled() {
        try {
            return MyChartManager.getMyChartManager() != null;
        } catch (Exception e) {
            return false;
        }
    }

    //endregion

    //region Logout and timeout

    /**
     * Logs the user out through the logout screen, which ends the server session and returns to
     * login.
     * @param activity The current screen.
     * @param useIdle True when the logout comes from an idle timeout.
     * @param goToServerSelection True to open the organization list after logout.
     */
    public static void logout(Activity activity, boolean useIdle, boolean goToServerSelection) {
        activity.startActivity(LogoutActivity.createIntent(activity, useIdle, goToServerSelection));
    }

    /**
     * Handles the idle timeout in the resumed screen: logs out to the idle-timeout screen.
     * @param activity The resumed screen.
     * @param useIdle True to show the idle-timeout screen after logout.
     * @param goToServerSelection True to open the organization list after logout.
     */
    public static void handleIdleTimeout(Activity activity, boolean useIdle, boolean goToServerSelection) {
        if (SessionStore.getUser() == null || activity instanceof LogoutActivity) {
            return;
        }
        logout(activity, useIdle, goToServerSelection);
    }

    /**
     * Tells the server to end the session, sending the audit entries not yet sent, with the ticket
     * of the session as it is now: the session is cleared while the request runs.
     */
    public static void logoutFromServer() {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                Logger.getInstance().log("logout OK");
            }

            @Override
            public void onError(epic.mychart.android.library.customobjects.ServiceResponse response) {
                Logger.getInstance().logFailure(response, "logout failed");
            }
        });
        // The logout body is written for the 2018 service.
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2018_Service);
        try {
            LogoutRequest logoutRequest = new LogoutRequest(DateFormatUtils.formatDate(null, new Date(),
                    DateFormatUtils.DateStyle.SERVER), sAuditLog.drainEntries(), new ArrayList<SecureAuditEntry>());
            request.sendRequest("logout", logoutRequest.toXml(), SessionStore.getSessionToken());
        } catch (IOException e) {
            Logger.getInstance().logError("logout request: " + e);
        }
    }

    /**
     * Drops the session after logout: timers, the web views' session, the session store and the
     * patient context.
     */
    public static void cleanUpAfterLogout(Context context) {
        IdleTimerManager.stop();
        com.brivitra.patientengagement.core.mychartweb.WebSessionManager.onUserLogoutCleanUpSession(context);
        SessionTimeoutTimer.cancelTimer();
        SessionStore.clear();
        epic.mychart.android.library.general.PatientContext2.clear();
    }

    /**
     * Opens the idle-timeout screen or the login screen after logout. After a logout that is not
     * an idle timeout, a host that set a logout listener decides where to go instead.
     */
    public static void launchLogin(Activity activity, boolean useIdle, boolean goToServerSelection) {
        WPAPIAuthentication.IWPOnLogoutListener logoutListener = WPAPIAuthentication.getOnLogoutListener();
        if (!useIdle && logoutListener != null) {
            logoutListener.onLogout(activity);
            return;
        }
        Class<? extends Activity> target = useIdle ? MyChartManager.getIdleTimeoutActivityClassInternal()
                : epic.mychart.android.library.prelogin.LoginActivity.class;
        if (goToServerSelection) {
            // The login screen opens the organization list when this flag is set.
            PreferenceStore.putBoolean(getResetOrganizationsKey(), true);
        }
        Intent intent = new Intent(activity, target);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Allows or blocks screenshots of a screen.
     */
    public static void applyScreenshotSetting(Activity activity, boolean screenshotEnabled) {
        if (screenshotEnabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }


    /**
     * @return True if a screen may restore its saved state: there is a state and the session it
     * belongs to still exists.
     */
    public static boolean canRestore(android.os.Bundle savedInstanceState, Activity activity) {
        return savedInstanceState != null && SessionStore.getUser() != null;
    }

    /**
     * Puts the device's language back after a login that did not finish, undoing the
     * organization's language applied for it.
     */
    public static void restoreState(Context context) {
        LocaleUtil.resetToDeviceLocale(context.getResources());
    }

    //endregion

    //region Audit

    /** Adds an audit item, sent with the next audit flush or the logout. */
    public static void logAuditItem(AuditItem item) {
        sAuditLog.addEntry(item);
    }

    /** Same as {@link #logAuditItem(AuditItem)}. */
    public static void recordAuditItem(AuditItem item) {
        logAuditItem(item);
    }

    /** Adds a secure audit entry and sends the batch. */
    public static void logAuditEntry(SecureAuditEntry entry) {
        sSecureAudit.addEntry(entry);
        sSecureAudit.flush();
    }

    /** Same as {@link #logAuditEntry(SecureAuditEntry)}. */
    public static void recordSecureAuditEntry(SecureAuditEntry entry) {
        logAuditEntry(entry);
    }

    //endregion

    //region Preference keys

    /** @return The key of an account's setting. */
    public static String getAccountKey(String accountId) {
        return PreferenceStore.getUserPrefix() + "account#" + accountId;
    }

    /** @return The key of a patient's color. */
    public static String getColorKey(String accountId) {
        return PreferenceStore.getUserPrefix() + "color#" + accountId;
    }

    /** @return The key of a patient's photo URI. */
    public static String getImageUriKey(String accountId) {
        return PreferenceStore.getUserPrefix() + "imageuri#" + accountId;
    }

    /** @return The key of a patient's stored value. */
    public static String getValueKey(String accountId) {
        return PreferenceStore.getUserPrefix() + "value#" + accountId;
    }

    /** @return The key of a patient's cached photo. */
    public static String getPhotoCacheKey(String accountId) {
        return PreferenceStore.getUserPrefix() + "photo#" + accountId;
    }

    /** @return The key of the user's "disabled" flag. */
    public static String getDisabledKey() {
        return PreferenceStore.getUserPrefix() + "disabled";
    }

    /** @return The key of the first-run flag. */
    public static String getFirstRunKey() {
        return "epic.mychart.android.library#firstrun";
    }

    /** @return The key of the "reset organizations" flag. */
    public static String getResetOrganizationsKey() {
        return "epic.mychart.android.library#resetorganizations";
    }

    //endregion

    //region Text

    /** Sets a text view's text. */
    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /** Sets the text and shows the view, or hides it for empty text. */
    public static void setTextOrHide(TextView view, String text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(TextUtil.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the text unless it is empty.
     * @return True if the text was set.
     */
    public static boolean setTextIfNotEmpty(TextView view, String text) {
        if (view != null && !TextUtil.isEmpty(text)) {
            view.setText(text);
            return true;
        }
        return false;
    }

    /** @return The amount in the formatter locale's currency format. */
    public static String formatCurrency(BigDecimal amount) {
        return NumberFormat.getCurrencyInstance(LocaleUtil.getFormatterLocale()).format(amount);
    }

    /** @return The pieces of a text split at a separator; empty for empty text. */
    public static List<String> splitString(String text, char separator) {
        List<String> pieces = new ArrayList<>();
        if (TextUtil.isEmpty(text)) {
            return pieces;
        }
        for (String piece : TextUtils.split(text, java.util.regex.Pattern.quote(String.valueOf(separator)))) {
            pieces.add(piece);
        }
        return pieces;
    }

    /** Same as {@link #splitString(String, char)}. */
    public static List<String> split(String text, char separator) {
        return splitString(text, separator);
    }

    /** @return True if the patient's name should be shown: the user sees more than one patient. */
    public static boolean shouldShowPatientName(PatientAccess patient) {
        return patient != null && SessionStore.getAccountCount() > 1;
    }

    /** @return True if the patient's nickname should be shown. */
    public static boolean shouldShowPatientNickname(PatientAccess patient) {
        return shouldShowPatientName(patient) && !TextUtil.isEmpty(patient.getNickname());
    }


    /** @return The service areas the patient's record is limited to, joined by commas. */
    public static String getDisplayText(Context context, PatientAccess patient) {
        return TextUtils.join(", ", patient.getAllowedServiceAreas());
    }

    /** @return The patient's name with the service areas the record is limited to. */
    public static String getAccessLabel(Context context, PatientAccess patient) {
        return PatientAccessNames.getRefusalName(context, patient, false);
    }

    //endregion

    //region Bytes and bitmaps

    /** Closes a stream or reader, ignoring errors and null. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do.
        }
    }

    /** @return The bytes of Base64 text, or null for empty or malformed text. */
    public static byte[] decodeBytes(String base64) {
        if (TextUtil.isEmpty(base64)) {
            return null;
        }
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Same as {@link #decodeBytes(String)}. */
    public static byte[] parseByteArray(String base64) {
        return decodeBytes(base64);
    }

    /** @return Base64 text of the first length bytes. */
    public static String encodeBytes(byte[] bytes, int length) {
        return Base64.encodeToString(bytes, 0, length, Base64.DEFAULT);
    }

    /** @return The image at the URI, or null. */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        java.io.InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** @return The size options of an image file, read without decoding it. */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** @return The largest power of two that keeps the image at least the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }


    /** @return A small thumbnail of an image file, or null. */
    public static Bitmap loadImageThumbnail(Context context, String path) {
        BitmapFactory.Options options = getBitmapOptions(path);
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_width);
        options.inSampleSize = calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** @return A thumbnail of a video file, or null. */
    @SuppressWarnings("deprecation")
    public static Bitmap createVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /** @return The photo of the patient at the index, or null. */
    public static Bitmap loadPatientBitmap(Context context, int index) {
        PatientAccess account = SessionStore.getAccount(index);
        return account == null ? null : account.getPhoto(context);
    }

    /** @return The photo the server has for the patient at the index, or null. */
    public static Bitmap loadDefaultPhoto(Context context, int index) {
        return loadPatientBitmap(context, index);
    }

    /**
     * Gives each account without a saved portrait color the next palette index, in list order.
     * @param accounts The accounts.
     * @param paletteSize The number of colors in the palette.
     */
    public static void assignPortraitColors(List<PatientAccess> accounts, int paletteSize) {
        for (int i = 0; i < accounts.size(); i++) {
            String key = getColorKey(accounts.get(i).getAccountId());
            if (!PreferenceStore.contains(key)) {
                PreferenceStore.putInt(key, paletteSize <= 0 ? 0 : i % paletteSize);
            }
        }
    }

    //endregion

    //region Intents

    /** @return True if the app is built debuggable. */
    public static boolean isDebugBuild() {
        Context context = PreferenceStore.getContext();
        return context != null && (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * @return An intent that opens another app by package, with an optional URI; the store page
     * of the app when it is not installed.
     */
    public static Intent createPackageIntent(Context context, String packageName, String uri) {
        Intent intent = TextUtil.isEmpty(uri) ? context.getPackageManager().getLaunchIntentForPackage(packageName)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(packageName);
        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        return intent;
    }

    /** Same as {@link #createPackageIntent(Context, String, String)}. */
    public static Intent createAppIntent(Context context, String packageName, String uri) {
        return createPackageIntent(context, packageName, uri);
    }


    /**
     * Starts an intent. When no app handles it, an app's store page is opened for an app link,
     * else a message names what could not be opened.
     * @param activity The current screen.
     * @param intent The intent; nothing is started for null.
     * @param title What the intent opens, for the message; may be null.
     * @param forResult True to start it for a result.
     * @param requestCode The request code of a result.
     * @param launchType The kind of link the intent comes from.
     * @return True if an activity was started.
     */
    public static boolean launchIntent(Activity activity, Intent intent, String title, boolean forResult, int requestCode,
                                       CustomFeature.LaunchType launchType) {
        if (intent == null) {
            showNoAppMessage(activity, title);
            return false;
        }
        try {
            if (forResult) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            if (launchType == CustomFeature.LaunchType.APP && !TextUtil.isEmpty(intent.getPackage())) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
                    return true;
                } catch (ActivityNotFoundException storeMissing) {
                    // No store app either: tell the user below.
                }
            }
            showNoAppMessage(activity, title);
            return false;
        }
    }

    /** Same as {@link #launchIntent(Activity, Intent, String, boolean, int, CustomFeature.LaunchType)}. */
    public static boolean startActivityForResult(Activity activity, Intent intent, String title, boolean forResult,
                                                 int requestCode, CustomFeature.LaunchType launchType) {
        return launchIntent(activity, intent, title, forResult, requestCode, launchType);
    }

    private static void showNoAppMessage(Context context, String title) {
        String what = TextUtil.isEmpty(title) || "UNKNOWN".equals(title) ? context.getString(R.string.wp_generic_this_link) : title;
        Toast.makeText(context, context.getString(R.string.wp_generic_toast_noapp, what), Toast.LENGTH_LONG).show();
    }

    /** Starts the phone action for a number: the dialer opens with it. */
    public static void launchAction(Activity activity, String number) {
        if (!TextUtil.isEmpty(number)) {
            callPhoneNumber(activity, number);
        }
    }

    /** Opens the dialer with a phone number. */
    public static void callPhoneNumber(Activity activity, String phoneNumber) {
        launchIntent(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber))), phoneNumber,
                false, 0, CustomFeature.LaunchType.UNKNOWN);
    }

    /**
     * Opens a place in the maps app.
     * @param name The place's name, shown as the pin's label.
     * @param reason Why the map is opened, for the log.
     * @param address The address, used when there are no coordinates; may be null, then the name is used.
     */
    public static void openMap(Activity activity, String name, String reason, String address, double latitude, double longitude) {
        Logger.getInstance().log("openMap " + reason);
        String query = (latitude != 0 || longitude != 0)
                ? latitude + "," + longitude + "(" + TextUtil.nullToEmpty(name) + ")"
                : TextUtil.isEmpty(address) ? TextUtil.nullToEmpty(name) : address;
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(query));
        launchIntent(activity, new Intent(Intent.ACTION_VIEW, uri), name, false, 0, CustomFeature.LaunchType.UNKNOWN);
    }

    /**
     * Opens directions to a destination in the maps app.
     * @param destination The destination's address or name.
     * @param reason Why directions are opened, for the log.
     * @param anchor The view the directions were asked from.
     */
    public static void showDirections(Activity activity, String destination, String reason, View anchor) {
        Logger.getInstance().log("showDirections " + reason);
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(TextUtil.nullToEmpty(destination)));
        launchIntent(activity, new Intent(Intent.ACTION_VIEW, uri), destination, false, 0, CustomFeature.LaunchType.UNKNOWN);
    }

    /** Same as {@link #showDirections(Activity, String, String, View)}. */
    public static void openDirections(Activity activity, String destination, String reason, View anchor) {
        showDirections(activity, destination, reason, anchor);
    }

    //endregion
}
