/*
 * Models one device on the account, built either from the server's device list, by readFromXml or
 * from a Parcel, or as this device through the three-argument constructor. Only this device reads
 * and writes its push username, push key and state in PreferenceStore. The static methods read and
 * write the app-wide push state, registration flag and notification choice there. This device's
 * state starts from the saved status, and setState keeps the two in step. Equality and hashing use
 * the id alone.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.pushnotifications.PushSettings;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A device registered with the server for the user's account: for push notifications and for the
 * passcode or fingerprint login. This device itself is DeviceCredentialStore.getDevice(); the
 * others come from the server's device list.
 */
public class Device implements IParcelable {

    /**
     * PREF_STATE holds a State name, which getStatus reads back.
     */
    private static final String PREF_STATE = "Device#state";
    private static final String PREF_USERNAME = "Device#username";
    private static final String PREF_NOTIFICATION_STATE = "Device#notificationState";
    /** The push token of this device, written when the push provider hands one out. */
    public static final String PREF_PUSH_KEY = "WPPushToken";
    /** Set once this device's token has reached the server. */
    static final String PREF_SENT_TOKEN = "WPSentTokenToServer";

    /**
     * Whether push notifications are on for a device.
     */
    public enum State {
        ON,
        OFF
    }

    /**
     * The push status saved on this device.
     */
    public enum Status {
        ON,
        OFF
    }

    /**
     * Whether video visit notifications are on for this device.
     */
    public enum NotificationState {
        ON,
        OFF
    }

    private String id = "";
    private String name = "";
    private String info = "";
    private String token = "";
    private State state = State.OFF;
    /**
     * True only for the three-argument constructor. It decides whether the username, key and state
     * go to PreferenceStore.
     */
    private final boolean isThisDevice;

    /**
     * Creates an empty device, to be read from the server's list.
     */
    public Device() {
        isThisDevice = false;
    }

    /**
     * Creates this device.
     * @param id The device id kept on the device.
     * @param name The device's name.
     * @param info The device's description.
     */
    public Device(String id, String name, String info) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.isThisDevice = true;
        // Restores this device's push setting. A stored "ON" gives State.ON, and no stored value
        // gives OFF.
        this.state = getStatus() == Status.ON ? State.ON : State.OFF;
    }

    private Device(Parcel in) {
        id = in.readString();
        name = in.readString();
        info = in.readString();
        token = in.readString();
        // valueOf reads the name that writeToParcel wrote, so the field order here must match it.
        state = State.valueOf(in.readString());
        // A device read from a Parcel never counts as this device, so its getKey and getUsername
        // return "" and setState saves nothing.
        isThisDevice = false;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "id":
                    id = TextUtil.nullToEmpty(xpp.nextText());
                    break;
                case "name":
                    name = TextUtil.nullToEmpty(xpp.nextText());
                    break;
                case "info":
                    info = TextUtil.nullToEmpty(xpp.nextText());
                    break;
                case "token":
                    // This is the server's token for the device, used to remove it. It is separate
                    // from the push key kept in preferences.
                    token = TextUtil.nullToEmpty(xpp.nextText());
                    break;
                case "pushenabled":
                    // parseBoolean gives ON only for "true" in any case. Anything else, empty text
                    // included, gives OFF.
                    state = Boolean.parseBoolean(xpp.nextText()) ? State.ON : State.OFF;
                    break;
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(info);
        dest.writeString(token);
        dest.writeString(state.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        // Falls back to info when the name is empty: name "" with info "Phone" shows "Phone".
        return TextUtil.isEmpty(name) ? info : name;
    }

    public String getInfo() {
        return info;
    }

    /**
     * @return The token the server gave the device, used to remove it.
     */
    public String getToken() {
        return token;
    }

    /**
     * @return Whether push notifications are on for the device.
     */
    public State getState() {
        return state;
    }

    /**
     * Sets whether push notifications are on; for this device the state is saved.
     */
    public void setState(@NonNull State state) {
        this.state = state;
        // Devices from the list change only in memory.
        if (isThisDevice) {
            saveState(state);
        }
    }

    /**
     * @return The user this device's push registration belongs to, or "".
     */
    public String getUsername() {
        return isThisDevice ? PreferenceStore.getString(PREF_USERNAME, "") : "";
    }

    /**
     * Records the user this device's push registration belongs to.
     */
    void setUsername(String username) {
        if (isThisDevice) {
            PreferenceStore.putString(PREF_USERNAME, username == null ? "" : username);
        }
    }

    /**
     * @return The push token of this device, or "" if the push provider has given none.
     */
    public String getKey() {
        // Devices from the list never expose a push key, so this returns "" for them.
        return isThisDevice ? PreferenceStore.getString(PREF_PUSH_KEY, "") : "";
    }

    public NotificationState getNotificationState() {
        // Not tied to isThisDevice: every instance reads the same app-wide preference, which
        // defaults to OFF.
        return PreferenceStore.getBoolean(PREF_NOTIFICATION_STATE, false) ? NotificationState.ON : NotificationState.OFF;
    }

    public void setNotificationState(@NonNull NotificationState notificationState) {
        PreferenceStore.putBoolean(PREF_NOTIFICATION_STATE, notificationState == NotificationState.ON);
    }

    /**
     * Saves this device's push state.
     */
    public static void saveState(@NonNull State state) {
        PreferenceStore.putString(PREF_STATE, state.name());
    }

    /**
     * @return The push status saved on this device; OFF until push is turned on.
     */
    @NonNull
    public static Status getStatus() {
        // Anything other than exactly "ON", an absent value included, gives OFF.
        return State.ON.name().equals(PreferenceStore.getString(PREF_STATE, "")) ? Status.ON : Status.OFF;
    }

    /**
     * Records whether this device's push token has reached the server.
     */
    public static void setRegistered(boolean registered) {
        PreferenceStore.putBoolean(PREF_SENT_TOKEN, registered);
    }

    /**
     * Records whether the user allows push notifications on this device.
     */
    public static void setNotificationsEnabled(boolean enabled) {
        PushSettings.getInstance().setNotificationsEnabled(enabled);
    }

    @Override
    public boolean equals(Object o) {
        // Devices with the same id are equal whatever their other fields, so this device equals
        // its entry in the server's list. A null id never equals anything, and hashCode agrees
        // with this.
        return o instanceof Device && id != null && id.equals(((Device) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
