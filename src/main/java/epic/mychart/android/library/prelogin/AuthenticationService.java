/*
 * Runs the app's sign-in flow and reports its outcome back to the calling screen. A password,
 * passcode or fingerprint login goes through executeLogin, which sets static session state and
 * starts a server request; runLoginTask sorts the reply into success or a LoginResult failure. On
 * success, handleLoginSuccess saves the server settings, organization and user, then may branch
 * into two-factor, expired-password or terms screens before it loads patient accesses and reports
 * RESULT_OK. Failures reach the host's onActivityResult as RESULT_CANCELED, with an intent whose
 * extra carries the LoginResult name, which parseLoginResult reads back. State is shared through
 * static stores and one static broadcast receiver, so a second two-factor launch replaces the
 * first one's receiver.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.AuthenticateRequest;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.general.RequestBody;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.idletimer.SessionTimeoutTimer;
import epic.mychart.android.library.pushnotifications.PushNotificationDeepLinks;
import epic.mychart.android.library.pushnotifications.PushNotificationDetails;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.utilities.BrandingConfig;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Logger;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.webapp.WebSessionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Handles logic and services for login screen
 */
@SuppressWarnings("WeakerAccess")
public final class AuthenticationService {
    /**
     * Extra key under which createResultIntent writes the LoginResult name and parseLoginResult
     * reads it back. Both sides must use this same key, or every parsed result becomes
     * UserCanceled.
     */
    private final static String KEY_LOGIN_RESULT = "epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT";

    /**
     * The result code is always RESULT_CANCELED, even for Success. The real outcome travels only
     * in the intent extra, so receivers must decode it with parseLoginResult rather than trusting
     * resultCode. Text view state is restored before the activity finishes.
     */
    public static void finishActivityWithResult(@NonNull Activity activity, @NonNull LoginResult loginResult) {
        TextViewUtils.restoreState(activity);
        activity.setResult(Activity.RESULT_CANCELED, createResultIntent(loginResult));
        activity.finish();
    }

    /**
     * Turns a result intent back into a LoginResult by matching the extra against enum names. A
     * null intent, a missing or empty extra, or a name that matches no constant all give
     * UserCanceled. For example, an extra of "PasswordExpired" returns PasswordExpired. The
     * success paths pass null data with RESULT_OK, which parses to UserCanceled, so check the
     * result code first.
     */
    public static LoginResult parseLoginResult(Intent data) {
        if (data == null) {
            return LoginResult.UserCanceled;
        }

        String loginResultName = data.getStringExtra(KEY_LOGIN_RESULT);
        if (TextUtil.isEmpty(loginResultName)) {
            return LoginResult.UserCanceled;
        }

        // A linear scan is used instead of valueOf, so an unknown name falls through to
        // UserCanceled instead of throwing IllegalArgumentException.
        for (LoginResult result : LoginResult.values()) {
            if (result.name().equals(loginResultName)) {
                return result;
            }
        }

        return LoginResult.UserCanceled;
    }

    /**
     * True only for the five server-side secondary-login failures listed here. executeLogin clears
     * the stored credentials and user for a server's secondary login when one of these comes back.
     * Local outcomes such as SecondaryLoginIncorrectPasscode are not listed, so they never trigger
     * that clearing.
     */
    public static boolean isSecondaryLoginError(LoginResult loginResult) {
        switch (loginResult) {
            case SecondaryLoginUnknownError:
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginPasswordChanged:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginDeviceNotFound:
                return true;
            default:
                return false;
        }
    }

    /**
     * Login to MyChart with the provided username and password. Will automatically save the user account's
     * organization. Note that this manages the entire login workflow - setting session stores, launching terms &
     * conditions, two factor login, etc.
     *
     * @param host        The ActivityHost of the user's current activity. If the login process terminates for any
     *                    reason, the ActivityHost will receive its result using the request code provided via
     *                    onActivityResult.
     * @param un          The user's username.
     * @param pw          The user's password.
     * @param webServer   a WebServer representing the server that the user is currently trying to log into.
     * @param requestCode The request code to use when initializing requests via startActivityForResult. This will be
     *                    the request code that the host receives its result on.
     */
    public static AsyncTask libraryLogin(@NonNull final AuthenticationService.ActivityHost host,
                                         @NonNull final String un,
                                         @NonNull final String pw,
                                         @NonNull WebServer webServer,
                                         int requestCode) {
        // Passes saveSettings true, cookies off and no secondary method, so runLoginTask takes its
        // loginAndRemember branch.
        return executeLogin(host, un, pw, true, webServer, false, null, requestCode);
    }

    public static AsyncTask libraryLoginWithMode(@NonNull final ActivityHost host, @NonNull final String un,
                                                 @NonNull final String pw, @NonNull WebServer org,
                                                 LoginActivity.SecondaryLoginMethod mode,
                                                 int requestCode) {
        // Nothing is remembered here. If mode is FINGERPRINT or PASSCODE, executeLogin treats this
        // as a secondary login and pw goes out through secondaryLogin. Any other mode, including
        // null, falls through to the plain login branch.
        return executeLogin(host,
                un,
                pw,
                false,
                org,
                false,
                mode,
                requestCode);
    }

    public static AsyncTask libraryLoginNoRemember(@NonNull final ActivityHost host,
                                                   @NonNull final String un,
                                                   @NonNull final String pw,
                                                   @NonNull WebServer webServer,
                                                   int requestCode) {
        // Has neither remember, cookies nor a secondary method, so it ends in the plain login
        // request.
        return executeLogin(host, un, pw, false, webServer, false, null, requestCode);
    }

    /**
     * Login to the MyChart server that this activity was launched from.
     *
     * @param host          The ActivityHost of the user's current activity. If the login process terminates for any
     *                      reason, the ActivityHost will receive its result using the request code provided via
     *                      onActivityResult.
     * @param un            The user's username.
     * @param pw            The user's password.
     * @param rememberLogin Whether the login should be remembered.
     * @param requestCode   The request code to use when initializing requests via startActivityForResult. This will be
     *                      the request code that the host receives its result on.
     */
    public static AsyncTask libraryLoginForCurrentServer(@NonNull ActivityHost host,
                                                         @NonNull String un,
                                                         @NonNull String pw,
                                                         boolean rememberLogin,
                                                         int requestCode) {
        // Requires a current web server and throws AssertionError without one. Because
        // useCurrentServerCookies is true, runLoginTask picks loginWithCurrentServer ahead of its
        // remember branch, and rememberLogin is passed along as that call's saveSettings argument.
        Context context = host.getContext();
        WebServer currentWebServer = WebServer.getCurrent(context);
        if (currentWebServer == null) {
            throw new AssertionError("The method libraryLogin must be called in a branded app.");
        }

        return executeLogin(host, un, pw, rememberLogin, currentWebServer, true, null, requestCode);
    }

    /**
     * Checks the passcode on the device before any request is made. A match sends the stored token
     * as the password through a secondary login. Returns null whenever the outcome is delivered at
     * once through host.onActivityResult, and the running request otherwise.
     */
    public static AsyncTask libraryPasscodeLogin(@NonNull ActivityHost host,
                                                 @NonNull String passcode,
                                                 int requestCode) {
        Context context = host.getContext();
        WebServer currentWebServer = WebServer.getCurrent(context);
        if (currentWebServer == null) {
            throw new AssertionError("The method libraryPasscodeLogin must be called in a branded app.");
        }

        String serverUrl = currentWebServer.getIdentifier();
        String username = DeviceCredentialStore.getUsernameFor(serverUrl);

        // Secondary login must be allowed, a passcode must be stored and a username must be saved.
        // If any of these fails, the host gets SecondaryLoginInvalidAuthToken, no request starts,
        // and the attempt counter is left untouched.
        if (currentWebServer.isSecondaryLoginDisabled()
                || !DeviceCredentialStore.hasPasscodeFor(serverUrl)
                || TextUtil.isEmpty(username)) {
            Intent resultIntent = createResultIntent(LoginResult.SecondaryLoginInvalidAuthToken);
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);

            return null;
        }

        // A passcode of any length other than 4 counts as wrong without a comparison. Otherwise it
        // is compared case-insensitively with the stored one. A wrong passcode clears this
        // server's patient context and adds one to the persisted attempt count.
        if (passcode.length() != 4
                || !TextUtil.equalsIgnoreCaseSafe(passcode, DeviceCredentialStore.getPasscodeFor(serverUrl))) {
            /* Incorrect passcode */
            PatientContext2.clear(serverUrl);

            // Save off the number of failed attempts
            int incorrectPasscodeAttempts = DeviceCredentialStore.getPasscodeAttempts(serverUrl) + 1;
            DeviceCredentialStore.setPasscodeAttempts(incorrectPasscodeAttempts, serverUrl);

            Intent resultIntent;
            // The test is for exactly 5. For example, a stored count of 4 becomes 5, so the
            // credentials are cleared and the host gets SecondaryLoginIncorrectPasscodeDisabled;
            // counts 1 to 4 only report SecondaryLoginIncorrectPasscode.
            if (incorrectPasscodeAttempts == 5) {
                // User exceeded the max number of attempts! Clear the user.
                resultIntent = AuthenticationService.createResultIntent(LoginResult.SecondaryLoginIncorrectPasscodeDisabled);
                DeviceCredentialStore.clearCredentials(serverUrl);
            } else {
                resultIntent = AuthenticationService.createResultIntent(LoginResult.SecondaryLoginIncorrectPasscode);
            }

            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);

            return null;
        }

        // Reset secondary login attempts
        DeviceCredentialStore.setPasscodeAttempts(0, serverUrl);

        // The stored token stands in for the password. Since PASSCODE makes executeLogin treat
        // this as a secondary login, runLoginTask sends it through secondaryLogin whatever the
        // cookies flag says.
        String token = DeviceCredentialStore.getTokenFor(serverUrl);
        boolean rememberMe = false;
        boolean useCurrentServerCookies = true;
        LoginActivity.SecondaryLoginMethod passcodeLoginMethod = LoginActivity.SecondaryLoginMethod.PASSCODE;

        return executeLogin(host,
                username,
                token,
                rememberMe,
                currentWebServer,
                useCurrentServerCookies,
                passcodeLoginMethod,
                requestCode);
    }

    /**
     * Returns nothing, because the login request starts only later, from the dialog's success
     * callback. The guard and the results mirror libraryPasscodeLogin, but every refusal here is
     * reported as SecondaryLoginIncorrectFingerprintDisabled.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void libraryFingerprintLogin(@NonNull final ActivityHost host, final int requestCode) {
        final Context context = host.getContext();
        final WebServer currentWebServer = WebServer.getCurrent(context);
        if (currentWebServer == null) {
            throw new AssertionError("The method libraryFingerprintLogin must be called in a branded app.");
        }

        String serverUrl = currentWebServer.getIdentifier();
        final String username = DeviceCredentialStore.getUsernameFor(serverUrl);

        // Secondary login must be allowed, fingerprint login must be stored and a username must be
        // saved. If any of these fails, the host gets the disabled result and no dialog is shown.
        if (currentWebServer.isSecondaryLoginDisabled()
                || !DeviceCredentialStore.hasFingerprintFor(serverUrl)
                || TextUtil.isEmpty(username)) {
            Intent resultIntent = AuthenticationService.createResultIntent(LoginResult.SecondaryLoginIncorrectFingerprintDisabled);
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);

            return;
        }

        // Start fingerprint dialog
        final FingerprintLoginDialog dialog = FingerprintLoginDialog.newInstance(context, currentWebServer, null);
        // Each dialog outcome maps to exactly one host result. Only success starts a server
        // request; the other three report RESULT_CANCELED with their own LoginResult.
        dialog.setListener(new FingerprintLoginDialog.DialogListener() {
            @Override
            public void onAuthSuccess() {
                // Successful login
                String token = DeviceCredentialStore.getTokenFor(serverUrl);
                boolean rememberMe = false;
                boolean useCurrentServerCookies = true;
                LoginActivity.SecondaryLoginMethod fingerprintMode = LoginActivity.SecondaryLoginMethod.FINGERPRINT;

                // Uses the same parameters as the passcode path, with the FINGERPRINT method. The
                // AsyncTask returned here is dropped, so the caller cannot cancel this request.
                executeLogin(host,
                        username,
                        token,
                        rememberMe,
                        currentWebServer,
                        useCurrentServerCookies,
                        fingerprintMode,
                        requestCode);
            }

            // Clears the saved user for this server and reports the disabled result, whatever the
            // value of isTerminal.
            @Override
            public void onAuthDismiss(boolean isTerminal) {
                // Incorrect login
                DeviceCredentialStore.clearUser(serverUrl);

                Intent resultIntent = AuthenticationService.createResultIntent(LoginResult.SecondaryLoginIncorrectFingerprintDisabled);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);
            }

            @Override
            public void onAuthFailure() {
                Intent resultIntent = AuthenticationService.createResultIntent(LoginResult.SecondaryLoginIncorrectFingerprint);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);
            }

            @Override
            public void onUserCancel() {
                Intent resultIntent = AuthenticationService.createResultIntent(LoginResult.UserCanceled);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);
            }
        });

        // The dialog is attached to the host's fragment manager under a fixed tag.
        FragmentManager fragmentManager = host.getSupportFragmentManager();
        dialog.show(fragmentManager, "AuthenticationService#libraryFingerprintLogin");
    }

    /**
     * Stores the enum's name() string rather than its ordinal, so adding or reordering constants
     * does not change how results are parsed.
     */
    public static Intent createResultIntent(LoginResult loginResult) {
        Intent intent = new Intent();
        intent.putExtra(KEY_LOGIN_RESULT, loginResult.name());
        return intent;
    }

    /**
     * Shared path for every login entry point. It validates the request code, blocks an expired
     * pre-release build, records the secondary login method, and sets the server URL, the labels,
     * the patient context and the locale. Only then does it start the request. The listener hands
     * success to handleLoginSuccess and failures to finishWithResult, after the secondary-login
     * fixes.
     */
    private static AsyncTask executeLogin(@NonNull final ActivityHost host, @NonNull final String username,
                                          @NonNull final String password, boolean saveSettings,
                                          @NonNull final WebServer currentWebServer,
                                          final boolean useCurrentServerCookies,
                                          LoginActivity.SecondaryLoginMethod secondaryLoginMethod,
                                          final int requestCode) {
        // Validate the request code
        if (requestCode < 0 || requestCode >= (1 << 16)) {
            // Valid request codes are 0 through 65535, since 1 << 16 is 65536. For example, 70000
            // throws here before any shared state is changed.
            throw new IllegalArgumentException("The request code must be a non-negative integer smaller than " + (1 << 16));
        }

        Context context = host.getContext();

        // Handle pre-release library expiration
        if (MyChartManager.isBrandedApp() && BrandingConfig.isPreRelease()) {
            // Applies only to branded pre-release builds. Once the configured expiration date has
            // passed, an alert is shown, the host gets LibraryExpired, and the method returns null
            // without starting a request.
            Date expirationDate = DateFormatUtils.parseDate(BrandingConfig.getExpirationDate());
            if (expirationDate.before(new Date())) {
                AlertDialogHelper.showAlert(context, "Test Library", BrandingConfig.getExpirationMessage());
                Intent resultIntent = AuthenticationService.createResultIntent(LoginResult.LibraryExpired);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);

                return null;
            }
        }

        // Save secondary login method
        boolean isSecondaryLogin = secondaryLoginMethod == LoginActivity.SecondaryLoginMethod.FINGERPRINT
                || secondaryLoginMethod == LoginActivity.SecondaryLoginMethod.PASSCODE;
        // The method is saved before the request so that the getErrorMessage of the
        // secondary-login results, which read it back from LoginPreferences, can show the passcode
        // or fingerprint wording.
        if (isSecondaryLogin) {
            LoginPreferences.saveSecondaryLoginMethod(secondaryLoginMethod);
        }

        // Set the server url in the manager
        MyChartManager.setServerUrl(currentWebServer.getServerUrl());
        // These labels are the format arguments of the SecondaryLoginPasswordChanged and
        // SecondaryLoginPasswordExpired messages. They are set here so that those messages have
        // them.
        MyChartManager.setLoginIdLabel(currentWebServer.getLoginIdLabel(context));
        MyChartManager.setLoginPasswordLabel(currentWebServer.getLoginPasswordLabel(context));

        // Clears any patient context left for this server and applies the server's locale before
        // the request is sent.
        PatientContext2.clear(currentWebServer.getIdentifier());
        LocaleUtil.applyServerLocale(currentWebServer, context.getResources());

        // Start login task
        return runLoginTask(username, password, saveSettings, currentWebServer, useCurrentServerCookies, isSecondaryLogin, new LoginTaskListener() {
            @Override
            public void onSuccess() {
                handleLoginSuccess(host, username, currentWebServer, requestCode, isSecondaryLogin);
            }

            @Override
            public void onFailure(LoginResult result) {
                // For secondary logins, a server-side secondary error wipes this server's stored
                // credentials and user. runLoginTask can send Success here when the session status
                // is PasswordExpired. If password services are enabled, that Success is turned
                // into SecondaryLoginPasswordExpired; otherwise it is passed on unchanged.
                if (isSecondaryLogin) {
                    if (isSecondaryLoginError(result)) {
                        DeviceCredentialStore.clearCredentials(currentWebServer.getIdentifier());
                        DeviceCredentialStore.clearUser(currentWebServer.getIdentifier());
                    }
                    if (result == LoginResult.Success
                            && SessionStore.getLoginStatus() == LoginResult.PasswordExpired
                            && SessionStore.isFeatureEnabled(AuthenticateResponse.MyChartFeature.PASSWORD_SERVICES)) {
                        result = LoginResult.SecondaryLoginPasswordExpired;
                    }
                }

                finishWithResult(host, result, requestCode);
            }
        });
    }

    /**
     * Sorts the reply. Success, or PasswordExpired with password services enabled, counts as
     * success, unless the session status is PasswordExpired on a secondary login. For example,
     * PasswordExpired on a password login with the feature on calls onSuccess and later leads to
     * the password change screen. With the feature off it calls onFailure(PasswordExpired). A
     * transport error becomes LoginServerError.
     */
    private static AsyncTask runLoginTask(final String username, final String password, boolean saveSettings,
                                          @NonNull final WebServer currentWebServer,
                                          boolean useCurrentServerCookies,
                                          final boolean isSecondaryLogin,
                                          @NonNull final LoginTaskListener listener) {
        ServiceRequest<LoginResult> request = new ServiceRequest<>(new ResponseCallback<LoginResult>() {
            @Override
            public void onResponse(LoginResult loginResult) {
                if (loginResult != LoginResult.Success
                        && (loginResult != LoginResult.PasswordExpired
                        || !SessionStore.isFeatureEnabled(AuthenticateResponse.MyChartFeature.PASSWORD_SERVICES))) {
                    Logger.getInstance().log("execLoginTask result " + loginResult.name());
                    listener.onFailure(loginResult);
                } else if (SessionStore.getLoginStatus() == LoginResult.PasswordExpired && isSecondaryLogin) {
                    Logger.getInstance().log("execLoginTask result " + loginResult.name());
                    listener.onFailure(loginResult);
                } else {
                    Logger.getInstance().log("execLoginTask OK result " + loginResult.name());
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(ServiceResponse response) {
                Logger.getInstance().logFailure(response, "execLoginTask failed");
                listener.onFailure(LoginResult.LoginServerError);
            }
        });

        // Perform login
        if (isSecondaryLogin) {
            // Branches are tried in order: secondary login first, then current-server cookies,
            // then remember, then plain login. A secondary login therefore ignores both
            // saveSettings and useCurrentServerCookies.
            request.secondaryLogin(username, password, currentWebServer.getIdentifier());
        } else if (useCurrentServerCookies) {
            request.loginWithCurrentServer(username, password, saveSettings, currentWebServer.getIdentifier());
        } else if (saveSettings) {
            request.loginAndRemember(username, password, currentWebServer.getIdentifier());
        } else {
            request.login(username, password, currentWebServer.getIdentifier());
        }

        return request;
    }

    /**
     * Runs only after the login request succeeds. It saves the username or resets the attempt
     * count, applies the settings and timeouts from the authenticate response, saves the server
     * settings, and updates the organization, user and service URL. Then it goes to two-factor,
     * password change or the patient-access load, in that order of priority. Each branch ends with
     * a host result or a follow-up activity launched with the same requestCode.
     */
    private static void handleLoginSuccess(@NonNull ActivityHost host, @NonNull String username,
                                           @NonNull WebServer currentWebServer, int requestCode, boolean isSecondaryLogin) {
        final Context context = host.getContext();
        // Show a warning indicating this is a test
        if (MyChartManager.isSelfSubmittedApp() && BrandingConfig.isPreRelease()) {
            // Shown only for self-submitted pre-release builds, as a long toast.
            Toast.makeText(context, BrandingConfig.getPreReleaseWarning(), Toast.LENGTH_LONG).show();
        }

        // Save the user's username
        if (isSecondaryLogin) {
            // A secondary login keeps the saved username and only zeroes the failed-attempt
            // counter; a password login saves the typed username.
            DeviceCredentialStore.setPasscodeAttempts(0, currentWebServer.getIdentifier());
        } else {
            currentWebServer.saveUsername(username);
        }

        LoginPreferences.reset();

        // Get the authentication response to access the user's context and two-factor information
        AuthenticateResponse authenticateResponse = SessionStore.getAuthenticateResponse();
        // If there is no stored response, the account settings and the idle and ticket timeouts
        // keep their old values, and updateContext gets a null user, so it updates only the
        // organization.
        if (authenticateResponse != null) {
            currentWebServer.setAccountSettings(authenticateResponse.getAccountSettings());
            IdleTimerManager.setTimeoutMillis(authenticateResponse.getDeviceTimeout());
            SessionTimeoutTimer.setTimeoutMillis(authenticateResponse.getTicketTimeout());
        }

        // Save all server settings
        saveServerSettings(context, currentWebServer);

        // Set the organization and user in the context provider
        updateContext(currentWebServer, authenticateResponse);

        // Set the Interconnect URL in the URL provider
        setInterconnectUrl();

        // Sent without waiting: login goes on at once, and the branding result or error is
        // ignored.
        if (SessionStore.isPatientFeatureEnabled(AuthenticateResponse.PatientFeature.H2GAffiliateBranding)) {
            setAffiliateBranding();
        }

        // Handle two factor
        AuthenticateResponse.TwoFactorStatus twoFactorStatus = SessionStore.getTwoFactorStatus();
        // A null status, NotRequired or Disabled continue the login. Unknown stops it with
        // LoginServerError only when two-factor options are present, and continues otherwise. Any
        // other status launches two-factor and returns, and that flow resumes through
        // onTwoFactorFinished.
        if (twoFactorStatus != null) {
            switch (twoFactorStatus) {
                case NotRequired:
                case Disabled:
                    break;
                case Unknown:
                    if (SessionStore.getTwoFactorOptions() != null) {
                        // The current status of two factor is not known, so stop the login here
                        finishWithResult(host, LoginResult.LoginServerError, requestCode);
                        return;
                    }
                    break;
                default:
                    // EnrollmentRequired starts the enrollment flow; every other status that
                    // reaches this default starts the authentication flow with the server's
                    // options.
                    boolean isEnrollment = twoFactorStatus == AuthenticateResponse.TwoFactorStatus.EnrollmentRequired;
                    startTwoFactor(context, host, isEnrollment, requestCode);
                    return;
            }
        }

        // Check if we need to change the login password
        if (needsPasswordChange()) {
            // An expired password with password services enabled goes to the change screen before
            // patients are loaded. Its result returns through the host on the same requestCode.
            startPasswordChange(context, host, requestCode);
        } else {
            // Patients are loaded first. Then either the terms screen is launched or the
            // push-notification details are fetched, and success is reported only after those
            // details come back.
            getPatientAccesses(new LoginResultListener() {
                @Override
                public void onSuccess() {
                    if (LoginPreferences.requiresTermsAcceptance()) {
                        // Terms and conditions have not yet been accepted
                        Intent tacIntent = new Intent(context, TermsConditionsActivity.class);
                        // The terms screen reuses requestCode, so its outcome reaches the host's
                        // own onActivityResult rather than this class.
                        host.startActivityForResult(tacIntent, requestCode);
                    } else {
                        // The login URL passed in is not used here; getPushNotificationDetails has
                        // already saved any pending deep link before it calls back.
                        AuthenticationService.getPushNotificationDetails(new PushDetailsListener() {
                            @Override
                            public void onDetails(String loginUrl) {
                                resetSession(context);
                                // Finish with result SUCCESSFUL
                                host.onActivityResult(requestCode, Activity.RESULT_OK, null);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(AuthenticationService.LoginResult failedResult) {
                    finishWithResult(host, failedResult, requestCode);
                }
            });
        }
    }

    /**
     * Marks the session live after sign-in. It updates account settings, tells the web session
     * about the current user, flags the stored authenticate response as active, then starts the
     * idle timer and restarts the session timeout timer.
     */
    public static void resetSession(Context context) {
        AccountSettingsHelper.update(context, false, null);
        WebSessionHelper.onUserLogIn(context, SessionStore.getCurrentUser());
        SessionStore.getAuthenticateResponse().setSessionActive(true);
        IdleTimerManager.start();
        SessionTimeoutTimer.restartTimer();
    }

    /**
     * Holds the one two-factor receiver registered at a time, shared by all flows. It also keeps
     * the host and requestCode of the flow that registered it alive until it is replaced.
     */
    private static BroadcastReceiver twoFactorReceiver = null;

    /**
     * Gets the authentication component API and the current user context. Enrollment first loads
     * two-factor information from the server, while authentication builds its intent at once from
     * the stored options. Either way the screen is launched through launchTwoFactorActivity.
     */
    private static void startTwoFactor(final Context context, @NonNull final ActivityHost host, boolean isEnrollment, final int requestCode) {
        IAuthenticationComponentAPI authApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        UserContext userContext = ContextProvider.get().getContext(SessionStore.getOrganization(), SessionStore.getAuthenticateResponse());

        if (isEnrollment) {
            authApi.loadTwoFactorInformation(userContext, new OnWebServiceCompleteListener() {
                @Override
                public void onWebServiceComplete(@Nullable Object webServiceResponse) {
                    // The completed response is cast to ITwoFactorInformation; any other object
                    // type would throw ClassCastException here.
                    a((IAuthenticationComponentAPI.ITwoFactorInformation) webServiceResponse);
                }

                // Builds the enrollment intent from the loaded information and launches it through
                // the shared receiver setup.
                public void a(@NonNull IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
                    Intent twoFactorEnroll = authApi.getIntentForTwoFactorEnrollment(context,
                            userContext,
                            twoFactorInformation);
                    launchTwoFactorActivity(context, twoFactorEnroll, host, requestCode);
                }
            }, new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    // A failure to load the enrollment information ends the login with
                    // LoginServerError.
                    finishWithResult(host, LoginResult.LoginServerError, requestCode);
                }
            });

        } else {
            // The stored options are split on a literal comma; for example, "a,b" gives ["a",
            // "b"]. Trusting the device is offered only when the server allows it and no password
            // change is pending.
            Intent twoFactorAuth = authApi.getIntentForTwoFactorAuthentication(
                    context,
                    userContext,
                    SessionStore.getTwoFactorOptions().split(Pattern.quote(",")),
                    SessionStore.isTrustedDeviceAllowed()
                            && !needsPasswordChange());
            launchTwoFactorActivity(context, twoFactorAuth, host, requestCode);
        }
    }

    /**
     * Registers a local receiver for the "twoFactorFinished" action, then starts the two-factor
     * activity. The receiver is registered first so that the finishing broadcast cannot arrive
     * before anyone listens.
     */
    private static void launchTwoFactorActivity(Context context, Intent intent, @NonNull final ActivityHost host, final int requestCode) {
        // Register the receiver for when two factor is complete. Need to do this before the activity is started
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("twoFactorFinished");

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Removes a receiver left by an earlier two-factor launch, so only the newest flow gets
        // the finishing broadcast.
        if (twoFactorReceiver != null) {
            broadcastManager.unregisterReceiver(twoFactorReceiver);
        }

        twoFactorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the flag counts as unsuccessful.
                boolean success = intent.getBooleanExtra("twoFactorWorkflowComplete", false);
                onTwoFactorFinished(context, success, host, requestCode);

                // The receiver unregisters itself after the first broadcast, so a later broadcast
                // cannot resume the same login twice.
                broadcastManager.unregisterReceiver(this);
            }
        };

        broadcastManager.registerReceiver(twoFactorReceiver, iFilter);

        host.startActivityForResult(intent, requestCode);
        // The idle timer starts once the two-factor screen is launched.
        IdleTimerManager.start();
    }

    /**
     * Acts only when the broadcast reports success, and then follows the same password-change,
     * patient-load and terms steps as handleLoginSuccess. Unlike that path, it reports success
     * without fetching push-notification details. When isSuccessful is false, nothing is sent to
     * the host from here.
     */
    private static void onTwoFactorFinished(final Context context, Boolean isSuccessful, @NonNull final ActivityHost host, final int requestCode) {
        if (isSuccessful) {
            if (needsPasswordChange()) {
                startPasswordChange(context, host, requestCode);
            } else {
                getPatientAccesses(new LoginResultListener() {
                    @Override
                    public void onSuccess() {
                        if (LoginPreferences.requiresTermsAcceptance()) {
                            // Terms and conditions have not yet been accepted
                            Intent tacIntent = new Intent(context, TermsConditionsActivity.class);
                            host.startActivityForResult(tacIntent, requestCode);
                        } else {
                            resetSession(context);
                            // Finish with result SUCCESSFUL
                            host.onActivityResult(requestCode, Activity.RESULT_OK, null);
                        }
                    }

                    @Override
                    public void onFailure(AuthenticationService.LoginResult failedResult) {
                        finishWithResult(host, failedResult, requestCode);
                    }
                });
            }
        }
    }

    /**
     * Both conditions must hold: the session status is PasswordExpired and password services are
     * enabled. Expired with the feature off returns false.
     */
    private static boolean needsPasswordChange() {
        return SessionStore.getLoginStatus() == AuthenticationService.LoginResult.PasswordExpired
                && SessionStore.isFeatureEnabled(AuthenticateResponse.MyChartFeature.PASSWORD_SERVICES);
    }

    /**
     * Opens the password change screen in expiry mode on the host's requestCode, so its result
     * reaches the host directly.
     */
    private static void startPasswordChange(Context context, @NonNull ActivityHost host, int requestCode) {
        Intent passwordChangeIntent = PasswordChangeActivity.createIntent(context,
                PasswordChangeActivity.PasswordChangeType.PasswordExpiry);
        host.startActivityForResult(passwordChangeIntent, requestCode);
    }

    /**
     * Restores text view state, delivers RESULT_CANCELED with the result name, and resets login
     * preferences only after the host callback returns.
     */
    private static void finishWithResult(ActivityHost host, LoginResult result, int requestCode) {
        TextViewUtils.restoreState(host.getContext());

        Intent resultIntent = createResultIntent(result);
        host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);
        LoginPreferences.reset();
    }

    /**
     * Fetches either the proxy disclaimer or the terms text. Both a missing or empty body and a
     * service error call onNoTerms, so a listener cannot tell an error from a server that has no
     * terms. A null listener makes the request run with no callback.
     */
    static AsyncTask getTermsConditions(final boolean isProxy, @Nullable final TermsConditionsListener listener) {
        ServiceRequest<TermsConditions> request = new ServiceRequest<>(new ResponseCallback<TermsConditions>() {
            @Override
            public void onResponse(TermsConditions termsConditions) {
                if (termsConditions == null || TextUtil.isEmpty(termsConditions.getContent())) {
                    if (listener != null) {
                        listener.onNoTerms();
                    }
                } else {
                    if (listener != null) {
                        listener.onTermsLoaded(termsConditions);
                    }
                }
            }

            @Override
            public void onError(ServiceResponse er) {
                if (listener != null) {
                    listener.onNoTerms();
                }
            }
        });

        String[] args = null;
        // When a custom locale is set, the service version is switched and the locale code is sent
        // as the single argument; otherwise no arguments are sent.
        if (LocaleUtil.isCustomLocale()) {
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2011_Service);

            args = new String[1];
            args[0] = LocaleUtil.getLocaleCode();
        }

        String action;
        if (isProxy) {
            action = "proxyDisclaimer";
        } else {
            action = "termsConditions";
        }

        request.executeRequest(action, args, TermsConditions.class, "string", -1);
        return request;
    }

    /**
     * Reports acceptance only for a successful reply that contains the ">true<" text; any other
     * body, or any error, calls onNotAccepted.
     */
    static AsyncTask acceptTermsConditions(@Nullable final TermsAcceptanceListener listener) {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String responseXml) {
                // This is a plain substring test on the raw XML, not a parse, so any element with
                // the value true anywhere in the reply counts as accepted.
                if (responseXml.contains(">true<")) {
                    if (listener != null) {
                        listener.onAccepted();
                    }
                } else {
                    if (listener != null) {
                        listener.onNotAccepted();
                    }
                }

            }

            @Override
            public void onError(ServiceResponse er) {
                if (listener != null) {
                    listener.onNotAccepted();
                }
            }
        });

        request.executeStringRequest("acceptTermsConditions", -1);
        return request;
    }

    /**
     * Loads the patients the user can access. On Success it copies the session's accounts into a
     * new list and gives them to the context provider before calling the listener. A non-success
     * result is passed on as it is, and a service error becomes PatientsLoadFailed.
     */
    public static AsyncTask getPatientAccesses(@Nullable final LoginResultListener listener) {
        ServiceRequest<LoginResult> request = new ServiceRequest<>(new ResponseCallback<LoginResult>() {
            @Override
            public void onResponse(LoginResult result) {
                if (result == LoginResult.Success) {
                    Logger.getInstance().log("getPatientAccesses OK!");
                    ContextProvider.get().updatePatients(SessionStore.getOrganization(), SessionStore.getUser(),
                            new ArrayList<IPEPatient>(SessionStore.getAccounts()));

                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    Logger.getInstance().log("getPatientAccesses result " + result.name());

                    if (listener != null) {
                        listener.onFailure(result);
                    }
                }
            }

            @Override
            public void onError(ServiceResponse er) {
                Logger.getInstance().logFailure(er, "getPatientAccesses failed");

                if (listener != null) {
                    listener.onFailure(LoginResult.PatientsLoadFailed);
                }
            }
        });

        request.loadPatientAccesses();
        return request;
    }

    /**
     * Gives the listener the login URL of the pending push-notification deep link, or "" when
     * there is none. When there is a details link from the current server, it loads the deep link
     * first and saves the URL it finds for later.
     */
    static void getPushNotificationDetails(@Nullable final PushDetailsListener listener) {
        String detailsLink = PushNotificationManager.getInstance().getDetailsLink();
        String serverName = PushNotificationManager.getInstance().getServerName();
        // There is no deep link to load when the link is empty or the push came from another
        // server. In that case the listener gets "" right away.
        if (TextUtil.isEmpty(detailsLink) || !PushNotificationDeepLinks.isCurrentServer(serverName)) {
            // The stored notifications are cleared only when the stored notification reads as
            // empty; a non-empty stored notification is kept.
            if (TextUtil.isEmpty(PushNotificationManager.getInstance().getStoredNotification())) {
                PushNotificationManager.getInstance().clearStoredNotifications();
            }

            if (listener != null) {
                listener.onDetails("");
            }
        } else {
            PushNotificationDeepLinks.loadDeepLink(detailsLink,
                    new PushNotificationDeepLinks.DeepLinkCallback() {
                        @Override
                        public void onDeepLinkRetrieved(PushNotificationDetails details) {
                            Logger.getInstance().log("getPushNotificationDetails OK!");

                            String loginUrl = "";
                            if (details != null) {
                                loginUrl = details.getDeepLinkUrl();
                            }

                            // Only a non-empty URL is saved as the login URL and the pending deep
                            // link; a null details object or an empty URL saves nothing.
                            if (!TextUtil.isEmpty(loginUrl)) {
                                PushNotificationManager.getInstance().saveLoginUrl(loginUrl);
                                PushNotificationManager.getInstance().setPendingDeepLinkUrl(loginUrl);
                            }

                            // The details link is cleared whether or not a URL was found, so the
                            // same link is not loaded again on the next login.
                            PushNotificationManager.getInstance().clearDetailsLink();

                            if (listener != null) {
                                listener.onDetails(loginUrl);
                            }
                        }
                    });
        }
    }

    /**
     * Sends one authenticate post and reports only the server status; the shown code does not
     * update the session here. For example, a reply whose status is LoginInactive calls
     * onFailure(LoginInactive), and a transport error calls onFailure(LoginServerError).
     */
    public static AsyncTask authenticate(String username, String password, @Nullable final LoginCallback callback) {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // The reply XML is parsed under the "AuthenticateResponse" element, and only its
                // server status decides success.
                AuthenticateResponse authenticateResponse = XmlUtils.parse(response, "AuthenticateResponse", AuthenticateResponse.class);

                if (authenticateResponse.getServerStatus() == LoginResult.Success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(authenticateResponse.getServerStatus());
                    }
                }
            }

            @Override
            public void onError(ServiceResponse er) {
                if (callback != null) {
                    callback.onFailure(AuthenticationService.LoginResult.LoginServerError);
                }
            }
        });

        RequestBody requestBody = new AuthenticateRequest(username, password);
        // If building the request XML fails, the callback gets LoginServerError at once, and the
        // request is returned without ever having been executed.
        try {
            String requestXml = requestBody.toXml(ServiceRequest.ServiceVersion.MyChart_2010_Service);
            request.executePost("authenticate", requestXml);
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailure(AuthenticationService.LoginResult.LoginServerError);
            }
        }
        return request;
    }

    /**
     * Copies the server's branding values and its secondary-login setting into SessionStore under
     * "keep_" keys, saves the server itself, and updates the organization in the context provider.
     */
    private static void saveServerSettings(@NonNull Context context, @NonNull WebServer currentWebServer) {
        SessionStore.putValue("keep_defaultcolor", currentWebServer.getDefaultColor());
        SessionStore.putValue("keep_mychartbrandname", currentWebServer.getMyChartBrandName());
        SessionStore.putValue("keep_websitename", currentWebServer.getWebsiteName());
        SessionStore.putValue("keep_secondarylogindisabled", currentWebServer.isSecondaryLoginDisabled());
        SessionStore.saveWebServer(context, currentWebServer);

        // Update the context manager
        ContextProvider.get().updateOrganization(currentWebServer);
    }

    /**
     * The server acts as the organization and the authenticate response acts as the user. A null
     * organization changes nothing; a null user updates only the organization. The user is given
     * as a one-element list.
     */
    private static void updateContext(@Nullable IPEOrganization ipeOrganization, @Nullable IPEUser ipeUser) {
        if (ipeOrganization == null) {
            return;
        }
        ContextProvider.get().updateOrganization(ipeOrganization);

        if (ipeUser == null) {
            return;
        }

        List<IPEUser> ipeUsers = new ArrayList<>();
        ipeUsers.add(ipeUser);
        ContextProvider.get().updateUser(ipeOrganization, ipeUsers);
    }

    /**
     * Copies the web services base URL into the shared URL provider as the Interconnect URL, for
     * use by other components.
     */
    private static void setInterconnectUrl() {
        String webServicesBaseUrl = MyChartManager.getUrlForWebServices();
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, webServicesBaseUrl);
    }

    /**
     * Posts the session's website name with the 2019 service version and ignores the outcome: both
     * callbacks are empty, and any exception while building or sending is swallowed.
     */
    public static void setAffiliateBranding() {
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onError(ServiceResponse er) {
            }
        });

        try {
            String action = "setaffiliatebranding";
            String xmlHeader = "SetAffiliateBrandingWebsiteRequest";
            XmlRequestBuilder xmlRequestBuilder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2019_Service);

            xmlRequestBuilder.startDocument();
            xmlRequestBuilder.startElement(xmlHeader);
            xmlRequestBuilder.addElement("WebsiteName", SessionStore.getWebsiteName());
            xmlRequestBuilder.endElement(xmlHeader);
            xmlRequestBuilder.endDocument();
            String requestXml = xmlRequestBuilder.toString();

            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);
            request.executePost(action, requestXml);
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Stands in for the calling screen. This class calls its onActivityResult directly to deliver
     * final results, and calls its startActivityForResult for follow-up screens, whose results
     * come back through the host's own result handling.
     */
    public interface ActivityHost {
        Context getContext();

        FragmentManager getSupportFragmentManager();

        void startActivityForResult(Intent intent, int requestCode);

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Internal bridge from runLoginTask to executeLogin. A failure may carry Success in the
     * secondary PasswordExpired case.
     */
    interface LoginTaskListener {
        void onSuccess();
        void onFailure(AuthenticationService.LoginResult failedResult);
    }

    /**
     * Callback for getPatientAccesses; the failure gets either the server's result or
     * PatientsLoadFailed.
     */
    public interface LoginResultListener {
        void onSuccess();
        void onFailure(AuthenticationService.LoginResult fail);
    }

    /**
     * Callback for authenticate; the failure gets the server status, or LoginServerError on a
     * transport or XML error.
     */
    public interface LoginCallback {
        void onSuccess();
        void onFailure(AuthenticationService.LoginResult fail);
    }

    /**
     * Gets the deep-link login URL, or "" when there is none.
     */
    public interface PushDetailsListener {
        void onDetails(String loginUrl);
    }

    /**
     * onNoTerms covers both an empty body and a service error.
     */
    interface TermsConditionsListener {
        void onNoTerms();
        void onTermsLoaded(TermsConditions termsConditions);
    }

    interface TermsAcceptanceListener {
        void onAccepted();
        void onNotAccepted();
    }

    /**
     * Outcome of a login. Each constant supplies its own message, and results travel between
     * screens by name(). An empty message marks an outcome that shows no text. Several constants
     * reuse LoginServerError's message. The secondary-login messages depend on the method saved in
     * LoginPreferences.
     */
    public enum LoginResult {
        Success {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return "";
            }
        },
        Failed {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alertloginfailed);
            }
        },
        PasswordExpired {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alertpasswordexpired);
            }
        },
        LoginInactive {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alertlogininactive);
            }
        },
        LoginDeleted {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alert_login_deleted_error);
            }
        },
        LoginExpired {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alert_login_expired_error);
            }
        },
        /**
         * This and the other constants that return LoginServerError.getErrorMessage show the
         * generic server error text.
         */
        UnauthorizedWebsite {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        NonHomeAccess {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        ReHomeOrMergeInProgress {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        RemotelyAuthorized {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        RemoteAuthorizationFailed {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        RemoteProxyLogin {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        RemoteProxySelfLogin {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        PointerMisMatch {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        ProxyOnly {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alert_proxy_account_only_error);
            }
        },
        MaxAttemptsExceeded {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alert_maximum_attampts_exceeded_error);
            }
        },
        RedirectToHome {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        LoginServerError {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_generic_alert_servererror);
            }
        },
        /**
         * The only constant that overrides getErrorTitle; every other title is "".
         */
        AppVersionTooLow {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_customerminversionerror);
            }

            @Override
            public String getErrorTitle(@NonNull Context c) {
                return c.getString(R.string.wp_login_phonebookminversiontitle);
            }
        },
        /**
         * Delegates to SecondaryLoginInvalidAuthToken, so its wording depends on the saved
         * secondary method as well.
         */
        SecondaryLoginUnknownError {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return SecondaryLoginInvalidAuthToken.getErrorMessage(c);
            }
        },
        SecondaryLoginInvalidAuthToken {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                // Picks the wording from the method saved by executeLogin: PASSCODE and
                // FINGERPRINT get their own strings, and any other method gets the general alert.
                switch (LoginPreferences.loadSecondaryLoginMethod()) {
                    case PASSCODE:
                        return c.getString(R.string.wp_login_alert_passcode_error);
                    case FINGERPRINT:
                        return c.getString(R.string.wp_login_alert_fingerprint_error);
                    default:
                        return c.getString(R.string.wp_login_alertgeneral);
                }
            }
        },
        SecondaryLoginPasswordChanged {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                // The format arguments are the login ID and password labels that executeLogin
                // stored before its request.
                switch (LoginPreferences.loadSecondaryLoginMethod()) {
                    case PASSCODE:
                        return c.getString(R.string.wp_login_alertpasswordchanged_passcode,
                                MyChartManager.getLoginIdLabel(),
                                MyChartManager.getLoginPasswordLabel());
                    case FINGERPRINT:
                        return c.getString(R.string.wp_login_alertpasswordchanged_fingerprint,
                                MyChartManager.getLoginIdLabel(),
                                MyChartManager.getLoginPasswordLabel());
                    default:
                        return c.getString(R.string.wp_login_alertgeneral);
                }
            }
        },
        /**
         * Goes through two steps: SecondaryLoginUnknownError, then SecondaryLoginInvalidAuthToken.
         * The text therefore follows the saved secondary method, for example the passcode error
         * after a passcode login.
         */
        SecondaryLoginDeviceInActive {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return SecondaryLoginUnknownError.getErrorMessage(c);
            }
        },
        SecondaryLoginDeviceNotFound {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return SecondaryLoginUnknownError.getErrorMessage(c);
            }
        },
        NoPatientAccess {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alertnoaccess);
            }
        },
        ReadOnlyServer {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alertreadonly);
            }
        },
        SecurityException {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_generic_badsecurityerror);
            }
        },
        /**
         * An empty message lets the caller treat a cancel as a silent outcome.
         */
        UserCanceled {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return "";
            }
        },
        PatientsLoadFailed {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return LoginServerError.getErrorMessage(c);
            }
        },
        TermsConditionsDeclined {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return "";
            }
        },
        TermsConditionsLoadFailed {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_termsconditions_couldnotload);
            }
        },
        LibraryExpired {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return "";
            }
        },
        /**
         * The passcode and fingerprint outcomes below have empty messages, so any text shown for
         * them has to come from the caller.
         */
        SecondaryLoginIncorrectPasscode {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return "";
            }
        },
        SecondaryLoginIncorrectPasscodeDisabled {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return "";
            }
        },
        SecondaryLoginIncorrectFingerprintDisabled {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return "";
            }
        },
        SecondaryLoginIncorrectFingerprint {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return "";
            }
        },
        /**
         * Produced by executeLogin when a secondary login meets an expired password and password
         * services are enabled; the message uses the stored login ID and password labels.
         */
        SecondaryLoginPasswordExpired {
            @Override
            public String getErrorMessage(@NonNull Context c) {
                return c.getString(R.string.wp_login_alertpasswordexpired_secondarylogin,
                        MyChartManager.getLoginIdLabel(),
                        MyChartManager.getLoginPasswordLabel());
            }
        };

        /**
         * Every constant must supply its own message; an empty string means no message is shown.
         */
        public abstract String getErrorMessage(@NonNull Context c);

        /**
         * Default title is empty; only AppVersionTooLow overrides it.
         */
        public String getErrorTitle(@NonNull Context c) {
            return "";
        }
    }
}
