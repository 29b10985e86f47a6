/*
 * Static entry points that gate the account settings screen and read or change this device's push
 * notification setting. The access check tests authentication, then server support, then security,
 * and the intent factory returns null unless it passes. The push setter is asynchronous: it
 * applies the requested state to the device from DeviceCredentialStore first, restores the earlier
 * state on each failure path, and reports outcomes through the caller's listener. Both push
 * methods answer NOT_SUPPORTED at once when AccountSettingsHelper reports no support.
 */
package epic.mychart.android.library.api.accountsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.TextViewUtils;

public final class WPAPIAccountSettings {
    /**
     * Private so the class is only a holder of static methods.
     */
    private WPAPIAccountSettings() {
    }

    /**
     * Determines if the account settings screen can be opened.
     *
     * @return result of attempted access to account settings screen
     */
    public static WPAccessResult accessResultForAccountSettings() {
        // The checks run in priority order, so the caller sees only the first failing reason; an
        // unauthenticated session reports NOT_AUTHENTICATED even when the server also lacks the
        // feature.
        if (!TextViewUtils.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!SpringboardFeature.ACCOUNT_SETTINGS.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SpringboardFeature.ACCOUNT_SETTINGS.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Create an intent for the account settings screen.
     *
     * @param context the current context.
     *
     * @return Intent to start account settings activity, or null if missing permission.
     */
    public static Intent makeAccountSettingsIntent(@NonNull Context context) {
        // Any result other than ACCESS_ALLOWED counts as denied, so callers get null instead of an
        // intent for a screen they may not use.
        if (accessResultForAccountSettings() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return AccountSettingsActivity.createIntent(context);
    }

    /**
     * Turn push notifications on or off for this device.
     *
     * @param context context activity
     * @param listener listener for a set push notifications status callback
     * @param isOn push notifications status
     */
    public static void setPushNotificationsStatus(Context context,
                                                  @NonNull final WPAPIPushNotificationsListener listener,
                                                  boolean isOn) {
        if (!AccountSettingsHelper.isSupported()) {
            listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.NOT_SUPPORTED);
            return;
        }


        // previousState is captured before any change so each failure callback below can put the
        // in-memory device back to its state before this call.
        final Device device = DeviceCredentialStore.getDevice();
        final Device.State previousState = device.getState();
        if (isOn) {
            device.setState(Device.State.ON);
            // The ON state is saved and the registered flag cleared before registration starts;
            // success is not known here and arrives later through the broadcast registered below.
            Device.saveState(device.getState());
            Device.setRegistered(false);
            AccountSettingsHelper.registerDevice(context, false, new AccountSettingsHelper.PlayServicesCallback() {
                @Override
                public void onPlayServicesNotFound() {
                    // When Play Services are not found, the in-memory state is rolled back and
                    // FAILED_TO_TURN_ON is reported.
                    device.setState(previousState);
                    listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                }
            });

            //Register a notification to be able to know if the device was registered or not
            IntentFilter filter = new IntentFilter();
            // The registration outcome arrives as a local broadcast with this action, carrying the
            // boolean extra WPRegistrationCompleteResult.
            filter.addAction("WPRegistrationComplete");
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        // A missing extra defaults to false, so it counts as a failure and rolls
                        // the state back.
                        if (intent.getBooleanExtra("WPRegistrationCompleteResult", false)) {
                            listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.TURNED_ON);
                        } else {
                            device.setState(previousState);
                            listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                        }
                        // The receiver unregisters itself after the first non-null intent, so it
                        // reports at most one result; a null intent leaves it registered.
                        localBroadcastManager.unregisterReceiver(this);
                    }
                }
            }, filter);
        } else {
            // Turning off changes the state in memory and sends the device to the server through
            // saveDevice; only a successful save marks the device registered and reports
            // TURNED_OFF.
            device.setState(Device.State.OFF);
            AccountSettingsHelper.saveDevice(device, false, new AccountSettingsHelper.SaveListener() {
                @Override
                public void onSave() {
                    Device.setRegistered(true);
                    listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.TURNED_OFF);
                }

                @Override
                public void onFailSave() {
                    // A local save failure and a server error both roll back the state and report
                    // the same FAILED_TO_TURN_OFF, so the listener cannot tell them apart.
                    device.setState(previousState);
                    listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                }

                @Override
                public void OnServerError(ServiceResponse response) {
                    device.setState(previousState);
                    listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                }
            });
        }
    }

    /**
     * Get the current push notifications status for this device.
     *
     * @param listener listener for a get push notifications status callback
     */
    public static void getPushNotificationsStatus(@NonNull final WPAPIPushNotificationsListener listener) {
        if (!AccountSettingsHelper.isSupported()) {
            listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.NOT_SUPPORTED);
            return;
        }

        AccountSettingsHelper.loadDevice(new AccountSettingsHelper.DeviceLoadCallback() {
            @Override
            public void onDeviceNotLoaded(ServiceResponse errorResponse) {
                // A load failure is reported as OFF, not as an error, so OFF means either push is
                // disabled or the device list could not be fetched.
                listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.OFF);
            }

            @Override
            public void onDeviceLoaded(PagedResult<Device> result) {
                // Push is judged from the whole loaded device list by
                // AccountSettingsActivity.isPushEnabled, not from the local device state the
                // setter changes.
                if (AccountSettingsActivity.isPushEnabled(result.getItems())) {
                    listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.ON);
                } else {
                    listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.OFF);
                }
            }
        });
    }

    /**
     * Possible status of push notifications setting.
     */
    public enum WPPushNotificationsStatus {
        /**
         * NOT_SUPPORTED comes only from the early support check; load failures map to OFF.
         */
        ON, OFF, NOT_SUPPORTED
    }

    /**
     * Result from attempt to set the status of push notifications setting
     */
    public enum WPSetPushNotificationsStatusResult {
        /**
         * TURNED_ON and FAILED_TO_TURN_ON come from the ON path, TURNED_OFF and FAILED_TO_TURN_OFF
         * from the OFF path, and NOT_SUPPORTED from the early support check.
         */
        TURNED_ON, FAILED_TO_TURN_ON, TURNED_OFF, FAILED_TO_TURN_OFF, NOT_SUPPORTED
    }

    /**
     * Interface for managing return values from getting and setting the status of push notifications settings
     */
    public interface WPAPIPushNotificationsListener {
        /**
         * Receives the result of getPushNotificationsStatus.
         */
        void onPushNotificationsStatusReturned(WPPushNotificationsStatus status);

        /**
         * Receives the result of setPushNotificationsStatus.
         */
        void onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult result);
    }

    public static final String COMMUNITY_CONNECTION_UPDATE = "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE";
}
