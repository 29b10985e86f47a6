package epic.mychart.android.library.pushnotifications;

import androidx.annotation.NonNull;

import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * The device's push notification settings: whether notifications are on, whether the device still
 * has to be registered with the server, and the organization of a tapped push that the login screen
 * should select.
 */
public final class PushSettings {

    private static final String PREF_ORGANIZATION = "PushSettings#organizationId";
    private static final String PREF_ENABLED = "PushSettings#notificationsEnabled";
    private static final String PREF_REGISTRATION_PENDING = "PushSettings#registrationPending";

    private static PushSettings sInstance;

    private PushSettings() {
    }

    @NonNull
    public static synchronized PushSettings getInstance() {
        if (sInstance == null) {
            sInstance = new PushSettings();
        }
        return sInstance;
    }

    /**
     * @return The organization of the push that opened the login screen, or "".
     */
    @NonNull
    public String getOrganizationId() {
        return PreferenceStore.getString(PREF_ORGANIZATION, "");
    }

    /**
     * Keeps the organization of a received push for the login screen.
     */
    public void setOrganizationId(String organizationId) {
        PreferenceStore.putString(PREF_ORGANIZATION, organizationId);
    }

    /**
     * Forgets the organization of the push once the login screen has shown a server.
     */
    public void reset() {
        PreferenceStore.remove(PREF_ORGANIZATION);
    }

    public void setNotificationsEnabled(boolean enabled) {
        PreferenceStore.putBoolean(PREF_ENABLED, enabled);
    }

    /**
     * @return True while a device registration is waiting for its "WPRegistrationComplete" broadcast.
     */
    public boolean isRegistrationPending() {
        return PreferenceStore.getBoolean(PREF_REGISTRATION_PENDING, false);
    }

    public void setRegistrationPending(boolean pending) {
        PreferenceStore.putBoolean(PREF_REGISTRATION_PENDING, pending);
    }
}
