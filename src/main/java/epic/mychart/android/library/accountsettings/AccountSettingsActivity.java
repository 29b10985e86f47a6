/*
 * Shows the signed-in user's account settings on this device and lets them change them: registered
 * devices, push notifications, passcode and fingerprint sign-in, two-factor setup, arrival
 * monitoring, and links to related account screens. A headless LoadingFragment fetches and holds
 * devices, preferences and two-factor information. The getters here forward to it, and each of its
 * data callbacks rebuilds the DevicesFragment, which draws the list and calls back through the
 * AccountSettingsCallbacks methods. Sensitive changes go through startVerification, whose request
 * code onActivityResult routes to adding a device login or opening the passcode screen. Two
 * AtomicBoolean flags stop a second server action from starting while one is still pending.
 */
package epic.mychart.android.library.accountsettings;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.geofence.AppointmentGeofence;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CipherUtil;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device management activity.
 */
public class AccountSettingsActivity extends TitledMyChartActivity implements DevicesFragment.AccountSettingsCallbacks, LoadingFragment.DeviceActionsListener {
    /**
     * Settings list fragment. onDataLoaded replaces it with a new instance on each data change,
     * and onInitialize removes any instance the system restored.
     */
    private DevicesFragment displayFragment;
    /**
     * Headless data holder. It is reused by tag across recreation, and prepareData adds it with no
     * container.
     */
    private LoadingFragment loadingFragment;
    /**
     * showContent and showLoadingView toggle this frame and loadingContainer so that only one of
     * them is visible at a time.
     */
    private View devicesFrame;
    private View loadingContainer;
    /**
     * Read from the launch intent only on first creation. saveState stores nothing, so it is false
     * after recreation. onDataLoaded consumes it.
     */
    private boolean passcodeImmediately;
    /**
     * Username of the current session. It is compared, ignoring case, with the username stored
     * with the device credentials to spot a passcode or fingerprint set up by a different login.
     */
    private String patientUsername;
    /**
     * Created only when WP registration is enabled. onResume and onPause register and unregister
     * it under that same check.
     */
    private BroadcastReceiver registrationReceiver;

    /**
     * PASSWORD is the extra key shared by createPasswordResultIntent and onActivityResult.
     * PASSCODE_IMMEDAITELY is the key written by createSetupIntent and read in onCreate.
     */
    private static final String PASSCODE_IMMEDAITELY = ".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY";
    private static final String PASSWORD = ".device.AccountSettingsActivity#PASSWORD";
    /**
     * Fragment tags used to find the loading and display fragments again after recreation.
     */
    private static final String LOADING_FRAGMENT = ".device.AccountSettingsActivity#_loadingFragment";
    private static final String DISPLAY_FRAGMENT = ".device.AccountSettingsActivity#_displayFragment";

    // Request codes
    private static final int PASSCODE_SETTING_NEW = 1;
    /**
     * Codes 1 and 2 are passed to PasscodeSettingActivity. Codes 3 to 5 tag password verification,
     * and the switch in onActivityResult picks the follow-up action from them.
     */
    private static final int PASSCODE_SETTING_UPDATE = 2;
    private static final int WP_ADD_LOGIN = 3;
    private static final int WP_NEW_PASSCODE = 4;
    private static final int WP_UPDATE_PASSCODE = 5;
    /**
     * Screens started with these two codes trigger a server reload when they return RESULT_OK;
     * they do not take part in the password switch.
     */
    private static final int WP_NOTIFICATION_PREFERENCES = 100;
    private static final int WP_TWOFACTOR_AUTHENTICATION = 101;

    /**
     * Set with getAndSet(true) before removing one device, removing all devices or toggling push.
     * A second attempt while it is set only shows the talk-to-server toast. The success and
     * failure callbacks set it back to false.
     */
    private final AtomicBoolean removingDevices = new AtomicBoolean();

    /**
     * Told the outcome of the location permission asked for when arrival notices are turned on.
     */
    private final PermissionHelper.PermissionCallback locationPermissionRequestCode = new PermissionHelper.PermissionCallback() {
        @Override
        public void onGranted() {
            // Permission granted, so arrival monitoring is turned on and started.
            onGeofenceEnabled();
        }

        @Override
        public void onRationaleRequested() {
            // Calls onGeofenceToggled(true), which sends the same permission request again.
            onGeofenceToggled(true);
        }

        @Override
        public void onDenied() {
            // A denial turns arrival monitoring off and updates its row, the same as turning the
            // switch off.
            onGeofenceToggled(false);
        }

        @Override
        public void onDismissed() {
            onGeofenceToggled(false);
        }
    };
    /**
     * True while a push registration started by enablePushNotifications is pending. The
     * registration receiver clears it with compareAndSet, so each pending registration is handled
     * by only one completion broadcast.
     */
    private final AtomicBoolean enablingPush = new AtomicBoolean();

    /**
     * Each data getter forwards to loadingFragment. It falls back to null, or to a new empty list
     * for getDevices, only when that fragment is absent; onInitialize always assigns it.
     */
    @Nullable
    @Override
    public Device getCurrentDevice() {
        if (loadingFragment != null) {
            return loadingFragment.getCurrentDevice();
        }
        return null;
    }

    @Override
    public List<Device> getDevices() {
        if (loadingFragment != null) {
            return loadingFragment.getDevices();
        }
        return new ArrayList<>();
    }

    @Override
    public GetPatientPreferencesResponse getPreferences() {
        if (loadingFragment != null) {
            return loadingFragment.getPreferences();
        }
        return null;
    }

    @Override
    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInfo() {
        if (loadingFragment != null) {
            return loadingFragment.getTwoFactorInfo();
        }

        return null;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        if (AccountSettingsHelper.isWpRegistrationEnabled()) {
            // Listens for the local "WPRegistrationComplete" broadcast that ends a push
            // registration.
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing result extra defaults to false, so it counts as a failed
                    // registration.
                    if ((intent != null) && !intent.getBooleanExtra("WPRegistrationCompleteResult", false)) {
                        //emulate an unsuccessful save
                        if(enablingPush.compareAndSet(true, false)) {
                            ViewUtil.showServerErrorToast(AccountSettingsActivity.this);
                            hideLoading();
                            onDataLoaded();
                            removingDevices.set(false);
                        }
                    } else if ((intent != null) && enablingPush.compareAndSet(true, false)) {
                        removingDevices.set(false);
                    }
                }
            };
        }
        FragmentManager fm = getSupportFragmentManager();

        // Reusing the fragment found by tag keeps loaded data across recreation. A new instance is
        // only attached later, by prepareData.
        loadingFragment = (LoadingFragment)fm.findFragmentByTag(LOADING_FRAGMENT);
        if (loadingFragment == null) {
            loadingFragment = LoadingFragment.newInstance();
        }

        // Remove an existing display fragment
        displayFragment = (DevicesFragment)fm.findFragmentByTag(DISPLAY_FRAGMENT);
        // Removed at once with commitNow, so the instance onDataLoaded adds later under the same
        // tag is the only one in the frame.
        if (displayFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(displayFragment);
            ft.commitNow();
        }

        // Track the username
        patientUsername = SessionStore.getPatientUsername();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the launch extras are not parsed again, so the passcode prompt is not
        // repeated after rotation.
        if (savedInstanceState != null) {
            return;
        }

        // Parse intent extras
        Intent intent = getIntent();

        passcodeImmediately = intent.getBooleanExtra(PASSCODE_IMMEDAITELY, false);
    }

    @Override
    protected boolean accepts(Object savedState) {
        // Any retained state is accepted. Loaded data lives in loadingFragment instead of in saved
        // state.
        return true;
    }

    /**
     * Nothing is saved or restored here. The data survives recreation through the fragment found
     * by tag.
     */
    @Override
    protected void loadState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected Object getRetainedData() {
        // No retained object; loadingFragment holds the data.
        return null;
    }

    @Override
    protected boolean hasMenu() {
        // This screen shows no options menu.
        return false;
    }

    @Override
    protected boolean hasBottomBar() {
        // This screen shows no bottom bar.
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The force-logout result is not RESULT_OK, so it has to be checked before the early
        // return below. It logs out whatever the request code is.
        if(resultCode == 10001) {
            handleResolutionResult();
        }
        if(resultCode != RESULT_OK) {
            return;
        }

        // A reload shows the loading view until the new data calls back into onDataLoaded.
        if ((requestCode == WP_NOTIFICATION_PREFERENCES) || (requestCode == WP_TWOFACTOR_AUTHENTICATION)) {
            // In case we completed any notification or two-factor changes,
            // reload the data from the server.
            if (loadingFragment != null) {
                // The loading view stays up until reloadDevices finishes and a data callback
                // reaches onDataLoaded.
                showLoadingView();
                loadingFragment.reloadDevices();
            }
        }

        // Only a newly set passcode refreshes the list here. A passcode update returns without a
        // refresh.
        if (requestCode == PASSCODE_SETTING_NEW) {
            // A new passcode was set; refresh the displayed settings
            if (loadingFragment != null) {
                loadingFragment.refresh();
            }
            if (displayFragment != null) {
                displayFragment.refreshList();
            }
        }

        // startVerification always passes a non-null Intent when the password is already verified,
        // so that path always reaches the switch.
        if (data == null) {
            return;
        }

        String password = data.getStringExtra(PASSWORD);
        // A missing password becomes "", so the follow-up actions never get null. For example, a
        // pre-verified WP_NEW_PASSCODE opens the passcode screen with an empty password.
        if (TextUtil.isEmpty(password)) {
            password = "";
        }

        // Runs the action that the request code of startVerification stood for, once the password
        // has been verified.
        switch (requestCode) {
            case WP_ADD_LOGIN:
                addDeviceWithPassword(password);
                break;

            case WP_NEW_PASSCODE:
                startPasscodeSetting(password, PASSCODE_SETTING_NEW);
                break;

            case WP_UPDATE_PASSCODE:
                startPasscodeSetting(password, PASSCODE_SETTING_UPDATE);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the receiver only runs while this screen is in
        // the foreground.
        if (AccountSettingsHelper.isWpRegistrationEnabled()) {
            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(registrationReceiver, new IntentFilter("WPRegistrationComplete"));
        }
    }

    @Override
    protected void onPause() {
        if (AccountSettingsHelper.isWpRegistrationEnabled()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        }
        super.onPause();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_devices;
    }

    @Override
    protected void setupViews() {
        // The title comes from the springboard feature name, and the root background uses the
        // session's server color.
        setTitle(SpringboardFeature.ACCOUNT_SETTINGS.getName(this));

        View root = findViewById(R.id.wp_devices_root);
        if (root != null) {
            root.setBackgroundColor(SessionStore.getServerColor6());
        }

        devicesFrame = findViewById(R.id.wp_devices_frame);
        loadingContainer = findViewById(R.id.Loading_Container);
        // The screen starts in the loading state. onDataLoaded calls showContent once data
        // arrives.
        showLoadingView();
    }

    /**
     * Adds the loading fragment if it isn't added yet.
     */
    @Override
    protected void prepareData(){
        if(loadingFragment != null && !loadingFragment.isAdded()) {
            // Added without a view container, because the fragment only loads and keeps data. The
            // commit is asynchronous, so loading starts after this method returns.
            getSupportFragmentManager().beginTransaction().add(loadingFragment, LOADING_FRAGMENT).commit();
        }
    }

    @Override
    public void onDevicesChanged(Device currentDevice, List<Device> devices) {
        // Every data change, whether devices, preferences or two-factor information, rebuilds the
        // whole list through onDataLoaded.
        onDataLoaded();
    }

    @Override
    public void onPreferencesChanged(GetPatientPreferencesResponse patientPreferences) {
        onDataLoaded();
    }

    @Override
    public void onTwoFactorChanged(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo) {
        onDataLoaded();
    }

    @Override
    protected void onDataLoaded() {
        // Does nothing until the loading fragment reports it is loaded. Partial callbacks before
        // then are ignored.
        if (!hasData()) {
            return;
        }

        // Recreate the display fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // When a display fragment is attached, it is removed in the same transaction that adds its
        // replacement.
        if(isLoading()) {
            ft.remove(displayFragment);
        }
        showContent();

        displayFragment = DevicesFragment.newInstance();
        ft.add(R.id.wp_devices_frame, displayFragment, DISPLAY_FRAGMENT);

        // onDataLoaded is reached from asynchronous data callbacks, which may arrive after the
        // state is saved. Losing this commit is acceptable because onInitialize removes the
        // display fragment and it is rebuilt on recreation.
        ft.commitAllowingStateLoss();

        // The flag is cleared before the call, so the prompt runs once even though every data
        // change calls onDataLoaded again.
        if (passcodeImmediately) {
            passcodeImmediately = false;
            onRemovePasscode();
        }
    }

    @Override
    protected boolean hasData() {
        // Data counts as present only once the loading fragment reports it has finished loading.
        return ((loadingFragment != null) && loadingFragment.isLoaded());
    }

    @Override
    protected boolean isLoading() {
        // True when a display fragment is attached to the activity.
        return ((displayFragment != null) && displayFragment.isAdded());
    }

    @Override
    public void onRemoveAllDevices() {
        // Asks for confirmation first. Only the positive button starts the server call.
        AlertDialogHelper.showAlert(this,
                R.string.wp_device_removealltitle,
                R.string.wp_device_removeallbody,
                R.string.wp_device_removeallyes,
                R.string.wp_generic_goback,
                new AlertDialogHelper.AlertDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        // getAndSet lets only the first of several concurrent device actions
                        // proceed. removeAllDevices clears the flag in its callbacks.
                        if (!removingDevices.getAndSet(true)) {
                            removeAllDevices();
                        }else{
                            ViewUtil.showTalkToServerToast(AccountSettingsActivity.this);
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * On success this device's push state is set to OFF locally, the loaded list is emptied, and
     * the display is updated. On failure the removed rows are put back and an error toast is
     * shown.
     */
    private void removeAllDevices() {
        AccountSettingsHelper.removeAllDevices(new AccountSettingsHelper.RemoveDeviceCallback() {
            @Override
            public void onSuccess() {
                DeviceCredentialStore.getDevice().setState(Device.State.OFF);
                loadingFragment.clearAllDevices();
                displayFragment.updateAfterRemoveAll();
                removingDevices.set(false);
            }

            @Override
            public void onFailure() {
                showErrorToast(R.string.wp_device_allloginsfailedremoving);
                displayFragment.restoreAfterRemoveAllFailed();
                removingDevices.set(false);
            }

            @Override
            public void onServerError(ServiceResponse serviceResponse) {
                AccountSettingsActivity.this.handleServiceError(serviceResponse, true);
            }
        });
    }

    @Override
    public void onRemoveDevice(final Device device) {
        // The confirmation message is formatted with the device's display name.
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);

        confirmDialog.setTitle(R.string.wp_device_removetitle)
                .setMessage(String.format(getString(R.string.wp_device_removemessage), device.getName()))
                .setPositiveButton(R.string.wp_generic_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!removingDevices.getAndSet(true)) {
                            removeDevice(device);
                        }else{
                            ViewUtil.showTalkToServerToast(AccountSettingsActivity.this);
                        }
                    }
                }).setNegativeButton(R.string.wp_generic_no, null);

        AlertDialog dialog = confirmDialog.create();
        dialog.show();
    }

    /**
     * Removes one device by its id and token. On success the device leaves both the loaded data
     * and the visible list. On failure its row is restored.
     */
    private void removeDevice(final Device device) {
        AccountSettingsHelper.removeDevice(device.getId(), device.getToken(), new AccountSettingsHelper.RemoveDeviceCallback() {
            @Override
            public void onSuccess() {
                loadingFragment.removeDevice(device);
                displayFragment.removeDeviceRow(device.getId());
                removingDevices.set(false);
            }

            @Override
            public void onFailure() {
                showErrorToast(R.string.wp_device_removedevicefailed);
                displayFragment.restoreDeviceRow(device.getId());
                removingDevices.set(false);
            }

            @Override
            public void onServerError(ServiceResponse serviceResponse) {
                AccountSettingsActivity.this.handleServiceError(serviceResponse, true);
            }
        });
    }

    /**
     * Saves the current device record, which is used to turn push on. On success the static
     * notification flag is set and the list is refreshed. Both kinds of failure show the
     * server-error toast and hide the fragment's loading indicator.
     */
    private void saveDevice() {
        AccountSettingsHelper.saveDevice(loadingFragment.getCurrentDevice(), false, new AccountSettingsHelper.SaveListener() {
            @Override
            public void onSave() {
                Device.setNotificationsEnabled(true);

                loadingFragment.refresh();
                displayFragment.refreshList();
                removingDevices.set(false);
            }

            @Override
            public void onFailSave() {
                ViewUtil.showServerErrorToast(AccountSettingsActivity.this);
                hideLoading();
                removingDevices.set(false);
            }

            @Override
            public void OnServerError(ServiceResponse serviceResponse) {
                ViewUtil.showServerErrorToast(AccountSettingsActivity.this);
                hideLoading();
                removingDevices.set(false);
            }
        });
    }

    /**
     * The two-factor screens end with IAuthenticationComponentAPI.RESULT_FORCE_LOGOUT (10001) when
     * the user has to log in again.
     */
    private void handleResolutionResult() {
        // Ends the session. onActivityResult then returns, because this result code is not
        // RESULT_OK.
        logout();
    }

    private void hideLoading() {
        // Hides the loading fragment's own indicator; this is separate from the loadingContainer
        // view.
        loadingFragment.hideLoading();
    }

    @Override
    public void onChangePasscode() {
        // Without a passcode there is nothing to change. The ownership check below works on the
        // username stored with the credentials: "user1" and "USER1" count as the same user, while
        // "user2" leads to the in-use dialog.
        if (!DeviceCredentialStore.hasPasscode()) {
            return;
        } else if (!TextUtil.isEmpty(DeviceCredentialStore.getUsername())
                && !TextUtil.equalsIgnoreCaseSafe(patientUsername, DeviceCredentialStore.getUsername())) {
            showSecondaryLoginInUse(true);
            return;
        }

        // Ask for password before updating
        startVerification(WP_UPDATE_PASSCODE, getString(R.string.wp_passcode_update_title));
    }

    /**
     * Works as a toggle. An existing passcode is offered for removal; without one, the
     * new-passcode flow starts. The launch extra from createSetupIntent also runs this method.
     */
    @Override
    public void onRemovePasscode() {
        if (!TextUtil.isEmpty(DeviceCredentialStore.getUsername())
                && !TextUtil.equalsIgnoreCaseSafe(patientUsername, DeviceCredentialStore.getUsername())) {
            showSecondaryLoginInUse(true);
            return;
        }

        if (DeviceCredentialStore.hasPasscode()) {
            // Passcode present - ask for removal
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wp_passcode_remove_title)
                    .setMessage(R.string.wp_passcode_remove_message)
                    .setPositiveButton(R.string.wp_passcode_remove_messageposbutton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the stored credentials, then refreshes the data and the list
                            // so the passcode row shows the removal.
                            DeviceCredentialStore.clearCurrentCredentials();
                            loadingFragment.refresh();
                            displayFragment.refreshList();
                        }
                    }).setNegativeButton(R.string.wp_passcode_remove_messagenegbutton, null);
            builder.create().show();
        } else {
            // No passcode - ask for new passcode
            startVerification(WP_NEW_PASSCODE, getString(R.string.wp_passcode_new_title));
        }
    }

    /**
     * Any request code other than PASSCODE_SETTING_UPDATE opens the NEW flow. The same code comes
     * back to onActivityResult, where PASSCODE_SETTING_NEW refreshes the list.
     */
    public void startPasscodeSetting(String password, int requestCode) {
        startActivityForResult(PasscodeSettingActivity.createIntent(this,
                requestCode == PASSCODE_SETTING_UPDATE ? PasscodeSettingActivity.PasscodeSettingType.UPDATE : PasscodeSettingActivity.PasscodeSettingType.NEW,
                password), requestCode);
    }

    @Override
    public void onFingerprintToggle() {
        // The same ownership check as for passcodes, but the in-use dialog offers to set up a
        // fingerprint instead.
        if (!TextUtil.isEmpty(DeviceCredentialStore.getUsername())
                && !TextUtil.equalsIgnoreCaseSafe(patientUsername, DeviceCredentialStore.getUsername())) {
            showSecondaryLoginInUse(false);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (DeviceCredentialStore.hasFingerprint()) {
            builder.setTitle(R.string.wp_fingerprint_remove_title)
                    .setMessage(R.string.wp_fingerprint_remove_message)
                    .setPositiveButton(R.string.wp_fingerprint_remove_messageposbutton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Fingerprint removal clears the current user, whereas passcode
                            // removal clears the credentials.
                            DeviceCredentialStore.clearCurrentUser();
                            loadingFragment.refresh();
                            displayFragment.refreshList();
                        }
                    }).setNegativeButton(R.string.wp_fingerprint_remove_messagenegbutton, null);
        } else {
            builder.setTitle(R.string.wp_fingerprint_add_title)
                    .setMessage(R.string.wp_fingerprint_add_message)
                    .setPositiveButton(R.string.wp_fingerprint_new_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Adding a fingerprint needs a verified password. WP_ADD_LOGIN then
                            // leads to addDeviceWithPassword.
                            startVerification(WP_ADD_LOGIN, getString(R.string.wp_fingerprint_new_title));
                        }
                    }).setNegativeButton(R.string.wp_fingerprint_add_messagenegbutton, null);
        }

        builder.create().show();
    }

    /**
     * Shown when the stored sign-in belongs to another username. The positive choice clears both
     * the credentials and the user, refreshes the list, and then starts the matching set-up flow.
     */
    private void showSecondaryLoginInUse(boolean isPasscode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wp_secondarylogin_inuse_title)
                .setMessage(getString(R.string.wp_secondarylogin_inuse_message, SessionStore.getBrandName()))
                .setNegativeButton(R.string.wp_secondarylogin_inuse_cancel, null);

        if (isPasscode) {
            builder.setPositiveButton(R.string.wp_secondarylogin_inuse_setnew_passcode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both stores are cleared before verification starts, so the new set-up does
                    // not mix with the other user's data.
                    DeviceCredentialStore.clearCurrentCredentials();
                    DeviceCredentialStore.clearCurrentUser();
                    loadingFragment.refresh();
                    displayFragment.refreshList();
                    startVerification(WP_NEW_PASSCODE, getString(R.string.wp_passcode_new_title));
                }
            });
        } else {
            builder.setPositiveButton(R.string.wp_secondarylogin_inuse_setnew_fingerprint, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeviceCredentialStore.clearCurrentCredentials();
                    DeviceCredentialStore.clearCurrentUser();
                    loadingFragment.refresh();
                    displayFragment.refreshList();
                    startVerification(WP_ADD_LOGIN, getString(R.string.wp_fingerprint_new_title));
                }
            });
        }

        builder.create().show();
    }

    /**
     * Verifies the user's password.
     *
     * @param requestCode - determines what happens after verification (defined in this class)
     * @param title - string to show in verification dialog's title
     */
    private void startVerification(int requestCode, String title) {
        // Skips the verification screen by calling onActivityResult directly with RESULT_OK and an
        // empty Intent, so the follow-up action runs with password "".
        if (AccountSettingsHelper.isPasswordVerified()) {
            // Password already verified
            onActivityResult(requestCode, RESULT_OK, new Intent());
        } else {
            // Validation is required
            startActivityForResult(VerifyPasswordActivity.createIntent(this, title), requestCode);
        }
    }

    private void addDeviceWithPassword(String password) {
        // Shows the loading view while the add request is in flight. Both callbacks return to the
        // content view.
        showLoadingView();
        AccountSettingsHelper.addDevice(patientUsername, password, DeviceCredentialStore.getDevice(), new AccountSettingsHelper.AddDeviceCallback() {
            @Override
            public void onSuccess(String responseString) {
                // An empty response skips parsing and shows no error; the content view is simply
                // shown again.
                if (!TextUtil.isEmpty(responseString)) {
                    // Parse the response
                    AddDeviceResponse response = XmlUtils.parseXml(responseString, "AddDeviceResponse", AddDeviceResponse.class);
                    // On success the stored key is replaced, the session username and the returned
                    // token are saved, and fingerprint sign-in is turned on before the list
                    // refreshes.
                    if (response.getStatus() == AddDeviceResponse.AddDeviceStatus.ADD_DEVICE_SUCCEEDED) {
                        // Token added successfully
                        CipherUtil.removeStoredKey("MyChart_TokenKey", false, AccountSettingsActivity.this);
                        CipherUtil.storeKey(CipherUtil.encrypt(SessionStore.getServer().getId()), true);
                        DeviceCredentialStore.setUsername(patientUsername);
                        DeviceCredentialStore.setToken(response.getToken());
                        DeviceCredentialStore.enableFingerprint();
                        loadingFragment.refresh();
                        displayFragment.refreshList();
                    } else {
                        // Token couldn't be added
                        showErrorToast(R.string.wp_addfingerprint_failed);
                    }
                }
                // Reached on every success path, whether the add succeeded, failed or returned
                // nothing.
                showContent();
            }

            @Override
            public void onServerError(ServiceResponse serviceResponse) {
                showContent();
                handleServiceError(serviceResponse, true);
            }
        });
    }

    // Hides the loading view and shows the settings frame
    @Override
    protected void showContent(){
        // Shown once data is loaded or an add-device request ends.
        loadingContainer.setVisibility(View.GONE);
        devicesFrame.setVisibility(View.VISIBLE);
    }

    private void showLoadingView(){
        // Used by setupViews, by reloads after returning from preferences or two-factor, and by
        // addDeviceWithPassword.
        devicesFrame.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the intent to start this activity.
     */
    @NonNull
    public static Intent createIntent(Context context) {
        // Opens the settings screen without the immediate passcode prompt.
        return new Intent(context, AccountSettingsActivity.class);
    }

    /**
     * Creates an intent to return the user's password.
     */
    public static Intent createPasswordResultIntent(String password) {
        // Result intent for verification screens. onActivityResult reads its PASSWORD extra.
        Intent intent = new Intent();
        intent.putExtra(PASSWORD, password);
        return intent;
    }

    /**
     * Creates an intent to set a new passcode immediately.
     */
    public static Intent createSetupIntent(Context context) {
        // After the first data load, onDataLoaded calls onRemovePasscode once. With no passcode
        // stored, that starts the new-passcode flow.
        Intent intent = new Intent(context, AccountSettingsActivity.class);
        intent.putExtra(PASSCODE_IMMEDAITELY, true);
        return intent;
    }

    @Override
    public void onPushToggle() {
        // Shares the removingDevices guard with the device removals, so push cannot be toggled
        // while a removal is pending, and the reverse.
        if (!removingDevices.getAndSet(true)) {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                enablePushNotifications();
            } else {
                //Notifications are disabled but they toggled push on - show dialog
                removingDevices.set(false);
                showNotificationsDisabledDialog(this);
            }
        }else{
            ViewUtil.showTalkToServerToast(this);
        }
    }

    private void enablePushNotifications() {
        hideLoading();
        // A device record with no username or key has to register first. With both present, it can
        // simply be saved.
        String username = DeviceCredentialStore.getDevice().getUsername();
        String key = DeviceCredentialStore.getDevice().getKey();
        if (TextUtil.isEmpty(username) || TextUtil.isEmpty(key)) {
            // Only the first caller starts the Play Services check. Its result arrives through
            // registrationReceiver, which clears enablingPush. A call made while one is already
            // pending resets both flags instead.
            if (!enablingPush.getAndSet(true)) {
                AccountSettingsHelper.checkPlayServices(this, true, new AccountSettingsHelper.PlayServicesCallback() {
                    @Override
                    public void onPlayServicesNotFound() {
                        hideLoading();
                        enablingPush.set(false);
                        removingDevices.set(false);
                    }
                });
                // The current organization id is saved only when the device record is already ON.
                if (DeviceCredentialStore.getDevice().getState() == Device.State.ON) {
                    LoginOrganizations.saveCurrentOrganizationId();
                }
            } else {
                hideLoading();
                enablingPush.set(false);
                removingDevices.set(false);
            }
        } else {
            // The device already has a username and key, so it is saved directly. saveDevice
            // clears removingDevices in its callbacks.
            saveDevice();
            if (DeviceCredentialStore.getDevice().getState() == Device.State.ON) {
                LoginOrganizations.saveCurrentOrganizationId();
            }
        }
    }

    public void showNotificationsDisabledDialog(Context context) {
        AlertDialogHelper.showAlert(context, "",
                getString(R.string.wp_pn_not_allowed_message, getString(R.string.app_name)),
                getString(R.string.wp_pn_go_to_settings_button),
                getString(R.string.wp_pn_nevermind_button),
                new AlertDialogHelper.AlertDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface arg0, int arg1) {
                        // Opens the system app details page for this package, where the user can
                        // allow notifications again.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onNegativeClick(DialogInterface arg0, int arg1) {
                    }
                });
    }

    @Override
    public void onNotificationPreferences() {
        // Does nothing until preferences are loaded. The WP_NOTIFICATION_PREFERENCES result
        // triggers a reload.
        GetPatientPreferencesResponse response = getPreferences();
        if (response != null) {
            startActivityForResult(NotificationPreferencesActivity.createIntent(this, response.getPreferences(),
                    response.getOptions()), WP_NOTIFICATION_PREFERENCES);
        }
    }

    @Override
    public void onPasswordReset() {
        // Starts the password change screen in reset mode; no result is expected.
        startActivity(PasswordChangeActivity.createIntent(this, PasswordChangeActivity.PasswordChangeType.PasswordReset));
    }

    @Override
    public void onGeofenceToggled(boolean turnedOn) {
        if(turnedOn) {
            // Asks for fine location. The answer arrives through locationPermissionRequestCode,
            // which turns monitoring on or off.
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PermissionHelper.RationaleMode.SHOW_IF_NEVER_ASK_AGAIN,
                    R.string.wp_geofence_permission_error_title, R.string.wp_geofence_permission_error_message, locationPermissionRequestCode);
            // RESULT_OK is set before the permission answer arrives; the off path sets
            // RESULT_CANCELED.
            setResult(RESULT_OK);
        }
        else{
            // Turning the switch off stops arrival monitoring, updates its row, and tells local
            // listeners.
            ArrivalMonitor.setGeofenceEnabled(false, this);
            displayFragment.refreshGeofenceRow();
            sendGeolocationBroadcast(false);
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onTwoFactorOptIn() {
        IAuthenticationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // Without an authentication component there is no two-factor screen, so the tap does
        // nothing.
        if (api == null) {
            return;
        }
        // Started for a result, so an OK return reloads the data and a force-logout return logs
        // out.
        startActivityForResult(ComponentActivity.createIntentWithProfileImage(this,
                api.getFragmentForTwoFactorOptIn(ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser()),
                        getTwoFactorInfo()), false), WP_TWOFACTOR_AUTHENTICATION);
    }

    @Override
    public void onTwoFactorOnboarding() {
        IAuthenticationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (api == null) {
            return;
        }
        // Onboarding is started without a result, so its return does not trigger a reload.
        startActivity(ComponentActivity.createIntentWithProfileImage(this,
                api.getFragmentForTwoFactorOnboarding(ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser())),
                false));
    }

    @Override
    public void onGeofenceEnabled() {
        // The stored flag is written only when it is not yet set, and then monitoring is enabled.
        if(!ArrivalMonitor.isDisabledStored()) {
            ArrivalMonitor.setDisabledStored(true);
        }
        ArrivalMonitor.setGeofenceEnabled(true, this);

        //if the display fragment is already initialized
        if(displayFragment != null) {
            displayFragment.refreshGeofenceRow();
        }
        ArrivalMonitor.startMonitoring(this, new ArrivalMonitor.UpdateFinishedCallback() {
            @Override
            public void didFinishUpdate(AppointmentGeofence geofence) {
                // Listeners are told only after monitoring reports its first update.
                sendGeolocationBroadcast(true);
            }
        });
    }

    private void sendGeolocationBroadcast(boolean isGeofenceEnabled) {
        // A local broadcast tells listeners in this app that the location settings changed.
        Intent intent = new Intent("GEOLOCATION_PERMISSIONS_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onManageAccounts() {
        // Opens the manage-accounts web screen.
        startActivity(WebCommunityManageMyAccountsActivity.createIntent(this));
    }

    @Override
    public void onFamilyAccess() {
        Intent intent = null;
        // With the family access feature off, no intent is built and the tap does nothing.
        if(SpringboardFeature.FAMILY_ACCESS.isFeatureEnabled()){
            intent = WebFamilyAccessActivity.createIntent(this);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isPushEnabled(List<Device> allDevices) {
        // Looks for the list entry equal to this device's stored record. For example, if that
        // entry has state ON, the result is true. An empty list, or a list without this device,
        // gives false.
        Device device = DeviceCredentialStore.getDevice();
        for (Device d : allDevices) {
            if (d.equals(device)) {
                return d.getState() == Device.State.ON;
            }
        }
        return false;
    }
}
