/*
 * Shows a form for the current, new and confirmed password and posts the change to the server as
 * an XML ChangePasswordRequest. The kind of change travels in the intent as the enum's name;
 * onInitialize reads it back into _type, which then drives the message, what happens after a
 * successful change and what the back button does. For a settings change a success just closes the
 * screen with RESULT_OK. For an expired password a success fetches the patient accesses and then
 * either opens the terms screen or resets the session, so the login can finish. A cancelled expiry
 * change ends the login with PasswordExpired.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginPreferences;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;

/**
 * Changes the user's password: from the account settings, or during login when the password has
 * expired. In the expiry case a changed password lets the login go on (patients, terms, session); a
 * cancelled change ends the login with PasswordExpired.
 */
public class PasswordChangeActivity extends TitledMyChartActivity
{
    /**
     * Intent extra key; its value is a PasswordChangeType name written by createIntent.
     */
    private static final String EXTRA_TYPE = "PasswordChangeActivity#type";

    /**
     * Why the password is changed.
     */
    public enum PasswordChangeType
    {
        /** The user chose to change it in the account settings. */
        PasswordReset,
        /** The server reported at login that it has expired. */
        PasswordExpiry
    }

    /**
     * Set in onInitialize from the intent and read when the views are set up, after a successful
     * save and on back.
     */
    private PasswordChangeType _type;
    private EditText _currentPassword;
    private EditText _newPassword;
    private EditText _confirmPassword;
    private Button _saveButton;

    public static Intent createIntent(@NonNull Context context, @NonNull PasswordChangeType type)
    {
        Intent intent = new Intent(context, PasswordChangeActivity.class);
        // The name is stored, not the enum, so onInitialize rebuilds it with valueOf.
        intent.putExtra(EXTRA_TYPE, type.name());
        return intent;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_password_change;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        super.onInitialize(savedInstanceState);
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        // A missing extra means a settings change. An unknown name makes valueOf throw, so only
        // names written by createIntent are expected.
        _type = type == null ? PasswordChangeType.PasswordReset : PasswordChangeType.valueOf(type);
    }

    @Override
    protected void setupViews()
    {
        setTitle(R.string.wp_password_change_title);
        TextView message = findViewById(R.id.wp_password_change_message);
        // The expiry message takes the site's password label as its format argument; the settings
        // message takes none.
        message.setText(_type == PasswordChangeType.PasswordExpiry
                ? getString(R.string.wp_password_change_expired_message, MyChartManager.getLoginPasswordLabel())
                : getString(R.string.wp_password_change_message));
        _currentPassword = findViewById(R.id.wp_password_change_current);
        _newPassword = findViewById(R.id.wp_password_change_new);
        _confirmPassword = findViewById(R.id.wp_password_change_confirm);
        _saveButton = findViewById(R.id.wp_password_change_save_button);
        _saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });
    }

    private void submit()
    {
        String current = _currentPassword.getText().toString();
        String newPassword = _newPassword.getText().toString();
        String confirm = _confirmPassword.getText().toString();
        // Both the current and the new password must be non-empty. The confirmation is only
        // compared, so an empty confirmation with a non-empty new password is reported as a
        // mismatch.
        if (TextUtil.isEmpty(current) || TextUtil.isEmpty(newPassword))
        {
            showAlert(getString(R.string.wp_password_change_empty), "", false);
            return;
        }
        if (!newPassword.equals(confirm))
        {
            showAlert(getString(R.string.wp_password_change_mismatch), "", false);
            return;
        }

        // The button stays disabled while the request runs so a second tap cannot send a second
        // change; every outcome (response, error, build failure) enables it again.
        _saveButton.setEnabled(false);
        showProgress(getString(R.string.wp_password_change_saving));
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onResponse(String response)
            {
                hideProgress();
                _saveButton.setEnabled(true);
                // Success is read from the raw reply: any text ">true<" in it, in any case,
                // counts. A reply such as "<Success>True</Success>" succeeds; a null reply or any
                // other text shows the failure alert.
                if (response != null && response.toLowerCase().contains(">true<"))
                {
                    onPasswordChanged();
                }
                else
                {
                    showAlert(getString(R.string.wp_password_change_failed), "", false);
                }
            }

            @Override
            public void onError(ServiceResponse response)
            {
                hideProgress();
                _saveButton.setEnabled(true);
                // Transport and server errors go to the base activity's error handling rather than
                // to the failure alert.
                handleServiceError(response, false);
            }
        });
        try
        {
            XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            builder.startDocument();
            builder.startElement("ChangePasswordRequest");
            builder.addElement("CurrentPassword", current);
            builder.addElement("NewPassword", newPassword);
            builder.endElement("ChangePasswordRequest");
            builder.endDocument();
            // The request uses the same service version as the builder that wrote its body.
            request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2014_Service);
            request.executePost("changePassword", builder.toString());
        }
        catch (IOException e)
        {
            // The request was never sent here, so the progress and the button are restored in this
            // block, because no callback will run.
            hideProgress();
            _saveButton.setEnabled(true);
            showAlert(getString(R.string.wp_password_change_failed), "", false);
        }
    }

    /**
     * After a change from the settings the screen closes; after an expired password the login goes
     * on as it would have with a valid password.
     */
    private void onPasswordChanged()
    {
        if (_type != PasswordChangeType.PasswordExpiry)
        {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Reloads the accounts the user may access, as a normal login would do after the password
        // is checked.
        AuthenticationService.getPatientAccesses(new AuthenticationService.LoginResultListener()
        {
            @Override
            public void onSuccess()
            {
                if (LoginPreferences.requiresTermsAcceptance())
                {
                    // The terms screen answers the login screen in place of this one.
                    Intent terms = new Intent(PasswordChangeActivity.this, TermsConditionsActivity.class);
                    terms.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(terms);
                    finish();
                }
                else
                {
                    // Without terms to accept, the session is set up here and RESULT_OK tells the
                    // login screen that the login went on.
                    AuthenticationService.resetSession(PasswordChangeActivity.this);
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailure(AuthenticationService.LoginResult fail)
            {
                // Hands the failed login result back to the login screen and closes this screen.
                AuthenticationService.finishActivityWithResult(PasswordChangeActivity.this, fail);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // During an expired-password login, leaving without a change must fail the login rather
        // than go back to it.
        if (_type == PasswordChangeType.PasswordExpiry)
        {
            AuthenticationService.finishActivityWithResult(this, AuthenticationService.LoginResult.PasswordExpired);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean hasMenu()
    {
        return false;
    }
}
