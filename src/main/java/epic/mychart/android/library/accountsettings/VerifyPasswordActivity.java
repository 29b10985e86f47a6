/*
 * Shows one password field and checks its text by logging in again with the session's username
 * through AuthenticationService.authenticate. Success closes the screen with the checked password
 * in the result intent; failure clears the field and lets the user try again. The caller may set
 * the title through createIntent.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * Asks the logged-in user for their password again before a passcode or fingerprint login is set
 * up. The password is checked with the server; when it is right the screen returns it
 * ({@link AccountSettingsActivity#createPasswordResultIntent(String)}) with RESULT_OK.
 */
public class VerifyPasswordActivity extends TitledMyChartActivity
{
    /**
     * Intent extra key for an optional title.
     */
    private static final String EXTRA_TITLE = "VerifyPasswordActivity#title";

    private EditText _password;
    private Button _verifyButton;

    /**
     * @param title The title, naming what the password is asked for.
     */
    public static Intent createIntent(@NonNull Context context, String title)
    {
        Intent intent = new Intent(context, VerifyPasswordActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_verify_password;
    }

    @Override
    protected void setupViews()
    {
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A missing or empty title keeps the activity's default title.
        if (!TextUtil.isEmpty(title))
        {
            setTitle(title);
        }
        TextView message = findViewById(R.id.wp_verify_password_message);
        message.setText(getString(R.string.wp_verify_password_message, MyChartManager.getLoginPasswordLabel()));
        _password = findViewById(R.id.wp_verify_password_field);
        _verifyButton = findViewById(R.id.wp_verify_password_button);
        _verifyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                verify();
            }
        });
    }

    private void verify()
    {
        // Final so the success callback can put it in the result.
        final String password = _password.getText().toString();
        if (TextUtil.isEmpty(password))
        {
            showAlert(getString(R.string.wp_verify_password_empty, MyChartManager.getLoginPasswordLabel()), "", false);
            return;
        }
        // Disabled while the check runs so it cannot start twice; enabled again only on failure,
        // since success closes the screen.
        _verifyButton.setEnabled(false);
        showProgress(getString(R.string.wp_verify_password_checking));
        AuthenticationService.authenticate(SessionStore.getPatientUsername(), password, new AuthenticationService.LoginCallback()
        {
            @Override
            public void onSuccess()
            {
                hideProgress();
                // The caller receives the password itself, not just RESULT_OK, and can use it
                // without asking again.
                setResult(RESULT_OK, AccountSettingsActivity.createPasswordResultIntent(password));
                finish();
            }

            @Override
            public void onFailure(AuthenticationService.LoginResult fail)
            {
                hideProgress();
                _verifyButton.setEnabled(true);
                // Cleared so a wrong password is not left in the field for the next try.
                _password.setText("");
                showAlert(getString(R.string.wp_verify_password_incorrect, MyChartManager.getLoginPasswordLabel()), "", false);
            }
        });
    }

    @Override
    protected boolean hasMenu()
    {
        return false;
    }
}
