/*
 * Links a Google Fit account for sync and edits what is synced. Connecting runs a chain of steps:
 * account chooser, background request for an authorization code (possibly through a consent
 * screen), token exchange, link ID fetch from the server, then scheduleSync builds a
 * PersistableBundle for GoogleFitJobScheduler. The busy flag guards the chain and drives the
 * buttons and progress view through updateViews. Row check boxes and the Wi-Fi switch only set
 * settingsChanged; the host asks shouldHandleBackPress and calls handleBackPress to reschedule
 * with the stored link ID and refresh token before closing.
 */
package epic.mychart.android.library.googlefit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Links the patient's Google Fit account and chooses what is synced from it. Connecting picks a
 * Google account, asks for offline access to its fitness data, exchanges the authorization code
 * for tokens, links the account on the server and schedules the periodic sync
 * ({@link GoogleFitJobScheduler}). The rows to sync and whether to sync over Wi-Fi only can be
 * changed while linked; the changes are applied when the user leaves the screen.
 */
public class GoogleFitLinksFragment extends Fragment {

    /**
     * Argument keys carry the class name so they can't collide with other keys in the same bundle.
     */
    private static final String ARG_INFO = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#info";
    private static final String ARG_ROW_NAMES = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#rowNames";
    private static final String ARG_DECIMALS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#decimals";
    private static final String ARG_UNITS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#units";
    private static final String ARG_TRY_SIGN_IN = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#trySignIn";

    /**
     * These codes tell the two activity results apart in onActivityResult.
     */
    private static final int REQUEST_CHOOSE_ACCOUNT = 9001;
    private static final int REQUEST_AUTHORIZE = 9002;

    /**
     * The Google Fit scopes the synced rows need.
     */
    private static final String FITNESS_SCOPES = "https://www.googleapis.com/auth/fitness.activity.read"
            + " https://www.googleapis.com/auth/fitness.body.read"
            + " https://www.googleapis.com/auth/fitness.location.read"
            + " https://www.googleapis.com/auth/fitness.blood_pressure.read";

    private GoogleFitInfo info;
    /**
     * A TreeMap, so check boxes are added in ascending row type order.
     */
    private final Map<Integer, String> rowNames = new TreeMap<>();
    private final Map<Integer, Integer> decimals = new HashMap<>();
    private final Map<Integer, String> units = new HashMap<>();
    /**
     * The check box of each row type; scheduleSync reads their state to pick the synced rows.
     */
    private final Map<Integer, CheckBox> rowBoxes = new HashMap<>();

    private GoogleFitJobScheduler scheduler;
    private TextView statusView;
    private Switch wifiOnlySwitch;
    private Button connectButton;
    private Button disconnectButton;
    private View progressView;
    private String accountName;
    /**
     * Set by any box or switch change and cleared by scheduleSync; shouldHandleBackPress reads it.
     */
    private boolean settingsChanged;
    /**
     * True from the start of the authorization request until success or failure, and during
     * unlinking; it blocks a second connect and disables both buttons.
     */
    private boolean busy;

    /**
     * @param info      The server's record of the link. May be null.
     * @param rowNames  The rows that can be synced, by row type value, with their names.
     * @param decimals  The number of decimal places of each row.
     * @param units     The unit names of the rows that have them.
     * @param trySignIn Whether to start connecting at once when not linked.
     */
    public static GoogleFitLinksFragment newInstance(GoogleFitInfo info, HashMap<Integer, String> rowNames,
                                                     HashMap<Integer, Integer> decimals, HashMap<Integer, String> units,
                                                     boolean trySignIn) {
        // The maps are passed as HashMap so they fit putSerializable.
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_INFO, info);
        arguments.putSerializable(ARG_ROW_NAMES, rowNames);
        arguments.putSerializable(ARG_DECIMALS, decimals);
        arguments.putSerializable(ARG_UNITS, units);
        arguments.putBoolean(ARG_TRY_SIGN_IN, trySignIn);
        GoogleFitLinksFragment fragment = new GoogleFitLinksFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            info = arguments.getParcelable(ARG_INFO);
            // Copied into the final maps; a missing argument leaves that map empty, so a row with
            // no decimals entry gets 0 places and one with no units entry gets null.
            putAll(rowNames, (Map<Integer, String>) arguments.getSerializable(ARG_ROW_NAMES));
            putAll(decimals, (Map<Integer, Integer>) arguments.getSerializable(ARG_DECIMALS));
            putAll(units, (Map<Integer, String>) arguments.getSerializable(ARG_UNITS));
        }
        // Built on the application context, so it stays usable in callbacks that finish after the
        // fragment is gone.
        scheduler = new GoogleFitJobScheduler(requireContext().getApplicationContext());
    }

    private static <V> void putAll(Map<Integer, V> target, Map<Integer, V> source) {
        if (source != null) {
            target.putAll(source);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_googlefit_links_fragment, container, false);
        statusView = view.findViewById(R.id.wp_googlefit_status);
        wifiOnlySwitch = view.findViewById(R.id.wp_googlefit_wifi_only);
        connectButton = view.findViewById(R.id.wp_googlefit_connect);
        disconnectButton = view.findViewById(R.id.wp_googlefit_disconnect);
        progressView = view.findViewById(R.id.wp_googlefit_progress);
        LinearLayout rowsView = view.findViewById(R.id.wp_googlefit_rows);

        // Rows default to synced; a scheduled sync keeps the user's choice.
        int[] disabledRows = scheduler.getDisabledRows();
        for (Map.Entry<Integer, String> row : rowNames.entrySet()) {
            CheckBox box = new CheckBox(inflater.getContext());
            box.setText(row.getValue());
            // A box is unchecked only if its row type is in the scheduler's disabled rows: with
            // disabled rows {3} and rows 1 and 3, only row 1 starts checked.
            box.setChecked(!contains(disabledRows, row.getKey()));
            // The listener is attached after setChecked, so setting the starting state does not
            // mark the settings changed.
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settingsChanged = true;
                }
            });
            rowsView.addView(box);
            rowBoxes.put(row.getKey(), box);
        }

        // As with the boxes, the starting value is set before the listener, leaving
        // settingsChanged false.
        wifiOnlySwitch.setChecked(scheduler.isWifiOnly());
        wifiOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsChanged = true;
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
            }
        });

        updateViews();
        Bundle arguments = getArguments();
        // Connecting starts on its own only on first creation, so re-creating the view after
        // rotation does not open the account chooser again, and only when not already linked.
        if (savedInstanceState == null && arguments != null && arguments.getBoolean(ARG_TRY_SIGN_IN) && !isLinked()) {
            connect();
        }
        return view;
    }

    private static boolean contains(int[] values, int value) {
        if (values != null) {
            for (int v : values) {
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether Google Fit is linked and synced for the current user.
     */
    private boolean isLinked() {
        // A scheduled sync for another user, or one without a link ID, counts as not linked.
        return scheduler.matchesCurrentUser() && !StringUtils.isNullOrWhiteSpace(scheduler.getLinkedId());
    }

    private void updateViews() {
        boolean linked = isLinked();
        if (linked) {
            long lastSync = GoogleFitSyncTask.getLastSyncTime(scheduler.getLinkedId());
            // A last sync time above 0 shows the date and time in the device's formats; 0 means
            // linked but never synced.
            statusView.setText(lastSync > 0
                    ? getString(R.string.wp_googlefit_status_synced, android.text.format.DateFormat.getDateFormat(requireContext()).format(lastSync)
                    + " " + android.text.format.DateFormat.getTimeFormat(requireContext()).format(lastSync))
                    : getString(R.string.wp_googlefit_status_linked));
        } else if (info != null && !StringUtils.isNullOrWhiteSpace(info.getLinkId()) && !StringUtils.isNullOrWhiteSpace(info.getDeviceName())) {
            statusView.setText(getString(R.string.wp_googlefit_status_other_device, info.getDeviceName()));
        } else {
            statusView.setText(R.string.wp_googlefit_status_not_linked);
        }
        connectButton.setVisibility(linked ? View.GONE : View.VISIBLE);
        disconnectButton.setVisibility(linked ? View.VISIBLE : View.GONE);
        connectButton.setEnabled(!busy);
        disconnectButton.setEnabled(!busy);
        progressView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void setBusy(boolean isBusy) {
        busy = isBusy;
        // The flag is always stored, but views are only refreshed while the fragment is attached
        // and has its views, since callbacks can arrive after either is gone.
        if (statusView != null && isAdded()) {
            updateViews();
        }
    }

    //region Connect

    /**
     * Starts linking: the user picks the Google account whose data is synced.
     */
    private void connect() {
        if (busy) {
            return;
        }
        // The chooser lists Google accounts only; busy is not set yet, so cancelling it leaves the
        // screen idle.
        Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE},
                null, null, null, null);
        startActivityForResult(chooser, REQUEST_CHOOSE_ACCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CHOOSE_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A cancelled chooser or one without data does nothing further.
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                requestAuthCode();
            }
        } else if (requestCode == REQUEST_AUTHORIZE) {
            // After the user allows access, the same code request runs again; refusing ends the
            // attempt and clears busy.
            if (resultCode == Activity.RESULT_OK) {
                requestAuthCode();
            } else {
                setBusy(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks Google, in the background, for an authorization code for offline access to the
     * account's fitness data; the user may first be asked to allow it.
     */
    private void requestAuthCode() {
        // No chosen account means nothing to authorize, for example when a consent result arrives
        // without an earlier choice.
        if (StringUtils.isNullOrWhiteSpace(accountName)) {
            return;
        }
        setBusy(true);
        final Context context = requireContext().getApplicationContext();
        final Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        // With this server client ID scope form, the string getToken returns is an authorization
        // code for the server client, later exchanged for tokens.
        final String scope = "oauth2:server:client_id:" + GoogleFitRequests.getClientId(context) + ":api_scope:" + FITNESS_SCOPES;
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    // The task returns a String code, the recoverable exception, or null for any
                    // other failure; onPostExecute branches on which one it got.
                    return GoogleAuthUtil.getToken(context, account, scope);
                } catch (UserRecoverableAuthException e) {
                    return e;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // A result for a detached fragment is dropped, since starting an activity or
                // reading resources would need it attached.
                if (!isAdded()) {
                    return;
                }
                if (result instanceof UserRecoverableAuthException) {
                    // The consent screen's answer comes back with REQUEST_AUTHORIZE, which asks
                    // for the code again or ends the attempt.
                    startActivityForResult(((UserRecoverableAuthException) result).getIntent(), REQUEST_AUTHORIZE);
                } else if (result instanceof String) {
                    exchangeAuthCode((String) result);
                } else {
                    onConnectFailed();
                }
            }
        }.execute();
    }

    private void exchangeAuthCode(String authCode) {
        final Context context = requireContext().getApplicationContext();
        GoogleFitRequests.exchangeTokenAsync(authCode, GoogleFitRequests.getClientId(context),
                GoogleFitRequests.getClientSecret(context), new GoogleFitRequests.TaskCallback() {
                    @Override
                    public void onSuccess(final GoogleFitTokens tokens) {
                        // Without a refresh token the periodic sync could not renew its access, so
                        // this counts as a failure.
                        if (StringUtils.isNullOrWhiteSpace(tokens.getRefreshToken())) {
                            onFailure();
                            return;
                        }
                        GoogleFitRequests.fetchLinkId(new GoogleFitRequests.LinkCallback() {
                            @Override
                            public void onLinkId(String linkId) {
                                // A blank link ID from the server also ends the attempt as failed.
                                if (StringUtils.isNullOrWhiteSpace(linkId)) {
                                    onConnectFailed();
                                    return;
                                }
                                // The access token is stored under the link ID with its lifetime,
                                // and the refresh token goes into the scheduled job; busy is
                                // cleared last so updateViews shows the new link state.
                                GoogleFitRequests.storeToken(context, linkId, tokens.getAccessToken(), tokens.getExpiresIn());
                                scheduleSync(linkId, tokens.getRefreshToken());
                                setBusy(false);
                            }

                            @Override
                            public void onError(ServiceResponse e) {
                                onConnectFailed();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        onConnectFailed();
                    }
                });
    }

    private void onConnectFailed() {
        // Busy is cleared first because setBusy refreshes the status text; the failure message
        // written after it is what stays on screen.
        setBusy(false);
        if (statusView != null) {
            statusView.setText(R.string.wp_googlefit_connect_failed);
        }
    }

    //endregion

    //region Disconnect

    private void disconnect() {
        // The link ID is read before unlinking, since cancelSync runs only once the server
        // confirms.
        final String linkId = scheduler.getLinkedId();
        setBusy(true);
        GoogleFitRequests.unlinkAccount(linkId, new GoogleFitRequests.LinkCallback() {
            @Override
            public void onLinkId(String unused) {
                scheduler.cancelSync();
                // Clearing info makes updateViews show not linked instead of linked on another
                // device.
                info = null;
                setBusy(false);
            }

            @Override
            public void onError(ServiceResponse e) {
                // As in onConnectFailed, the failure text is set after setBusy so the refresh does
                // not overwrite it.
                setBusy(false);
                if (statusView != null) {
                    statusView.setText(R.string.wp_googlefit_disconnect_failed);
                }
            }
        });
    }

    //endregion

    //region Sync settings

    /**
     * Schedules the sync of the checked rows for the current user, replacing any scheduled one.
     */
    private void scheduleSync(String linkId, String refreshToken) {
        // rowBoxes is a HashMap, so the enabled rows come out in no set order; the decimals and
        // units arrays are filled by the same index, keeping them aligned.
        List<Integer> enabled = new ArrayList<>();
        for (Map.Entry<Integer, CheckBox> row : rowBoxes.entrySet()) {
            if (row.getValue().isChecked()) {
                enabled.add(row.getKey());
            }
        }

        int[] enabledRows = toArray(enabled);
        int[] rowDecimals = new int[enabledRows.length];
        String[] rowUnits = new String[enabledRows.length];
        for (int i = 0; i < enabledRows.length; i++) {
            Integer places = decimals.get(enabledRows[i]);
            // For example rows 1 checked and 3 unchecked, decimals {1: 2} and no units give
            // enabled [1], decimals [2], units [null].
            rowDecimals[i] = places == null ? 0 : places;
            rowUnits[i] = units.get(enabledRows[i]);
        }

        boolean wifiOnly = wifiOnlySwitch.isChecked();
        AuthenticateResponse session = SessionStore.getAuthenticateResponse();
        PersistableBundle bundle = new PersistableBundle();
        // These keys are what the sync job gets; the Wi-Fi and multi-row flags are stored as 1 or
        // 0.
        bundle.putString(GoogleFitSyncService.EXTRA_ORG_ID, PatientContext2.getOrganizationId());
        bundle.putString(GoogleFitSyncService.EXTRA_WPR_ID, SessionStore.getCurrentAccountId());
        bundle.putString(GoogleFitSyncService.EXTRA_LINKED_ID, linkId);
        bundle.putString(GoogleFitSyncService.EXTRA_REFRESH_TOKEN, refreshToken);
        bundle.putInt(GoogleFitSyncService.EXTRA_WIFI_ONLY, wifiOnly ? 1 : 0);
        bundle.putIntArray(GoogleFitSyncService.EXTRA_ENABLED_ROWS, enabledRows);
        bundle.putIntArray(GoogleFitSyncService.EXTRA_DECIMALS, rowDecimals);
        bundle.putStringArray(GoogleFitSyncService.EXTRA_UNITS, rowUnits);
        // Without a current session an empty string is stored.
        bundle.putString(GoogleFitSyncService.EXTRA_TICKET, session == null ? "" : session.getTicket());
        bundle.putString(GoogleFitSyncService.EXTRA_LOGIN_ID, SessionStore.getUserAccountId());
        bundle.putInt(GoogleFitSyncService.EXTRA_MULTI_ROW, GoogleFitRequests.isMultiRowEnabled() ? 1 : 0);
        scheduler.schedule(wifiOnly, bundle);
        // Cleared after scheduling, so shouldHandleBackPress no longer asks to apply these
        // settings.
        settingsChanged = false;
    }

    private static int[] toArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /**
     * Whether leaving the screen must first apply changed sync settings.
     */
    public boolean shouldHandleBackPress() {
        // With no link there is no scheduled sync to update, so changes are not applied.
        return settingsChanged && isLinked();
    }

    /**
     * Applies the changed sync settings to the scheduled sync, then leaves the screen if asked.
     *
     * @param finish Whether to close the screen afterwards.
     */
    public void handleBackPress(boolean finish) {
        String linkId = scheduler.getLinkedId();
        String refreshToken = scheduler.getRefreshToken();
        // Without a stored link ID and refresh token the changed settings are dropped, and the
        // screen still closes if asked.
        if (!StringUtils.isNullOrWhiteSpace(linkId) && !StringUtils.isNullOrWhiteSpace(refreshToken)) {
            // Scheduling cancels the old job, which expires its access token; it is fetched again
            // with the refresh token on the next sync.
            scheduleSync(linkId, refreshToken);
        }
        if (finish && getActivity() != null) {
            getActivity().finish();
        }
    }

    //endregion
}
