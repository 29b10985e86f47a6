/*
 * Loads the account settings data once, keeps it across configuration changes, and reports each
 * part to the attached activity as it arrives. onCreate marks the instance as retained and starts
 * three loads: devices, two-factor information (started from reloadDevices) and notification
 * preferences. Each load has a flag that is set when it finishes, fails or is skipped, and
 * isLoaded is true only when all three are set. Results are forwarded only while a listener is
 * attached, but the fields always keep them for the getters. The device list is shared: getDevices
 * hands out the same list that the loads and removals change in place.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A retained fragment without views that loads and keeps the data of the account settings: the
 * account's devices, its notification preferences and its two-factor information. It tells its
 * activity (a {@link DeviceActionsListener}) when each part arrives.
 */
public class LoadingFragment extends Fragment {

    /**
     * Told when a part of the account settings data has loaded.
     */
    public interface DeviceActionsListener {
        void onDevicesChanged(Device currentDevice, List<Device> devices);

        void onPreferencesChanged(GetPatientPreferencesResponse patientPreferences);

        void onTwoFactorChanged(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo);
    }

    /**
     * The field is final and only cleared and refilled, so a list obtained from getDevices sees
     * every later change.
     */
    private final ArrayList<Device> devices = new ArrayList<>();
    private GetPatientPreferencesResponse preferences;
    private IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo;
    /**
     * A flag is true once its load finished, failed or was skipped; a reload sets it back to
     * false.
     */
    private boolean devicesLoaded;
    private boolean preferencesLoaded;
    private boolean twoFactorLoaded;
    /**
     * Null when the host does not implement DeviceActionsListener, or after detach; results are
     * then kept only in the fields.
     */
    private DeviceActionsListener listener;

    /**
     * @return A new fragment, which starts loading when it is added.
     */
    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface gets no notices, and no exception is
        // thrown.
        if (context instanceof DeviceActionsListener) {
            listener = (DeviceActionsListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, it survives activity recreation, so onCreate and the
        // loads run once. A new activity receives the listener in onAttach and can read the data
        // through the getters.
        setRetainInstance(true);
        loadAll();
    }

    private void loadAll() {
        reloadDevices();
        loadPreferences();
    }

    /**
     * Loads the account's devices and its two-factor information again.
     */
    public void reloadDevices() {
        // Two-factor information is reloaded first on every call, whether or not device loading is
        // supported.
        loadTwoFactor();
        if (!AccountSettingsHelper.isSupported()) {
            // When devices are unsupported, no request is made; the listener gets the current
            // device and the list as it stands, which is empty on the first load.
            devicesLoaded = true;
            notifyDevices();
            return;
        }
        // Reset so that isLoaded stays false until this request answers.
        devicesLoaded = false;
        AccountSettingsHelper.loadDevice(new AccountSettingsHelper.DeviceLoadCallback() {
            @Override
            public void onDeviceLoaded(PagedResult<Device> result) {
                devices.clear();
                // The list is replaced wholly by the items of the returned page.
                devices.addAll(result.getItems());
                // This device's push state follows the server's list.
                Device current = getCurrentDevice();
                current.setState(AccountSettingsActivity.isPushEnabled(devices) ? Device.State.ON : Device.State.OFF);
                devicesLoaded = true;
                notifyDevices();
            }

            @Override
            public void onDeviceNotLoaded(ServiceResponse errorResponse) {
                // On failure the previous list is kept, but the load is still marked done and the
                // listener is told, so the screen stops waiting.
                devicesLoaded = true;
                notifyDevices();
            }
        });
    }

    private void loadPreferences() {
        // When the feature is off, the load is marked done without a request; preferences stay
        // null and the listener is not called.
        if (!AccountSettingsHelper.isFeatureEnabled()) {
            preferencesLoaded = true;
            return;
        }
        AccountSettingsHelper.loadPreferences(new AccountSettingsHelper.PreferencesCallback() {
            @Override
            public void onPreferencesLoaded(GetPatientPreferencesResponse response) {
                preferences = response;
                preferencesLoaded = true;
                if (listener != null) {
                    listener.onPreferencesChanged(response);
                }
            }

            @Override
            public void onPreferencesNotLoaded(ServiceResponse errorResponse) {
                preferencesLoaded = true;
                if (listener != null) {
                    // A null response tells the listener that no preferences are available.
                    listener.onPreferencesChanged(null);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void loadTwoFactor() {
        twoFactorLoaded = false;
        IAuthenticationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // There is no user context unless both a server and a user are stored in the session.
        UserContext userContext = SessionStore.getServer() == null || SessionStore.getUser() == null ? null
                : ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser());
        // Without the authentication API, a user context or opt-in support, the load is marked
        // done without a request.
        if (api == null || userContext == null || !api.supportsTwoFactorOptIn(userContext)) {
            twoFactorLoaded = true;
            return;
        }
        api.loadTwoFactorInformation(userContext, new OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>() {
            @Override
            public void onWebServiceComplete(@Nullable IAuthenticationComponentAPI.ITwoFactorInformation info) {
                // The response is nullable, so twoFactorInfo may end up null even on success.
                twoFactorInfo = info;
                twoFactorLoaded = true;
                if (listener != null) {
                    listener.onTwoFactorChanged(info);
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                twoFactorLoaded = true;
                if (listener != null) {
                    // On an error the listener is told null, the same as having no information.
                    listener.onTwoFactorChanged(null);
                }
            }
        });
    }

    private void notifyDevices() {
        if (listener != null) {
            listener.onDevicesChanged(getCurrentDevice(), devices);
        }
    }

    /**
     * @return True once every part has loaded (or failed).
     */
    public boolean isLoaded() {
        // For example, with devices and two-factor information done but preferences still pending,
        // this returns false.
        return devicesLoaded && preferencesLoaded && twoFactorLoaded;
    }

    /**
     * Stops waiting for the parts still loading (after an action failed), so that the screen shows
     * what it has.
     */
    public void hideLoading() {
        // Only the flags change; requests already running still deliver their results when they
        // answer.
        devicesLoaded = true;
        preferencesLoaded = true;
        twoFactorLoaded = true;
    }

    /**
     * Tells the activity again about the data held now (after the secondary login changed).
     */
    public void refresh() {
        notifyDevices();
    }

    @NonNull
    public Device getCurrentDevice() {
        // The current device always comes from DeviceCredentialStore, not from the loaded list.
        return DeviceCredentialStore.getDevice();
    }

    @NonNull
    public List<Device> getDevices() {
        return devices;
    }

    @Nullable
    public GetPatientPreferencesResponse getPreferences() {
        return preferences;
    }

    @Nullable
    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInfo() {
        return twoFactorInfo;
    }

    /**
     * Drops a removed device from the list.
     */
    public void removeDevice(Device device) {
        // List.remove matches by equals. When the removed device is this phone, its stored push
        // state is set to OFF as well.
        devices.remove(device);
        if (device.equals(getCurrentDevice())) {
            getCurrentDevice().setState(Device.State.OFF);
        }
    }

    /**
     * Empties the list after every device was removed.
     */
    public void clearAllDevices() {
        // The same list object is emptied, so holders of getDevices see an empty list.
        devices.clear();
    }
}
