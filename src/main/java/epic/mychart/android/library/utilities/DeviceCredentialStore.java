package epic.mychart.android.library.utilities;

import android.os.Build;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.accountsettings.Device;

import java.util.UUID;

/**
 * The DeviceCredentialStore class is used to store credentials to the device.
 */

public final class DeviceCredentialStore {
    /**
     * Built once when the class is first loaded, so reading the device id here touches
     * PreferenceStore at that moment. The name is fixed for the life of the process, and both name
     * arguments get the same string.
     */
    private static final Device currentDevice = new Device(getOrCreateDeviceId(), getDeviceName(), buildDeviceName());
    public static Device getDevice() {
        return currentDevice;
    }

    public static String getDeviceName() {
        return buildDeviceName();
    }

    /**
     * Case-sensitive prefix test. A model that already begins with the manufacturer string is
     * returned alone, so the manufacturer is not repeated. For manufacturer "acme" and model "X1",
     * the result is TextUtil.capitalizeFirst("acme") + " X1".
     */
    public static String buildDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer))
            return model; // Many modern devices include the manufacturer name in the model
        else
            return TextUtil.capitalizeFirst(manufacturer) + " " + model;
    }


    /**
     * Returns a unique id for this device.
     *
     * @return the unique id
     */
    public static synchronized String getOrCreateDeviceId() {
        // Synchronized so that two threads making the first call cannot each create and store a
        // different id. The id is per device, not per server tag. A stored empty string counts as
        // missing and is replaced.
        String id = PreferenceStore.getString("epic.mychart.android.library.utilities.ThisDevice#id", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            PreferenceStore.putString("epic.mychart.android.library.utilities.ThisDevice#id", id);
        }
        return id;
    }

    /**
     * Record that this alert has been displayed to user for the current server.
     *
     * @param alertName the name of the alert
     */
    public static void suppressAlert(String alertName) {
        suppressAlertFor(alertName, SessionStore.getServer().getTag());
    }

    public static void suppressAlertFor(String alertName, String tag) {
        // Set to true only here, and nothing in this class clears it, so an alert stays suppressed
        // for that tag and name.
        PreferenceStore.putBoolean(tag + alertName + "epic.mychart.utilities.ThisDevice#noalert", true);
    }

    /**
     * Returns true if the user had already been shown this alert for the current server.
     *
     * @param alertName the name of the alert
     * @return true if the alert has been suppressed, false otherwise.
     */
    public static boolean isAlertSuppressed(String alertName) {
        return isAlertSuppressedFor(alertName, SessionStore.getServer().getTag());
    }

    public static boolean isAlertSuppressedFor(String alertName, String tag) {
        // Reads false for any tag and alert pair that was never suppressed.
        return PreferenceStore.getBoolean(tag + alertName + "epic.mychart.utilities.ThisDevice#noalert", false);
    }

    /**
     * Clears user secure data corresponding to the current selected server.
     */
    public static void clearCurrentCredentials() {
        clearCredentials(SessionStore.getServer().getTag());
    }

    /**
     * Clears secure data corresponding to the given tag.
     *
     * @param tag the server tag, not specific to any user
     */
    public static void clearCredentials(String tag) {
        // If the user does not have a fingerprint, then we need to remove the username and token.
        // Otherwise, leave the username and token for a nicer transition.
        if (!hasFingerprintFor(tag)) {
            // Username and token stay when fingerprint is enabled for the tag. The passcode and
            // its attempt count are removed either way, and the fingerprint flag and keys are left
            // alone.
            removeUsername(tag);
            removeToken(tag);
        }
        removePasscode(tag);
        removePasscodeAttempts(tag);
    }

    /**
     * Clears all user related secure data corresponding to the current selected server.
     */
    public static void clearCurrentUser() {
        clearUser(SessionStore.getServer().getTag());
    }

    /**
     * Clears all user related secure data corresponding to the given tag.
     *
     * @param tag the server tag, not specific to any user
     */
    public static void clearUser(String tag) {
        // If the user does not have a passcode, then we need to remove the username and token.
        // Otherwise, leave the username and token for a nicer transition.
        if (!hasPasscodeFor(tag)) {
            // Username and token survive only while a passcode exists. The passcode itself is not
            // removed here; only clearCredentials removes it.
            removeUsername(tag);
            removeToken(tag);
        }
        // The fingerprint flag is removed unconditionally, unlike in clearCredentials, and both
        // key aliases for the tag are deleted.
        removeFingerprint(tag);
        CipherUtil.deleteKey(CipherUtil.getUserKeyAlias(tag));
        CipherUtil.deleteKey(CipherUtil.getKeyAlias(tag));
    }

    /**
     * Gets the saved username for the current server.
     *
     * @return the previously saved username, or the empty string if it hasn't been seen
     */
    public static String getUsername() {
        return getUsernameFor(SessionStore.getServer().getTag());
    }

    public static String getUsernameFor(String tag) {
        // An empty stored value returns "" without decrypting. A value that fails to decrypt also
        // comes back as "", so callers cannot tell absent from unreadable.
        String username = PreferenceStore.getString(tag + "epic.mychart.android.library.utilities.ThisDevice#username", "");
        if (username.length() == 0)
            return "";
        else
            return decryptValue(username);
    }

    /**
     * Sets the username for the current server in encrypted shared preferences.
     *
     * @param username the username to set
     */
    public static void setUsername(String username) {
        setUsernameFor(username, SessionStore.getServer().getTag());
    }

    public static void setUsernameFor(String username, String tag) {
        // An empty username is ignored and the previous value stays. Use removeUsername to clear
        // it.
        if (!TextUtil.isEmpty(username))
            PreferenceStore.putString(tag + "epic.mychart.android.library.utilities.ThisDevice#username", encryptValue(username));
    }

    /**
     * Removes the saved username for the given server.
     *
     * @param tag the server tag
     */
    public static void removeUsername(String tag) {
        PreferenceStore.remove(tag + "epic.mychart.android.library.utilities.ThisDevice#username");
    }

    /**
     * Gets the saved passcode for the current user.
     *
     * @return the user's passcode
     */
    public static String getPasscode() {
        return getPasscodeFor(SessionStore.getServer().getTag());
    }

    public static String getPasscodeFor(String tag) {
        // This key uses a different namespace from the username key. Changing either string would
        // orphan values already stored on devices.
        String passcode = PreferenceStore.getString(tag + "epic.mychart.utilities.ThisDevice#passcode", "");
        if (passcode.length() == 0)
            return "";
        else
            return decryptValue(passcode);
    }

    /**
     * Sets the passcode for the current server in encrypted shared preferences.
     *
     * @param passcode the passcode to set
     */
    public static void setPasscode(String passcode) {
        setPasscodeFor(passcode, SessionStore.getServer().getTag());
    }

    public static void setPasscodeFor(String passcode, String tag) {
        // An empty passcode is ignored rather than clearing the stored one.
        if (!TextUtil.isEmpty(passcode))
            PreferenceStore.putString(tag + "epic.mychart.utilities.ThisDevice#passcode", encryptValue(passcode));
    }

    /**
     * Removes any saved user passcodes
     *
     * @param tag the server tag
     */
    public static void removePasscode(String tag) {
        PreferenceStore.remove(tag + "epic.mychart.utilities.ThisDevice#passcode");
    }

    /**
     * Determines if there is a passcode saved for the current user.
     *
     * @return true if there is a passcode saved for the current user, false otherwise
     */
    public static boolean hasPasscode() {
        return hasPasscodeFor(SessionStore.getServer().getTag());
    }

    public static boolean hasPasscodeFor(String tag) {
        // True only when the stored value decrypts to a non-empty string. A stored passcode that
        // can no longer be decrypted reads as no passcode, which also changes what clearUser
        // keeps.
        return !TextUtil.isEmpty(getPasscodeFor(tag));
    }

    /**
     * Gets the number of consecutive attempts to access data without a valid passcode.
     *
     * @return the number of failed login attempts
     */
    public static int getPasscodeAttempts(String tag) {
        // Stored as a plain int, not encrypted. Defaults to 0 when never set or after
        // removePasscodeAttempts.
        return PreferenceStore.getInt(tag + "epic.mychart.utilities.ThisDevice#passcode_attempts", 0);
    }

    /**
     * Sets the number of consecutive attempts to access data without a valid passcode.
     *
     * @param attempts number of attempts to set
     */
    public static void setPasscodeAttempts(int attempts, String tag) {
        PreferenceStore.putInt(tag + "epic.mychart.utilities.ThisDevice#passcode_attempts", attempts);
    }

    /**
     * Removes the passcode attempt count.
     *
     * @param tag the server tag
     */
    public static void removePasscodeAttempts(String tag) {
        PreferenceStore.remove(tag + "epic.mychart.utilities.ThisDevice#passcode_attempts");
    }

    public static String getAtAndExpire(String tag) {
        // The key is the tag plus a bare suffix, with none of the namespace the other entries use.
        String atAndExpire = PreferenceStore.getString(tag + "ATAndExpire", "");
        if (atAndExpire.isEmpty()) {
            return "";
        } else {
            return decryptValue(atAndExpire);
        }
    }

    public static void setAtAndExpire(String tag, String atAndExpire) {
        // Null or whitespace-only values are ignored and leave any earlier value in place.
        if (!StringUtils.isNullOrWhiteSpace(atAndExpire)) {
            PreferenceStore.putString(tag + "ATAndExpire", encryptValue(atAndExpire));
        }
    }

    public static void removeAtAndExpire(String tag) {
        PreferenceStore.remove(tag + "ATAndExpire");
    }

    /**
     * Gets the token for the current user.
     *
     * @return the token for the current user
     */
    public static String getToken() {
        return getTokenFor(SessionStore.getServer().getTag());
    }

    public static String getTokenFor(String tag) {
        String token = PreferenceStore.getString(tag + "epic.mychart.utilities.ThisDevice#token", "");
        if (token.length() == 0)
            return "";
        else
            return decryptValue(token);
    }

    /**
     * Sets the token for the current server in encrypted shared preferences.
     *
     * @param token the token to set
     */
    public static void setToken(String token) {
        setTokenFor(token, SessionStore.getServer().getTag());
    }

    public static void setTokenFor(String token, String tag) {
        // Null or whitespace-only tokens are ignored, so the previous token survives.
        if (!StringUtils.isNullOrWhiteSpace(token))
            PreferenceStore.putString(tag + "epic.mychart.utilities.ThisDevice#token", encryptValue(token));
    }

    /**
     * Removes the auth token for the given server.
     *
     * @param tag the server tag
     */
    public static void removeToken(String tag) {
        PreferenceStore.remove(tag + "epic.mychart.utilities.ThisDevice#token");
    }

    /**
     * Determines if fingerprint has been enabled for the current server.
     *
     * @return true if fingerprint has been enabled, false otherwise
     */
    public static boolean hasFingerprint() {
        return hasFingerprintFor(SessionStore.getServer().getTag());
    }

    /**
     * Determines if fingerprint has been enabled for the given server.
     *
     * @param tag the server that we are testing fingerprint capabilities for
     * @return true if fingerprint has been enabled, false otherwise
     */
    public static boolean hasFingerprintFor(String tag) {
        // Only a boolean flag lives here; enabling it stores no key material.
        return PreferenceStore.getBoolean(tag + "epic.mychart.utilities.ThisDevice#fingerprint", false);
    }

    /**
     * Enables fingerprint capabilities for the current server.
     */
    public static void enableFingerprint() {
        enableFingerprintFor(SessionStore.getServer().getTag());
    }

    /**
     * Enables fingerprint capabilities for the given server.
     */
    public static void enableFingerprintFor(String tag) {
        PreferenceStore.putBoolean(tag + "epic.mychart.utilities.ThisDevice#fingerprint", true);
    }

    /**
     * Removes the fingerprint information associated with the given server.
     *
     * @param tag the server tag
     */
    public static void removeFingerprint(String tag) {
        PreferenceStore.remove(tag + "epic.mychart.utilities.ThisDevice#fingerprint");
    }

    /**
     * Has the user seen the given new feature alert?
     *
     * @param key the name of the new feature alert
     * @return true if the alert has been seen, false otherwise
     */
    public static boolean hasNewFeatureAlert(String key) {
        // The key order is prefix, then key, then the current server tag, the reverse of the alert
        // keys above. Read and write must happen under the same selected server.
        return PreferenceStore.getBoolean("epic.mychart.utilities.ThisDevice#new_feature_alerts" + key + SessionStore.getServer().getTag(), false);
    }

    /**
     * Record that this alert has been displayed to a user for the given new feature.
     *
     * @param key full name of the new feature
     */
    public static void setNewFeatureAlert(String key) {
        // An empty key is never recorded, so hasNewFeatureAlert stays false for it.
        if (!TextUtil.isEmpty(key))
            PreferenceStore.putBoolean("epic.mychart.utilities.ThisDevice#new_feature_alerts" + key + SessionStore.getServer().getTag(), true);
    }

    private static String encryptValue(String plaintext) {
        // Every tag's values are encrypted under this one alias, not a per-tag alias.
        return encryptWithKey("MyChart_TokenKey", plaintext);
    }

    private static String encryptWithKey(String alias, String plaintext) {
        String encryptedText;
        try {
            byte[] bytes;
            // Any exception here, including from UTF-8 encoding or CipherUtil, yields "". A setter
            // then stores "", which the getters read as "not set".
            byte[] bytesEncoded = plaintext.getBytes("UTF-8");
            bytes = CipherUtil.encrypt(alias, bytesEncoded);
            encryptedText = TextViewUtils.encodeBytes(bytes, bytes.length);

        } catch (Exception e) {
            e.printStackTrace();
            encryptedText = "";
        }
        return encryptedText;
    }

    private static String decryptValue(String encrypted) {
        return decryptWithKey("MyChart_TokenKey", encrypted);
    }

    private static String decryptWithKey(String alias, String encrypted) {
        // Returns "" instead of null on any failure; the exception is only printed.
        String decryptedText = null;
        try {
            byte[] plainTextBytes;
            byte[] encryptedBytes = TextViewUtils.decodeBytes(encrypted);
            plainTextBytes = CipherUtil.decrypt(alias, encryptedBytes);
            decryptedText = new String(plainTextBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            decryptedText = "";
        }
        return decryptedText;
    }

    public static boolean isFirstRunDone() {
        // Defaults to false when the key has never been written.
        return PreferenceStore.getBoolean(TextViewUtils.getFirstRunKey(), false); //fail safe return false
    }

    public static void setFirstRunDone(Boolean doneOrNot) {
        // A null argument throws NullPointerException when it is unboxed.
        PreferenceStore.putBoolean(TextViewUtils.getFirstRunKey(), doneOrNot.booleanValue());
    }
}
