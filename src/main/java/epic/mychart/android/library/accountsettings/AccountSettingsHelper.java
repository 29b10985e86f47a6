/*
 * Gathers static helpers for account settings. Checks built on SessionStore, WebServer and
 * DeviceCredentialStore decide which settings apply. Request methods build XML bodies with
 * XmlRequestBuilder, post them through ServiceRequest and report back through the nested callback
 * interfaces. Push registration runs from checkPlayServices or update through registerDevice,
 * saveRegistration and saveDevice, and ends in a local broadcast that carries the outcome. In
 * saveDevice and sendRemove, a reply counts as success only when its lower-cased text contains
 * ">true<". Removing all devices also clears the locally stored credentials.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;

/**
 * The requests and rules of the account settings: this device's push registration, the list of the
 * account's devices, the device token of the passcode and fingerprint logins, and which settings the
 * server and the device allow.
 */
public final class AccountSettingsHelper {

    /**
     * The local broadcast sent when a push registration finishes; its boolean extra
     * {@link #EXTRA_REGISTRATION_RESULT} tells whether it succeeded.
     */
    static final String ACTION_REGISTRATION_COMPLETE = "WPRegistrationComplete";
    /**
     * The boolean extra of that broadcast: true only when saveRegistration's save succeeded.
     */
    static final String EXTRA_REGISTRATION_RESULT = "WPRegistrationCompleteResult";

    /** The platform number the server uses for Android devices. */
    private static final String PLATFORM_ANDROID = "4";

    /**
     * Request code handed to the Play services error dialog, so the activity's onActivityResult
     * receives the dialog's result with this code.
     */
    private static final int PLAY_SERVICES_REQUEST = 9000;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private AccountSettingsHelper() {
    }

    //region Callbacks

    /**
     * Receives the outcome of saving this device's push settings.
     */
    public interface SaveListener {
        void onSave();

        /**
         * Called when the reply lacks ">true<" or the request body could not be built.
         * saveRegistration also calls it for a server error when showErrors is false.
         */
        void onFailSave();

        void OnServerError(ServiceResponse response);
    }

    /**
     * Receives the device list of the account.
     */
    public interface DeviceLoadCallback {
        void onDeviceLoaded(PagedResult<Device> result);

        void onDeviceNotLoaded(ServiceResponse errorResponse);
    }

    /**
     * Receives the outcome of removing one or all devices.
     */
    public interface RemoveDeviceCallback {
        void onSuccess();

        void onFailure();

        void onServerError(ServiceResponse serviceResponse);
    }

    /**
     * Receives the reply (AddDeviceResponse XML) of adding this device for the passcode or
     * fingerprint login.
     */
    public interface AddDeviceCallback {
        void onSuccess(String responseString);

        void onServerError(ServiceResponse serviceResponse);
    }

    /**
     * Told when the device has no usable Google Play services, which push needs.
     */
    public interface PlayServicesCallback {
        void onPlayServicesNotFound();
    }

    /**
     * Receives the notification preferences of the account.
     */
    public interface PreferencesCallback {
        void onPreferencesLoaded(GetPatientPreferencesResponse response);

        void onPreferencesNotLoaded(ServiceResponse errorResponse);
    }

    //endregion

    //region Availability

    /**
     * @return True if the server lets this account use push notifications.
     */
    public static boolean isSupported() {
        // Both must hold: a logged-in session and the PUSH_NOTIFICATIONS preference feature.
        return SessionStore.isLoggedIn() && SessionStore.hasPreferenceFeature(AuthenticateResponse.PreferenceFeature.PUSH_NOTIFICATIONS);
    }

    /**
     * @return True if this device registers for push notifications with the server.
     */
    public static boolean isWpRegistrationEnabled() {
        // Gives exactly the same answer as isSupported.
        return isSupported();
    }

    /**
     * @return True if the notification preferences can be edited.
     */
    public static boolean isFeatureEnabled() {
        // Unlike isSupported, this does not check login first.
        return SessionStore.hasPreferenceFeature(AuthenticateResponse.PreferenceFeature.PREFERENCES_EDIT);
    }

    /**
     * @return True if the account settings screen has something to offer: push notifications, the
     * passcode or fingerprint login, notification preferences or the password change.
     */
    public static boolean isAccountSettingsAvailable() {
        if (!SessionStore.isLoggedIn()) {
            return false;
        }
        WebServer server = SessionStore.getServer();
        // A null server counts as secondary login not being available.
        boolean secondaryLogin = server != null && !server.isSecondaryLoginDisabled();
        // Any one of the four is enough. For example, a server that grants no push but allows
        // secondary login still returns true.
        return isSupported() || secondaryLogin || isFeatureEnabled()
                || SessionStore.isFeatureEnabled(AuthenticateResponse.MyChartFeature.PASSWORD_SERVICES);
    }

    /**
     * @return True if the user may open the account settings: they are available and the server
     * accepts changes.
     */
    public static boolean canAccessSettings() {
        AuthenticateResponse user = SessionStore.getAuthenticateResponse();
        // A null authenticate response gives false even when the settings are available.
        return isAccountSettingsAvailable() && user != null && !user.isReadOnlyServer();
    }

    /**
     * @return True if the passcode login is set up for the server.
     */
    public static boolean isPasscodeEnabled(@Nullable WebServer server) {
        // A stored passcode is not enough: a non-empty stored username for the same server id is
        // also required.
        return server != null && !server.isSecondaryLoginDisabled()
                && DeviceCredentialStore.hasPasscodeFor(server.getId())
                && !TextUtil.isEmpty(DeviceCredentialStore.getUsernameFor(server.getId()));
    }

    /**
     * @return True if the fingerprint login is set up for the server and the device can read
     * fingerprints.
     */
    public static boolean isFingerprintEnabled(@NonNull Context context, @Nullable WebServer server) {
        // All five must hold: the server allows secondary and biometric login, the hardware
        // supports fingerprints, and a fingerprint and a username are stored for this server id.
        return server != null && !server.isSecondaryLoginDisabled() && !server.isBiometricDisabled()
                && DeviceUtils.isFingerprintSupported(context)
                && DeviceCredentialStore.hasFingerprintFor(server.getId())
                && !TextUtil.isEmpty(DeviceCredentialStore.getUsernameFor(server.getId()));
    }

    /**
     * @return True if the password need not be asked again before adding this device: users who
     * logged in through SAML have no password of their own.
     */
    public static boolean isPasswordVerified() {
        return SessionStore.isLoggedInWithSaml();
    }

    /**
     * @return True after login when the user should be offered the passcode or fingerprint login:
     * the server allows it, neither is set up, and the user has not said "Never".
     */
    public static boolean shouldPromptSecondaryLogin() {
        WebServer server = SessionStore.getServer();
        // isAccountSettingsAvailable already requires login, so a logged-out session returns false
        // here.
        if (server == null || server.isSecondaryLoginDisabled() || !isAccountSettingsAvailable()) {
            return false;
        }
        // Either login already set up means there is nothing to offer.
        if (DeviceCredentialStore.hasPasscodeFor(server.getId()) || DeviceCredentialStore.hasFingerprintFor(server.getId())) {
            return false;
        }
        // The suppression is looked up by the user account id, so one account's choice does not
        // silence the prompt for another.
        return !DeviceCredentialStore.isAlertSuppressed(SessionStore.getUserAccountId());
    }

    /**
     * @param prompt True to offer the location settings when location is off.
     * @return True if a location provider is on.
     */
    public static boolean isLocationEnabled(@NonNull final Context context, boolean prompt) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider is enough. A missing LocationManager counts as
        // disabled.
        boolean enabled = manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        // The dialog needs an Activity context. With any other context, false is returned and no
        // prompt is shown.
        if (!enabled && prompt && context instanceof Activity) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.wp_location_disabled_message)
                    .setPositiveButton(R.string.wp_location_disabled_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings screen. The return value was
                            // computed before this, so callers must check again to see the change.
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.wp_location_disabled_cancel, null)
                    .show();
        }
        // Returned as soon as the dialog is shown, before the user has chosen anything.
        return enabled;
    }

    //endregion

    //region Push registration

    /**
     * Checks that Google Play services are usable, which push needs; if so the device is registered.
     * @param showDialog True to show Google's dialog that can fix a missing or old Play services.
     */
    public static void checkPlayServices(@NonNull Activity activity, boolean showDialog, @NonNull PlayServicesCallback callback) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        // Any code other than SUCCESS reaches the callback. The dialog appears only when
        // showDialog is set and Google reports that the user can resolve the error.
        if (result != ConnectionResult.SUCCESS) {
            if (showDialog && availability.isUserResolvableError(result)) {
                availability.getErrorDialog(activity, result, PLAY_SERVICES_REQUEST).show();
            }
            callback.onPlayServicesNotFound();
            return;
        }
        // registerDevice checks Play services again. On this path the callback is never called,
        // and the outcome comes only through the broadcast.
        registerDevice(activity, showDialog, callback);
    }

    /**
     * Registers this device's push token with the server for the logged-in user, then sends the
     * "WPRegistrationComplete" broadcast with the outcome. Without Play services the callback is
     * told at once; without a push token the registration fails.
     */
    public static void registerDevice(@NonNull final Context context, boolean showDialog, @NonNull PlayServicesCallback callback) {
        // Checked again because registerDevice is public and can be called without going through
        // checkPlayServices first.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            callback.onPlayServicesNotFound();
            return;
        }
        final Device device = DeviceCredentialStore.getDevice();
        // With no push token yet, a failure is broadcast, the callback is not told, and nothing is
        // sent to the server.
        if (TextUtil.isEmpty(device.getKey())) {
            sendRegistrationComplete(context, false);
            return;
        }
        // No listener and showErrors false, so the broadcast is the only report of the outcome,
        // and a server error arrives as a plain failure.
        saveRegistration(context, device, false, null);
    }

    /**
     * LocalBroadcastManager delivers only inside this app's process, to receivers registered for
     * ACTION_REGISTRATION_COMPLETE.
     */
    private static void sendRegistrationComplete(Context context, boolean success) {
        Intent intent = new Intent(ACTION_REGISTRATION_COMPLETE);
        intent.putExtra(EXTRA_REGISTRATION_RESULT, success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * After login: if push is on for this device, its registration is sent again so that the server
     * ties the push token to the user who logged in.
     * @param showErrors True to report a failed save to the listener as an error.
     */
    public static void update(@NonNull final Context context, final boolean showErrors, @Nullable final SaveListener listener) {
        final Device device = DeviceCredentialStore.getDevice();
        // Returns without telling the listener when push is not supported, push is not ON for this
        // device, or there is no push token yet.
        if (!isWpRegistrationEnabled() || device.getState() != Device.State.ON || TextUtil.isEmpty(device.getKey())) {
            return;
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            // Missing Play services counts as a failed save. No dialog is offered on this path.
            if (listener != null) {
                listener.onFailSave();
            }
            return;
        }
        saveRegistration(context, device, showErrors, listener);
    }

    /**
     * Saves the device's registration, then sends the "WPRegistrationComplete" broadcast with the
     * outcome and tells the listener, if any. A server error reaches the listener as one only
     * with showErrors; otherwise as a failed save.
     */
    private static void saveRegistration(@NonNull final Context context, @NonNull final Device device,
            final boolean showErrors, @Nullable final SaveListener listener) {
        saveDevice(device, false, new SaveListener() {
            @Override
            public void onSave() {
                // Runs before the broadcast, so receivers already see the new username and the
                // registered flag.
                device.setUsername(SessionStore.getPatientUsername());
                Device.setRegistered(true);
                sendRegistrationComplete(context, true);
                if (listener != null) {
                    listener.onSave();
                }
            }

            @Override
            public void onFailSave() {
                sendRegistrationComplete(context, false);
                if (listener != null) {
                    listener.onFailSave();
                }
            }

            @Override
            public void OnServerError(ServiceResponse response) {
                sendRegistrationComplete(context, false);
                if (listener != null) {
                    // Only with showErrors does the caller see the ServiceResponse. Otherwise the
                    // error becomes onFailSave, as it always does when registerDevice calls this.
                    if (showErrors) {
                        listener.OnServerError(response);
                    } else {
                        listener.onFailSave();
                    }
                }
            }
        });
    }

    //endregion

    //region Device requests

    /**
     * Saves this device's push settings (push on or off, its token) to the server.
     * @param removeToken True to send the device without its push token.
     */
    public static void saveDevice(@NonNull Device device, boolean removeToken, @NonNull final SaveListener listener) {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // Matching uses lower-cased text, so a reply holding ">True<" counts as success. A
                // null reply or any other text is a failure.
                if (response != null && response.toLowerCase().contains(">true<")) {
                    // The saved state is taken from DeviceCredentialStore.getDevice(), not from
                    // the device argument.
                    Device.saveState(DeviceCredentialStore.getDevice().getState());
                    listener.onSave();
                } else {
                    listener.onFailSave();
                }
            }

            @Override
            public void onError(ServiceResponse response) {
                // Server and transport errors skip the ">true<" check and go straight to
                // OnServerError.
                listener.OnServerError(response);
            }
        });
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            builder.startDocument();
            builder.startElement("SaveDeviceRequest");
            writeDevice(builder, device);
            // With removeToken, the PushToken element is sent empty, while PushEnabled still
            // follows the device's state.
            builder.addElement("PushToken", removeToken ? "" : device.getKey());
            // Sent as the text "true" only when the state is ON, and as "false" otherwise.
            builder.addElement("PushEnabled", String.valueOf(device.getState() == Device.State.ON));
            builder.endElement("SaveDeviceRequest");
            builder.endDocument();
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            request.executePost("saveDevice", builder.toString());
        } catch (IOException e) {
            listener.onFailSave();
        }
    }

    /**
     * Loads the devices registered for the account.
     */
    public static void loadDevice(@NonNull final DeviceLoadCallback callback) {
        ServiceRequest<PagedResult<Device>> request = new ServiceRequest<>(new ResponseCallback<PagedResult<Device>>() {
            @Override
            public void onResponse(PagedResult<Device> result) {
                callback.onDeviceLoaded(result);
            }

            @Override
            public void onError(ServiceResponse response) {
                callback.onDeviceNotLoaded(response);
            }
        });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
        // Listed devices come from the no-argument or parcel constructors. Neither marks a device
        // as this device, so their getKey and getUsername return "".
        request.fetchRecordsPaged("getDevices", null, Device.class, "Device");
    }

    /**
     * Removes a device from the account.
     * @param deviceId The device's id.
     * @param token The device's token from the device list.
     */
    public static void removeDevice(String deviceId, String token, @NonNull RemoveDeviceCallback callback) {
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            builder.startDocument();
            builder.startElement("RemoveDeviceRequest");
            builder.addElement("DeviceID", deviceId);
            builder.addElement("Token", token);
            builder.endElement("RemoveDeviceRequest");
            builder.endDocument();
            sendRemove("removeDevice", builder.toString(), callback);
        } catch (IOException e) {
            // If the body cannot be built, onFailure is called, not onServerError.
            callback.onFailure();
        }
    }

    /**
     * Removes every device from the account; this device's passcode and fingerprint logins stop
     * working with it.
     */
    public static void removeAllDevices(@NonNull final RemoveDeviceCallback callback) {
        // The body is empty, so the action name alone carries the request.
        sendRemove("removeAllDevices", "", new RemoveDeviceCallback() {
            @Override
            public void onSuccess() {
                // The local credentials and user are cleared only after the server confirms. A
                // failed or rejected request leaves the passcode and fingerprint logins in place.
                DeviceCredentialStore.clearCurrentCredentials();
                DeviceCredentialStore.clearCurrentUser();
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }

            @Override
            public void onServerError(ServiceResponse serviceResponse) {
                callback.onServerError(serviceResponse);
            }
        });
    }

    private static void sendRemove(String action, String body, @NonNull final RemoveDeviceCallback callback) {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // Uses the same rule as saveDevice: success only when the lower-cased reply
                // contains ">true<".
                if (response != null && response.toLowerCase().contains(">true<")) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onError(ServiceResponse response) {
                callback.onServerError(response);
            }
        });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
        request.executePost(action, body);
    }

    /**
     * Adds this device to the account for the passcode or fingerprint login. The password is checked
     * by the server; the reply (AddDeviceResponse) holds the device token.
     */
    public static void addDevice(String username, String password, @NonNull Device device, @NonNull final AddDeviceCallback callback) {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // Any reply that is not an error reaches onSuccess as raw text, whatever its
                // content. The caller must parse it as AddDeviceResponse and check the status.
                callback.onSuccess(response);
            }

            @Override
            public void onError(ServiceResponse response) {
                callback.onServerError(response);
            }
        });
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            builder.startDocument();
            builder.startElement("AddDeviceRequest");
            builder.addElement("Username", username);
            builder.addElement("Password", password);
            writeDevice(builder, device);
            builder.endElement("AddDeviceRequest");
            builder.endDocument();
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            request.executePost("addDevice", builder.toString());
        } catch (IOException e) {
            // If the body cannot be built, onServerError is called with null, so implementations
            // must accept a null response.
            callback.onServerError(null);
        }
    }

    /**
     * Shared by saveDevice and addDevice. Name comes from getName, so an empty name is sent as the
     * device's info.
     */
    private static void writeDevice(XmlRequestBuilder builder, Device device) throws IOException {
        builder.startElement("Device");
        builder.addElement("ID", device.getId());
        builder.addElement("Name", device.getName());
        builder.addElement("Info", device.getInfo());
        // Every device written from here is sent with the Android platform number, whatever the
        // device is.
        builder.addElement("Platform", PLATFORM_ANDROID);
        builder.endElement("Device");
    }

    /**
     * Loads the account's notification preferences.
     */
    public static void loadPreferences(@NonNull final PreferencesCallback callback) {
        ServiceRequest<GetPatientPreferencesResponse> request = new ServiceRequest<>(new ResponseCallback<GetPatientPreferencesResponse>() {
            @Override
            public void onResponse(GetPatientPreferencesResponse response) {
                callback.onPreferencesLoaded(response);
            }

            @Override
            public void onError(ServiceResponse response) {
                callback.onPreferencesNotLoaded(response);
            }
        });
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
        // The reply is read as one GetPatientPreferencesResponse element.
        request.fetchRecords("getPatientPreferences", null, GetPatientPreferencesResponse.class, "GetPatientPreferencesResponse");
    }

    //endregion
}
