/*
 * Builds and updates one organization's page on the login screen. The page's views are kept in a
 * ViewHolder stored as the page view's tag; every method after bindItem finds it with holderOf and
 * does nothing when the view has none. bindItem wires the fields and buttons, then bindServer sets
 * the texts, saved username and WebViewClient and picks a login mode, which applyMode turns into
 * the views that show. Passcode and fingerprint logins check the device's saved credentials
 * through DeviceCredentialStore and hand a SecondaryLoginState to the activity, which later passes
 * it back to resetSecondaryLogin or setLoginMode. unbindItem destroys the WebView, so a view has
 * to be bound again before it is reused.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * Binds the page of one organization on the login screen: the organization's login web page, and
 * the login box (username and password, or the saved passcode or fingerprint of the device).
 */
class LoginItemHelper {

    /**
     * The number of wrong passcodes after which the saved passcode login is removed.
     */
    private static final int MAX_PASSCODE_ATTEMPTS = 5;

    /**
     * The state of the web page's hide animation, kept as the WebView's tag.
     */
    enum AnimationState {
        /**
         * BECOMING_INVISIBLE makes isSelectable true while the page is being hidden; DONE is set
         * when no hide is pending.
         */
        BECOMING_INVISIBLE,
        DONE
    }

    /**
     * How the login box asks for the user's credentials.
     */
    enum SecondaryLoginMode {
        /**
         * PASSWORD shows the username, password and login button; PASSCODE shows the passcode
         * field; FINGERPRINT shows the fingerprint button. The last two also show the use-password
         * button.
         */
        PASSWORD,
        PASSCODE,
        FINGERPRINT
    }

    /**
     * The page of a secondary (passcode or fingerprint) login in progress, handed back by the
     * activity with the login's result.
     */
    static final class SecondaryLoginState {
        /**
         * The page whose passcode field and mode are reset when the activity reports how the login
         * ended.
         */
        private final ViewHolder holder;

        SecondaryLoginState(ViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * The views of one page.
     */
    static final class ViewHolder {
        final WebView webView;
        final View loginContainer;
        final ProgressBar progressBar;
        final ImageView background;
        final TextView title;
        final EditText usernameField;
        final EditText passwordField;
        final Button loginButton;
        final View passcodeContainer;
        final EditText passcodeField;
        final Button fingerprintButton;
        final Button usePasswordButton;
        private final LoginItemHelper handler;
        /**
         * Set by bindServer and read by the listeners when they fire, so they always use the
         * server bound last.
         */
        WebServer server;
        /**
         * The page's index, compared with the activity's selected index before the fingerprint
         * prompt starts on its own.
         */
        int position;
        /**
         * Written only by applyMode, so it always matches the views that are showing.
         */
        SecondaryLoginMode mode = SecondaryLoginMode.PASSWORD;
        /**
         * Replaced only when the page gets a different server object, so rebinding the same server
         * keeps the client and its state.
         */
        LoginWebViewClient client;

        ViewHolder(View view, LoginItemHelper handler) {
            this.handler = handler;
            webView = view.findViewById(R.id.wp_loginitem_webview);
            loginContainer = view.findViewById(R.id.wp_loginitem_login_container);
            progressBar = view.findViewById(R.id.wp_loginitem_progress);
            background = view.findViewById(R.id.wp_Loginitem_Background_ImageView);
            title = view.findViewById(R.id.wp_loginitem_title);
            usernameField = view.findViewById(R.id.wp_loginitem_username);
            passwordField = view.findViewById(R.id.wp_loginitem_password);
            loginButton = view.findViewById(R.id.wp_loginitem_login_button);
            passcodeContainer = view.findViewById(R.id.wp_loginitem_passcode_container);
            passcodeField = view.findViewById(R.id.wp_loginitem_passcode);
            fingerprintButton = view.findViewById(R.id.wp_loginitem_fingerprint_button);
            usePasswordButton = view.findViewById(R.id.wp_loginitem_use_password_button);
        }

        /**
         * @return The helper that runs the logins of this page.
         */
        LoginItemHelper getLoginHandler() {
            return handler;
        }
    }

    private final LoginActivity activity;

    LoginItemHelper(LoginActivity activity) {
        this.activity = activity;
    }

    @Nullable
    private static ViewHolder holderOf(@Nullable View view) {
        // Views that were never bound, or were unbound and had their tag cleared, give null.
        if (view == null || !(view.getTag() instanceof ViewHolder)) {
            return null;
        }
        return (ViewHolder) view.getTag();
    }

    /**
     * Binds a newly inflated page to its server: the login box, and the server's login web page if it
     * has one.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void bindItem(@NonNull View view, @NonNull final WebServer server, int position) {
        final ViewHolder holder = new ViewHolder(view, this);
        // The tag is set first because bindServer, called below, finds the holder through it.
        view.setTag(holder);
        holder.position = position;
        holder.background.setImageResource(R.drawable.branding_login_background);

        // The activity itself watches the username; bindServer removes and re-adds it around text
        // it sets.
        holder.usernameField.addTextChangedListener(activity);
        holder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.attemptLogin(holder.server, holder.usernameField, holder.passwordField);
            }
        });
        holder.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Both the Go and Done keyboard actions submit; any other action is left to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.attemptLogin(holder.server, holder.usernameField, holder.passwordField);
                    return true;
                }
                return false;
            }
        });
        holder.passcodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A passcode has exactly 4 characters; it is checked as soon as the 4th is typed.
                if (s.length() == 4) {
                    // attemptPasscodeLogin clears the field, which fires this watcher again with
                    // length 0, so no second attempt follows.
                    attemptPasscodeLogin(holder, s.toString());
                }
            }
        });
        holder.fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses holder.server rather than the server bound at creation, so it follows later
                // bindServer calls.
                startBiometricLogin(holder, holder.server);
            }
        });
        holder.usePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyMode(holder, SecondaryLoginMode.PASSWORD);
            }
        });

        WebSettings settings = holder.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // bindServer installs the WebViewClient and sets holder.mode. It has to run before
        // loadUrl, so the first load goes through that client, and before the fingerprint check
        // below, which reads the mode.
        bindServer(view, server);

        String loginPageUrl = server.getLoginPageUrl(activity);
        if (TextUtil.isEmpty(loginPageUrl)) {
            // Without a login web page the login box shows at once.
            holder.webView.setVisibility(View.GONE);
            holder.loginContainer.setVisibility(View.VISIBLE);
            // DONE means no hide is pending, so isSelectable stays false for this page.
            holder.webView.setTag(AnimationState.DONE);
        } else {
            holder.loginContainer.setVisibility(View.GONE);
            holder.webView.setVisibility(View.VISIBLE);
            holder.webView.loadUrl(loginPageUrl);
        }

        // A page opened from a push, or a device set up for fingerprint, starts the fingerprint
        // prompt at once.
        if (holder.mode == SecondaryLoginMode.FINGERPRINT && activity.isBiometricEnabled()
                && position == activity.getSelectedIndex() && activity.getDialog() == null) {
            // Only the page at the selected index with no dialog open starts the prompt, so two
            // pages never start it at the same time.
            startBiometricLogin(holder, server);
        }
    }

    /**
     * Releases the page's web view.
     */
    void unbindItem(@Nullable View view) {
        ViewHolder holder = holderOf(view);
        if (holder == null) {
            return;
        }
        // Removed so the activity gets no more text events from a page that is going away.
        holder.usernameField.removeTextChangedListener(activity);
        holder.webView.stopLoading();
        holder.webView.destroy();
        // A destroyed WebView can't be used again; clearing the tag makes later calls for this
        // view return early.
        view.setTag(null);
    }

    /**
     * Binds the server's name, labels, saved username and login mode to the page.
     */
    void bindServer(@Nullable View view, @NonNull WebServer server) {
        ViewHolder holder = holderOf(view);
        if (holder == null) {
            return;
        }
        // Example: rebinding the same server object keeps the client; any other server object,
        // even for the same organization, replaces it.
        if (holder.client == null || holder.server != server) {
            holder.client = new LoginWebViewClient(activity, holder, server, holder.position);
            holder.webView.setWebViewClient(holder.client);
        }
        holder.server = server;
        holder.title.setText(server.getMyChartBrandName());
        holder.usernameField.setHint(server.getLoginIdLabel(activity));
        holder.passwordField.setHint(server.getLoginPasswordLabel(activity));

        String username = activity.getSavedUsername(server);
        // Text that already equals the saved username is not set again.
        if (!holder.usernameField.getText().toString().equals(username)) {
            // The activity records typed text for the page shown; text set here is not typed.
            holder.usernameField.removeTextChangedListener(activity);
            holder.usernameField.setText(username);
            holder.usernameField.addTextChangedListener(activity);
        }
        // The mode is read again on every bind, so a passcode or fingerprint saved or removed
        // since the last bind takes effect here.
        applyMode(holder, secondaryModeFor(server));
    }

    /**
     * Re-reads the saved username and the login mode of the page.
     */
    void refresh(@Nullable View view) {
        ViewHolder holder = holderOf(view);
        // A page without a server has nothing to read again.
        if (holder != null && holder.server != null) {
            bindServer(view, holder.server);
        }
    }

    /**
     * Clears what was typed into the page's secret fields.
     */
    void resetItem(@Nullable View view) {
        ViewHolder holder = holderOf(view);
        if (holder == null) {
            return;
        }
        // Only the secret fields are cleared; the username stays.
        holder.passwordField.setText("");
        holder.passcodeField.setText("");
    }

    /**
     * Enables or disables the page's fields and buttons.
     */
    void setEnabled(@Nullable View view, boolean enabled) {
        ViewHolder holder = holderOf(view);
        if (holder == null) {
            return;
        }
        holder.usernameField.setEnabled(enabled);
        holder.passwordField.setEnabled(enabled);
        holder.loginButton.setEnabled(enabled);
        holder.passcodeField.setEnabled(enabled);
        holder.fingerprintButton.setEnabled(enabled);
        holder.usePasswordButton.setEnabled(enabled);
        holder.webView.setEnabled(enabled);
    }

    /**
     * Shows or hides the page.
     */
    void setVisible(@Nullable View view, boolean visible) {
        if (view != null) {
            // INVISIBLE keeps the page's space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Marks the page as ready to log in (a username is typed): the login button works only then.
     */
    void setLoading(@Nullable View view, boolean loading) {
        ViewHolder holder = holderOf(view);
        if (holder != null) {
            holder.loginButton.setEnabled(loading);
        }
    }

    /**
     * Shows the fingerprint button when the fingerprint login applies to the page's server.
     */
    void refreshFingerprintState(@Nullable View view, @NonNull WebServer server, boolean useFingerprint) {
        ViewHolder holder = holderOf(view);
        if (holder == null) {
            return;
        }
        // Example: with useFingerprint true but no fingerprint saved for the organization the
        // button is hidden, and it is hidden too in any mode other than FINGERPRINT.
        boolean canUse = useFingerprint && isFingerprintAvailable(server);
        holder.fingerprintButton.setVisibility(canUse && holder.mode == SecondaryLoginMode.FINGERPRINT ? View.VISIBLE : View.GONE);
    }

    /**
     * @return True if the server has a login web page that is not showing now, so it can be opened
     * again.
     */
    boolean isRetryable(@Nullable View view, @NonNull WebServer server) {
        ViewHolder holder = holderOf(view);
        // False when the view has no holder, when the server has no login page URL, or while the
        // web view is showing.
        return holder != null && !TextUtil.isEmpty(server.getLoginPageUrl(activity))
                && holder.webView.getVisibility() != View.VISIBLE;
    }

    /**
     * @return True while the login web page is being hidden, or shows a page other than the login
     * page.
     */
    boolean isSelectable(@Nullable View view, @NonNull WebServer server) {
        ViewHolder holder = holderOf(view);
        // The tag is compared with ==, which works because each enum constant is a single
        // instance.
        return holder != null && (holder.webView.getTag() == AnimationState.BECOMING_INVISIBLE || isActive(view, server));
    }

    /**
     * @return True if the web view shows a page the user navigated to from the login page.
     */
    boolean isActive(@Nullable View view, @NonNull WebServer server) {
        ViewHolder holder = holderOf(view);
        // canGoBack is true only after navigating past the first page, so the login page on its
        // own does not count.
        return holder != null && holder.webView.getVisibility() == View.VISIBLE && holder.webView.canGoBack();
    }

    /**
     * Goes back to the login web page.
     */
    void clearSelection(@Nullable View view) {
        ViewHolder holder = holderOf(view);
        if (holder == null) {
            return;
        }
        // Example: with the back and forward list at index 3, goBackOrForward(-3) lands on index
        // 0, the first page loaded, in one step.
        holder.webView.goBackOrForward(-holder.webView.copyBackForwardList().getCurrentIndex());
        activity.onWebViewVisibility(holder.webView, false);
    }

    /**
     * Opens the server's login web page again in place of the login box.
     */
    void selectServer(@Nullable View view, @NonNull WebServer server) {
        ViewHolder holder = holderOf(view);
        if (holder == null) {
            return;
        }
        // Set before loadUrl, so the flag is already in place when the client sees this load.
        holder.client.setClearHistoryPending(true);
        holder.loginContainer.setVisibility(View.GONE);
        holder.webView.setVisibility(View.VISIBLE);
        // DONE ends any pending hide, so isSelectable no longer reports this page as being hidden.
        holder.webView.setTag(AnimationState.DONE);
        holder.webView.loadUrl(server.getLoginPageUrl(activity));
    }

    /**
     * After a failed secondary login the saved passcode or fingerprint may be gone: the page's
     * mode is read again and the passcode field cleared.
     */
    void resetSecondaryLogin(@Nullable SecondaryLoginState state, @NonNull WebServer server) {
        // A null state has no page to reset.
        if (state == null) {
            return;
        }
        state.holder.passcodeField.setText("");
        // If the saved passcode was removed, secondaryModeFor falls back to the fingerprint or the
        // password.
        applyMode(state.holder, secondaryModeFor(server));
    }

    /**
     * Switches the page of the given login to a mode (for example to the password after the
     * password of a secondary login expired).
     */
    void setLoginMode(@Nullable SecondaryLoginState state, @NonNull SecondaryLoginMode mode) {
        if (state != null) {
            applyMode(state.holder, mode);
        }
    }

    /**
     * Starts the fingerprint prompt; a recognised fingerprint logs in with the device token saved for
     * the server.
     */
    void startBiometricLogin(@NonNull final ViewHolder holder, @NonNull final WebServer server) {
        // If the server has biometrics off, the device lacks support, or no fingerprint is saved,
        // the page switches to the password mode and no prompt opens.
        if (!isFingerprintAvailable(server)) {
            applyMode(holder, SecondaryLoginMode.PASSWORD);
            return;
        }
        final FingerprintLoginDialog dialog = FingerprintLoginDialog.newInstance(activity, server, null);
        dialog.setListener(new FingerprintLoginDialog.DialogListener() {
            @Override
            public void onAuthSuccess() {
                // The dialog reference is cleared first, so bindItem may start a new prompt later.
                activity.setDialog(null);
                String orgId = server.getOrgId();
                // The username and token saved for the organization are sent, not anything typed
                // on the page.
                activity.attemptSecondaryLogin(server, DeviceCredentialStore.getUsernameFor(orgId),
                        LoginActivity.SecondaryLoginMethod.FINGERPRINT, DeviceCredentialStore.getTokenFor(orgId),
                        LoginItemHelper.this, new SecondaryLoginState(holder));
            }

            @Override
            public void onAuthDismiss(boolean initFailed) {
                activity.setDialog(null);
                if (!initFailed) {
                    // Locked out of the fingerprint reader: the fingerprint login of this server
                    // has to be set up again.
                    DeviceCredentialStore.clearUser(server.getOrgId());
                }
                applyMode(holder, SecondaryLoginMode.PASSWORD);
            }

            @Override
            public void onAuthFailure() {
                // The dialog shows the error and keeps listening.
            }

            @Override
            public void onUserCancel() {
                activity.setDialog(null);
            }
        });
        // Recorded before show, so a bindItem during the prompt sees the dialog and does not open
        // a second one.
        activity.setDialog(dialog);
        dialog.show(activity.getSupportFragmentManager(), "LoginItemHelper#fingerprint");
    }

    /**
     * Checks the typed passcode against the one saved on the device; a correct one logs in with the
     * saved device token. After 5 wrong passcodes in a row the saved passcode login is removed.
     */
    private void attemptPasscodeLogin(@NonNull ViewHolder holder, @NonNull String passcode) {
        WebServer server = holder.server;
        String orgId = server.getOrgId();
        // The passcode is compared ignoring case.
        if (!TextUtil.equalsIgnoreCaseSafe(passcode, DeviceCredentialStore.getPasscodeFor(orgId))) {
            // Example: with 4 wrong tries stored, this one makes 5, which meets
            // MAX_PASSCODE_ATTEMPTS and clears the organization's saved credentials; with 2 stored
            // it makes 3 and only the incorrect-passcode alert shows.
            int attempts = DeviceCredentialStore.getPasscodeAttempts(orgId) + 1;
            DeviceCredentialStore.setPasscodeAttempts(attempts, orgId);
            holder.passcodeField.setText("");
            if (attempts >= MAX_PASSCODE_ATTEMPTS) {
                DeviceCredentialStore.clearCredentials(orgId);
                activity.showAlert(activity.getString(R.string.wp_login_alert_passcode_disabled), "", false);
                applyMode(holder, SecondaryLoginMode.PASSWORD);
            } else {
                activity.showAlert(activity.getString(R.string.wp_login_alert_passcode_incorrect), "", false);
            }
            return;
        }
        // A correct passcode resets the counter, so only wrong tries in a row count toward the
        // limit.
        DeviceCredentialStore.setPasscodeAttempts(0, orgId);
        activity.attemptSecondaryLogin(server, DeviceCredentialStore.getUsernameFor(orgId),
                LoginActivity.SecondaryLoginMethod.PASSCODE, DeviceCredentialStore.getTokenFor(orgId),
                this, new SecondaryLoginState(holder));
        // Cleared after the login is handed off; the empty text does not start another attempt,
        // because the watcher waits for 4 characters.
        holder.passcodeField.setText("");
    }

    private boolean isFingerprintAvailable(@NonNull WebServer server) {
        String orgId = server.getOrgId();
        // All three must hold: the server allows biometrics, the device supports fingerprints, and
        // a fingerprint is saved for the organization.
        return !server.isBiometricDisabled() && DeviceUtils.isFingerprintSupported(activity)
                && DeviceCredentialStore.hasFingerprintFor(orgId);
    }

    /**
     * The mode a page starts in: the saved passcode, else the saved fingerprint, else the password.
     */
    private SecondaryLoginMode secondaryModeFor(@NonNull WebServer server) {
        String orgId = server.getOrgId();
        // With no username saved for the organization there is no secondary login to offer, so the
        // password mode is used.
        if (server.isSecondaryLoginDisabled() || TextUtil.isEmpty(DeviceCredentialStore.getUsernameFor(orgId))) {
            return SecondaryLoginMode.PASSWORD;
        }
        // When both a passcode and a fingerprint are saved, the passcode wins.
        if (DeviceCredentialStore.hasPasscodeFor(orgId)) {
            return SecondaryLoginMode.PASSCODE;
        }
        if (isFingerprintAvailable(server)) {
            return SecondaryLoginMode.FINGERPRINT;
        }
        return SecondaryLoginMode.PASSWORD;
    }

    private void applyMode(@NonNull ViewHolder holder, @NonNull SecondaryLoginMode mode) {
        holder.mode = mode;
        boolean password = mode == SecondaryLoginMode.PASSWORD;
        holder.usernameField.setVisibility(password ? View.VISIBLE : View.GONE);
        holder.passwordField.setVisibility(password ? View.VISIBLE : View.GONE);
        holder.loginButton.setVisibility(password ? View.VISIBLE : View.GONE);
        // The login button is enabled only when the username has non-blank text; for example,
        // three spaces leave it disabled.
        holder.loginButton.setEnabled(!TextUtil.isEmpty(holder.usernameField.getText().toString().trim()));
        holder.passcodeContainer.setVisibility(mode == SecondaryLoginMode.PASSCODE ? View.VISIBLE : View.GONE);
        holder.fingerprintButton.setVisibility(mode == SecondaryLoginMode.FINGERPRINT ? View.VISIBLE : View.GONE);
        // The use-password button is the way out of the passcode and fingerprint modes.
        holder.usePasswordButton.setVisibility(password ? View.GONE : View.VISIBLE);
        // The activity is told to skip the keypad only in fingerprint mode.
        activity.setSkipKeypad(mode == SecondaryLoginMode.FINGERPRINT);
    }
}
