/*
 * Builds the account settings screen from data that the hosting activity supplies through
 * AccountSettingsCallbacks, and sends every tap back to that activity. onCreateView inflates the
 * layout, wires the fixed buttons once and calls refreshList. refreshList works out section
 * visibility, switch states and the device rows from the callbacks and a few static stores. The
 * activity calls refreshList, refreshGeofenceRow or the device-row methods after its data changes,
 * and every one of them ends in a full refreshList. Both the root view and the callbacks must be
 * set before anything is drawn, so a refresh that arrives before onCreateView or after onDetach
 * does nothing.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.List;

/**
 * The rows of the account settings: push notifications and the account's devices, the passcode and
 * fingerprint logins, notification preferences, password, arrival notices, two-factor
 * authentication, linked accounts and family access. Every action goes to the activity, an
 * {@link AccountSettingsCallbacks}.
 */
public class DevicesFragment extends Fragment {

    /**
     * The data the rows show and the actions they start, implemented by the activity.
     */
    public interface AccountSettingsCallbacks {
        @Nullable
        Device getCurrentDevice();

        List<Device> getDevices();

        @Nullable
        GetPatientPreferencesResponse getPreferences();

        @Nullable
        IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInfo();

        void onPushToggle();

        void onRemoveDevice(Device device);

        void onRemoveAllDevices();

        void onChangePasscode();

        void onRemovePasscode();

        void onFingerprintToggle();

        void onNotificationPreferences();

        void onPasswordReset();

        void onGeofenceToggled(boolean turnedOn);

        void onGeofenceEnabled();

        void onTwoFactorOptIn();

        void onTwoFactorOnboarding();

        void onManageAccounts();

        void onFamilyAccess();
    }

    /**
     * Set from the host context in onAttach and cleared in onDetach; every click and switch
     * listener goes through it.
     */
    private AccountSettingsCallbacks callbacks;
    /**
     * Kept so later refreshes can reach the views; while it is null, refreshList and
     * refreshGeofenceRow return at once.
     */
    private View root;
    /**
     * Holds one inflated row per device; it is emptied and refilled on every refresh.
     */
    private LinearLayout deviceList;

    public static DevicesFragment newInstance() {
        return new DevicesFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement
        // AccountSettingsCallbacks; there is no fallback.
        callbacks = (AccountSettingsCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity; refreshList checks for null, so a refresh after this point draws
        // nothing.
        callbacks = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.wp_devices_fragment, container, false);
        deviceList = root.findViewById(R.id.wp_devices_list);

        root.findViewById(R.id.wp_devices_remove_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so further taps are ignored while the removal
                // runs; refreshList enables it again on its next pass.
                v.setEnabled(false);
                callbacks.onRemoveAllDevices();
            }
        });
        root.findViewById(R.id.wp_devices_passcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onRemovePasscode();
            }
        });
        root.findViewById(R.id.wp_devices_change_passcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onChangePasscode();
            }
        });
        root.findViewById(R.id.wp_devices_preferences_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onNotificationPreferences();
            }
        });
        root.findViewById(R.id.wp_devices_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onPasswordReset();
            }
        });
        root.findViewById(R.id.wp_devices_twofactor_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opt-in screens turn two-factor off for a user who has it on.
                callbacks.onTwoFactorOptIn();
            }
        });
        root.findViewById(R.id.wp_devices_manage_accounts_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onManageAccounts();
            }
        });
        root.findViewById(R.id.wp_devices_family_access_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onFamilyAccess();
            }
        });
        // The first fill happens only here, because refreshList returns early until root is set.
        refreshList();
        return root;
    }

    /**
     * Shows the rows again from the activity's data.
     */
    public void refreshList() {
        // Both the views and the activity's data are needed; without either, nothing is drawn.
        if (root == null || callbacks == null) {
            return;
        }
        Context context = root.getContext();

        // Push notifications and the devices
        boolean pushSupported = AccountSettingsHelper.isSupported();
        // Only the section is hidden when push is unsupported; its switch and device rows are
        // still bound below.
        root.findViewById(R.id.wp_devices_push_section).setVisibility(pushSupported ? View.VISIBLE : View.GONE);
        Device current = callbacks.getCurrentDevice();
        // The switch is on only when a current device exists and its state is ON, so a null device
        // shows as off.
        bindSwitch(R.id.wp_devices_push_switch, current != null && current.getState() == Device.State.ON,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The stored device gets the new state before the activity is told, so it
                        // already reflects the switch when onPushToggle runs.
                        DeviceCredentialStore.getDevice().setState(isChecked ? Device.State.ON : Device.State.OFF);
                        callbacks.onPushToggle();
                    }
                });
        // Clearing first makes the rows match the activity's current list exactly, with no rows
        // left over from the last pass.
        deviceList.removeAllViews();
        for (final Device device : callbacks.getDevices()) {
            View row = LayoutInflater.from(context).inflate(R.layout.wp_devices_row, deviceList, false);
            // The device id is set as the row's tag so that removeDeviceRow can find the row with
            // findViewWithTag.
            row.setTag(device.getId());
            ((TextView) row.findViewById(R.id.wp_devices_row_name)).setText(device.getName());
            row.findViewById(R.id.wp_devices_row_remove_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row's listener holds on to its own final device, so a tap removes that
                    // row's device even after other rows change.
                    callbacks.onRemoveDevice(device);
                }
            });
            deviceList.addView(row);
        }
        Button removeAll = root.findViewById(R.id.wp_devices_remove_all_button);
        // Re-enabling here undoes the disable from the remove-all click. The button is hidden when
        // the list is empty, for example after all devices are removed.
        removeAll.setEnabled(true);
        removeAll.setVisibility(callbacks.getDevices().isEmpty() ? View.GONE : View.VISIBLE);

        // Passcode and fingerprint logins
        boolean secondaryAllowed = SessionStore.getServer() != null && !SessionStore.getServer().isSecondaryLoginDisabled();
        // The section shows only when a server is stored and that server does not disable
        // secondary login; with no stored server it is hidden.
        root.findViewById(R.id.wp_devices_secondary_section).setVisibility(secondaryAllowed ? View.VISIBLE : View.GONE);
        // The same button is labelled for removing or creating a passcode, depending on the stored
        // credential; the change button appears only when a passcode exists.
        boolean hasPasscode = DeviceCredentialStore.hasPasscode();
        ((Button) root.findViewById(R.id.wp_devices_passcode_button)).setText(
                hasPasscode ? R.string.wp_passcode_remove_title : R.string.wp_passcode_new_title);
        root.findViewById(R.id.wp_devices_change_passcode_button).setVisibility(hasPasscode ? View.VISIBLE : View.GONE);
        // On a device without fingerprint hardware the switch is hidden, but it is still bound
        // below.
        root.findViewById(R.id.wp_devices_fingerprint_switch).setVisibility(
                DeviceUtils.hasFingerprintHardware(context) ? View.VISIBLE : View.GONE);
        bindSwitch(R.id.wp_devices_fingerprint_switch, DeviceCredentialStore.hasFingerprint(),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        callbacks.onFingerprintToggle();
                        // The switch follows the stored fingerprint login, which changes only
                        // once the user has confirmed.
                        refreshList();
                    }
                });

        // The other settings
        root.findViewById(R.id.wp_devices_preferences_button).setVisibility(
                callbacks.getPreferences() != null ? View.VISIBLE : View.GONE);
        // The password row depends only on the session's PASSWORD_SERVICES feature flag.
        root.findViewById(R.id.wp_devices_password_button).setVisibility(
                SessionStore.isFeatureEnabled(AuthenticateResponse.MyChartFeature.PASSWORD_SERVICES) ? View.VISIBLE : View.GONE);
        IAuthenticationComponentAPI.ITwoFactorInformation twoFactor = callbacks.getTwoFactorInfo();
        // The row shows when two-factor information was loaded and the user can either opt in or
        // is already opted in. With allowOptIn false and isOptedIn true it is visible; with null
        // information it is hidden.
        root.findViewById(R.id.wp_devices_twofactor_button).setVisibility(
                twoFactor != null && (twoFactor.allowOptIn() || twoFactor.isOptedIn()) ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.wp_devices_manage_accounts_button).setVisibility(
                SpringboardFeature.COMMUNITY_MANAGE.isFeatureEnabled() ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.wp_devices_family_access_button).setVisibility(
                SpringboardFeature.FAMILY_ACCESS.isFeatureEnabled() ? View.VISIBLE : View.GONE);
        // The arrival row is redrawn as part of every full refresh.
        refreshGeofenceRow();
    }

    /**
     * The listener is detached before setChecked so that setting the state in code does not fire
     * it. Without that, every refresh would call onPushToggle or onGeofenceToggled, and the
     * fingerprint listener, which calls refreshList, would recurse.
     */
    private void bindSwitch(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat toggle = root.findViewById(id);
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(listener);
    }

    /**
     * Shows the arrival notice switch as stored.
     */
    public void refreshGeofenceRow() {
        // Only the view is needed here: eligibility and the stored state both come from
        // ArrivalMonitor.
        if (root == null) {
            return;
        }
        root.findViewById(R.id.wp_devices_geofence_switch).setVisibility(
                ArrivalMonitor.isGeofenceEligible() ? View.VISIBLE : View.GONE);
        bindSwitch(R.id.wp_devices_geofence_switch, ArrivalMonitor.isGeofenceEnabled(),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The switch is left where the user put it; it goes back to the stored
                        // state only on the next refresh.
                        callbacks.onGeofenceToggled(isChecked);
                    }
                });
    }

    /**
     * Drops the row of a removed device.
     */
    public void removeDeviceRow(String deviceId) {
        // Before onCreateView deviceList is null, so nothing is removed, and the refreshList below
        // also returns early.
        View row = deviceList == null ? null : deviceList.findViewWithTag(deviceId);
        if (row != null) {
            deviceList.removeView(row);
        }
        // Rebuilding from the activity's list brings the remaining rows and the remove-all button
        // into line with the data.
        refreshList();
    }

    /**
     * Shows a device's row again after its removal failed.
     */
    public void restoreDeviceRow(String deviceId) {
        // A full rebuild brings the row back whenever the activity's list still contains the
        // device.
        refreshList();
    }

    /**
     * Empties the device rows and turns the push switch off after every device was removed.
     */
    public void updateAfterRemoveAll() {
        // The rows and the push switch are both drawn from the activity's data, so an emptied list
        // and an OFF device show up here.
        refreshList();
    }

    /**
     * Shows the rows again after removing every device failed.
     */
    public void restoreAfterRemoveAllFailed() {
        refreshList();
    }
}
