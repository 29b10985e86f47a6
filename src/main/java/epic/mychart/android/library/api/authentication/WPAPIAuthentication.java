package epic.mychart.android.library.api.authentication;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.AuthenticationService.LoginResult;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * An interface for accessing authentication services.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class WPAPIAuthentication {
    /**
     * For {@link IWPOnLoginListener#onActivityResult(int, int, Intent)}, the direction to continue signing in is the result
     */
    @SuppressWarnings("unused")
    public static int WP_RESULT_CONTINUE_LOGIN = 10000;

    // Only one logout listener is held at a time, and it is static, so it applies library-wide. It
    // is null until set and again after removeOnLogoutListener, so readers must handle null.
    private static IWPOnLogoutListener logoutListener;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Enums
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Enum describing the possible results from a login attempt.
     */
    public enum WPLoginResult {
        /**
         * Most constants pass straight through to the matching LoginResult message, so their text
         * is defined in one place. Only the secondary-login constants further down build their own
         * text.
         */
        SUCCESS {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.Success.getErrorMessage(context);
            }
        },
        FAILED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.Failed.getErrorMessage(context);
            }
        },
        USER_CANCELED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.UserCanceled.getErrorMessage(context);
            }
        },
        PASSWORD_EXPIRED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.PasswordExpired.getErrorMessage(context);
            }
        },
        ACCOUNT_INACTIVE {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.LoginInactive.getErrorMessage(context);
            }
        },
        ACCOUNT_DELETED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.LoginDeleted.getErrorMessage(context);
            }
        },
        ACCOUNT_EXPIRED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.LoginExpired.getErrorMessage(context);
            }
        },
        MAX_ATTEMPTS_EXCEEDED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.MaxAttemptsExceeded.getErrorMessage(context);
            }
        },
        APP_VERSION_TOO_LOW {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.AppVersionTooLow.getErrorMessage(context);
            }
        },
        PROXY_ONLY {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.ProxyOnly.getErrorMessage(context);
            }
        },
        SERVER_ERROR {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        READ_ONLY_SERVER {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.ReadOnlyServer.getErrorMessage(context);
            }
        },
        NO_PATIENT_ACCESS {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.NoPatientAccess.getErrorMessage(context);
            }
        },
        SECURITY_EXCEPTION {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.SecurityException.getErrorMessage(context);
            }
        },
        PATIENTS_LOAD_FAILED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.PatientsLoadFailed.getErrorMessage(context);
            }
        },
        TERMS_CONDITIONS_DECLINED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.TermsConditionsDeclined.getErrorMessage(context);
            }
        },
        TERMS_CONDITIONS_LOAD_FAILED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.TermsConditionsLoadFailed.getErrorMessage(context);
            }
        },
        SECONDARY_LOGIN_INVALID_AUTH_TOKEN {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.SecondaryLoginInvalidAuthToken.getErrorMessage(context);
            }
        },
        SECONDARY_LOGIN_PASSWORD_CHANGE {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return LoginResult.SecondaryLoginPasswordChanged.getErrorMessage(context);
            }
        },
        /**
         * The remaining count is read from the store for the current user when the message is
         * built, not when the failure happened. So the text reflects whatever the store holds at
         * call time. For example, 3 recorded attempts gives 5 - 3 = 2, which fills the "attempts
         * remaining" string with "2".
         */
        SECONDARY_LOGIN_WRONG_PASSCODE {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                // Five passcode attempts are allowed in total.
                int attemptsRemaining = 5 -
                        DeviceCredentialStore.getPasscodeAttempts(PatientContext2.getCurrentUserId());
                // With exactly one attempt left, a separate string without a number is used
                // instead of the counted form. For example, 4 recorded attempts gives 1.
                if (attemptsRemaining == 1) {
                    return (context.getString(R.string.wp_login_alert_passcode_wrong_can_try));
                } else {
                    return context.getString(R.string.wp_login_wrongpasscode_attempts_remaining, String.valueOf(attemptsRemaining));
                }
            }
        },
        /**
         * This message is fixed and does not depend on the stored attempt count.
         */
        SECONDARY_LOGIN_PASSCODE_NOT_SET {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return context.getString(R.string.wp_login_alert_passcode_wrong_no_try);
            }
        },
        /**
         * No message is provided for this result, so a caller displaying it gets empty text.
         */
        SECONDARY_LOGIN_FINGERPRINT_FAILED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return "";
            }
        },
        SECONDARY_LOGIN_FINGERPRINT_NOT_AVAILABLE {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return context.getString(R.string.wp_login_alert_disabled_error);
            }
        },
        /**
         * The text is filled with the login-id and password labels from MyChartManager, not
         * hard-coded wording.
         */
        SECONDARY_LOGIN_PASSWORD_EXPIRED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin,
                        MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        };

        /**
         * The mapping is not one-to-one. LibraryExpired is reported as USER_CANCELED. Three token
         * and device failures collapse into SECONDARY_LOGIN_INVALID_AUTH_TOKEN. LoginServerError
         * and any value without a case fall to SERVER_ERROR. A new LoginResult value therefore
         * surfaces as SERVER_ERROR until a case is added here.
         */
        static WPLoginResult getLoginResult(@NonNull LoginResult loginResult) {
            switch (loginResult) {
                case Success:
                    return SUCCESS;
                case Failed:
                    return FAILED;
                case UserCanceled:
                    return USER_CANCELED;
                case PasswordExpired:
                    return PASSWORD_EXPIRED;
                case LoginInactive:
                    return ACCOUNT_INACTIVE;
                case LoginDeleted:
                    return ACCOUNT_DELETED;
                case LoginExpired:
                    return ACCOUNT_EXPIRED;
                case MaxAttemptsExceeded:
                    return MAX_ATTEMPTS_EXCEEDED;
                case AppVersionTooLow:
                    return APP_VERSION_TOO_LOW;
                case ProxyOnly:
                    return PROXY_ONLY;
                case ReadOnlyServer:
                    return READ_ONLY_SERVER;
                case NoPatientAccess:
                    return NO_PATIENT_ACCESS;
                case SecurityException:
                    return SECURITY_EXCEPTION;
                // LibraryExpired has no public constant of its own and shows up to callers as
                // USER_CANCELED.
                case LibraryExpired:
                    return USER_CANCELED;
                case PatientsLoadFailed:
                    return PATIENTS_LOAD_FAILED;
                case TermsConditionsDeclined:
                    return TERMS_CONDITIONS_DECLINED;
                case TermsConditionsLoadFailed:
                    return TERMS_CONDITIONS_LOAD_FAILED;
                // These three fall through to one shared result, so callers cannot tell them
                // apart.
                case SecondaryLoginInvalidAuthToken:
                case SecondaryLoginDeviceNotFound:
                case SecondaryLoginDeviceInActive:
                    return SECONDARY_LOGIN_INVALID_AUTH_TOKEN;
                case SecondaryLoginPasswordChanged:
                    return SECONDARY_LOGIN_PASSWORD_CHANGE;
                case SecondaryLoginIncorrectPasscode:
                    return SECONDARY_LOGIN_WRONG_PASSCODE;
                case SecondaryLoginIncorrectPasscodeDisabled:
                    return SECONDARY_LOGIN_PASSCODE_NOT_SET;
                case SecondaryLoginIncorrectFingerprint:
                    return SECONDARY_LOGIN_FINGERPRINT_FAILED;
                case SecondaryLoginIncorrectFingerprintDisabled:
                    return SECONDARY_LOGIN_FINGERPRINT_NOT_AVAILABLE;
                case SecondaryLoginPasswordExpired:
                    return SECONDARY_LOGIN_PASSWORD_EXPIRED;
                // This branch also carries LoginServerError, which has no explicit case above.
                default:
                    return SERVER_ERROR;
            }
        }

        /**
         * Every constant must override this, so adding a constant without a message does not
         * compile.
         */
        public abstract String getErrorMessage(@NonNull Context context);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Interfaces
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Interface defining the functions necessary for logging into MyChart.
     */
    public interface IWPOnLoginListener {
        /**
         * Gets the context to use when logging in
         *
         * @return The context to use when logging in
         */
        Context getContext();

        /**
         * Gets the fragment manager to use for displaying login progress popups, alerts, etc.
         *
         * @return The fragment manager to use for displaying login progress popups, alerts, etc.
         */
        FragmentManager getSupportFragmentManager();

        /**
         * Default implementation for {@link Activity#onActivityResult(int, int, Intent)}
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * Default implementation for {@link Activity#startActivityForResult(Intent, int)}
         */
        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * An interface used by the library to tell the android app that the user has logged out.
     */
    public interface IWPOnLogoutListener {
        /**
         * Callback which triggers on log out.
         *
         * @param activity The activity from which the logout occurred.
         */
        void onLogout(Activity activity);
    }

    /**
     * A private constructor to avoid instantiating.
     */
    private WPAPIAuthentication() {}

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Login
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Attempts to login to the library.
     *
     * @param loginListener The listener used when logging in.
     * @param username      The username to use for login. May be empty.
     * @param password      The password to use for login. May be empty.
     * @param requestCode   Request code to send to {@link IWPOnLoginListener#onActivityResult(int, int, Intent)}.
     */
    public static AsyncTask login(@NonNull final IWPOnLoginListener loginListener, @NonNull String username,
                             @NonNull String password, int requestCode) {
        // The password and token paths call the same method. The only difference is the fourth
        // argument, which is true here and false in loginWithToken.
        return AuthenticationService.libraryLoginForCurrentServer(adaptLoginListener(loginListener), username,
                password, true, requestCode);
    }

    /**
     * Attempts to login to the library with a token.
     *
     * @param loginListener The listener used when logging in.
     * @param username      The patient context key to use for login. Must not be empty.
     * @param token         The token to use for login. Must not be empty.
     * @param requestCode   Request code to send to {@link IWPOnLoginListener#onActivityResult(int, int, Intent)}.
     */
    public static AsyncTask loginWithToken(@NonNull final IWPOnLoginListener loginListener,
                                           @NonNull String username, @NonNull String token, int requestCode) {
        // The token travels in the argument that login uses for the password, with the flag set to
        // false.
        return AuthenticationService.libraryLoginForCurrentServer(adaptLoginListener(loginListener), username,
                token, false, requestCode);
    }

    /**
     * Gets whether or not passcode login is currently enabled for the current server.
     *
     * @param context The context to use.
     *
     * @return True if passcode login is enabled.
     */
    public static boolean isPasscodeEnabled(@NonNull Context context) {
        // The result always refers to whichever server is current for this context at the time of
        // the call.
        WebServer server = WebServer.getCurrentServer(context);
        return AccountSettingsHelper.isPasscodeEnabled(server);
    }

    /**
     * Gets whether or not fingerprint login is currently enabled for the current server.
     *
     * @param context The context to use.
     *
     * @return True if fingerprint login is enabled.
     */
    public static boolean isFingerprintEnabled(@NonNull Context context) {
        WebServer server = WebServer.getCurrentServer(context);
        return AccountSettingsHelper.isFingerprintEnabled(context, server);
    }

    /**
     * Retrieves the stored username for secondary login.
     *
     * @param context {@link Context} to access the username.
     *
     * @return The username if passcode or fingerprint login is enabled, an empty string otherwise.
     */
    public static String getUsernameForSecondaryLogin(@NonNull Context context) {
        // The server is looked up before the enabled check, and its id keys the stored username.
        WebServer server = WebServer.getCurrentServer(context);

        // Only if passcode or fingerprint is enabled, should we retrieve the username.
        if (isPasscodeEnabled(context) || isFingerprintEnabled(context)) {
            return DeviceCredentialStore.getUsernameFor(server.getId());
        }
        // When neither secondary method is enabled, this returns an empty string rather than null.
        return "";
    }

    /**
     * Logs into the library using the current server and a passcode.
     *
     * @param loginListener The listener to use to configure the user interface and start the activity.
     * @param passcode      The passcode to use.
     * @param requestCode   The requestCode to call onActivityResult with. See {@link IWPOnLoginListener#onActivityResult(int, int, Intent)}.
     */
    public static AsyncTask loginWithPasscode(@NonNull final IWPOnLoginListener loginListener,
                                              @NonNull String passcode, int requestCode) {
        // No username is passed; the passcode login relies on the current server.
        return AuthenticationService.libraryPasscodeLogin(adaptLoginListener(loginListener), passcode, requestCode);
    }

    /**
     * Logs into the library using the current server and a fingerprint.
     *
     * @param loginListener The listener to use to configure the user interface and start the activity.
     * @param requestCode   The requestCode to call onActivityResult with. See {@link IWPOnLoginListener#onActivityResult(int, int, Intent)}.
     */
    @TargetApi(23)
    public static void loginWithFingerprint(@NonNull final IWPOnLoginListener loginListener, int requestCode) {
        // TargetApi(23) only silences the lint warning, so callers must make sure the device runs
        // API 23 or higher. Unlike the other login methods, this returns nothing the caller could
        // hold on to.
        AuthenticationService.libraryFingerprintLogin(adaptLoginListener(loginListener), requestCode);
    }

    /**
     * Gets the {@link WPLoginResult} to check whether the login was a success or failure.
     *
     * @param data The data provided in the {@link Activity#onActivityResult(int, int, Intent)} callback.
     *
     * @return The {@link WPLoginResult} for this login attempt.
     */
    public static WPLoginResult getLoginResult(Intent data) {
        // The intent is parsed into the library's LoginResult first, then narrowed to the public
        // enum using the mapping above.
        return WPLoginResult.getLoginResult(AuthenticationService.parseLoginResult(data));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Logout
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Logs the user out of the library.
     *
     * @param activity The activity to log out from.
     */
    public static void logout(final Activity activity) {
        // Both flags are passed as false; this method exposes no way to set them.
        TextViewUtils.logout(activity, false, false);
    }

    /**
     * Gets the {@link IWPOnLogoutListener} for the library.
     *
     * @return The current {@link IWPOnLogoutListener} set for the library.
     */
    public static IWPOnLogoutListener getOnLogoutListener() {
        return logoutListener;
    }

    /**
     * Sets the {@link IWPOnLogoutListener} for the library.
     *
     * @param listener The {@link IWPOnLogoutListener} to use to trigger custom options for the logging out user.
     */
    public static void setOnLogoutListener(@NonNull IWPOnLogoutListener listener) {
        // This replaces any previously set listener instead of adding to it.
        logoutListener = listener;
    }

    /**
     * Removes the current {@link IWPOnLogoutListener} for the library.
     */
    public static void removeOnLogoutListener() {
        // After this call, getOnLogoutListener returns null until a new listener is set.
        logoutListener = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Login Activity
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an intent for the login activity.
     *
     * @param context The context to create the intent from.
     *
     * @return The login {@link Intent} for the passed context.
     */
    public static Intent makeLoginIntent(@NonNull Context context) {
        // This is an explicit intent for LoginActivity; the caller is responsible for starting it.
        return new Intent(context, LoginActivity.class);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Helper Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Converts the public login listener into the one for the library.
     *
     * @param loginListener The {@link IWPOnLoginListener} set by the user.
     *
     * @return The {@link AuthenticationService.ActivityHost} for the library.
     */
    private static AuthenticationService.ActivityHost adaptLoginListener(final IWPOnLoginListener loginListener) {
        // Each call is forwarded to the caller's listener at the moment it happens; nothing is
        // cached. The context and fragment manager are therefore read fresh on every request. The
        // adapter keeps a reference to the listener for as long as the library holds the adapter.
        return new AuthenticationService.ActivityHost() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent attribute) {
                loginListener.onActivityResult(requestCode, resultCode, attribute);
            }

            @Override
            public Context getContext() {
                return loginListener.getContext();
            }

            @Override
            public FragmentManager getSupportFragmentManager() {
                return loginListener.getSupportFragmentManager();
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                loginListener.startActivityForResult(intent, requestCode);
            }
        };
    }
}
