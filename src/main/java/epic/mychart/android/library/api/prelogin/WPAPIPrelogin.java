package epic.mychart.android.library.api.prelogin;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * WPAPIPrelogin provides API access for features available before login, such as account
 * creation and account recovery.
 */
public class WPAPIPrelogin {

    /**
     * Creates an intent that sends the user to the Create Account screen.
     * @param context The context that is sending the user to the Create Account screen.
     * @return the intent that will navigate the user to the Create Account screen.
     */
    public static Intent makeSignUpIntent(@NonNull Context context) {
        // None of these intents checks authentication, because they are meant for use before
        // login. Each one targets the server that WebServer.getServer resolves for the given
        // context.
        return AccountManagementWebViewActivity.createIntent(context, WebServer.getServer(context),
                AccountManagementWebViewActivity.AccountManagementAction.SignUp);
    }

    /**
     * Creates an intent that sends the user to the Recover Password screen.
     * @param context The context that is sending the user to the Recover Password screen.
     * @return the intent that will navigate the user to the Recover Password screen.
     */
    public static Intent makeRecoverPasswordIntent(@NonNull Context context) {
        // Uses the same web view activity as sign-up; only the action differs, selecting password
        // recovery.
        return AccountManagementWebViewActivity.createIntent(context, WebServer.getServer(context),
                AccountManagementWebViewActivity.AccountManagementAction.PasswordRecovery);
    }

    /**
     * Creates an intent that sends the user to the Forgot Username screen.
     * @param context The context that is sending the user to the Forgot Username screen.
     * @return the intent that will navigate the user to the Forgot Username screen.
     */
    public static Intent makeRecoverUsernameIntent(@NonNull Context context) {
        // Uses the same web view activity as sign-up; only the action differs, selecting username
        // recovery.
        return AccountManagementWebViewActivity.createIntent(context, WebServer.getServer(context),
                AccountManagementWebViewActivity.AccountManagementAction.UsernameRecovery);
    }
}
