/*
 * Collects credentials and starts one of three MyChart login flows: password, fingerprint or
 * passcode. Each flow uses its own request code, and onActivityResult routes the result by that
 * code. A successful login opens MyChartContainerActivity for a result, and once that returns this
 * screen finishes. The screen also offers username and password recovery and a sign-up bottom
 * sheet whose choices lead to library sign-up or to the web view. onStart looks up the views every
 * time, hides the spinner and shows the fingerprint and passcode buttons only when the library
 * reports them enabled.
 */
package com.pririza.android.main.mychart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.pririza.android.R;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.prelogin.WPAPIPrelogin;

public class MyChartLoginActivity extends FragmentActivity implements WPAPIAuthentication.IWPOnLoginListener {

  /**
   * These codes tell onActivityResult which login flow returned; the container screen has a
   * separate code so that its return is not taken for a login result.
   */
  private final static int REQUECT_CODE = 12345;
  private final static int REQUECT_CODE_FINGERPRINT = 12343;
  private final static int REQUECT_CODE_PASSCODE = 12344;
  private final static int REQUEST_CODE_CONTAINER = 1234;

  private TextInputEditText usernameEditText;
  private TextInputEditText passwordEditText;
  private ProgressBar spinner;
  private BottomSheetDialog signUpDialog;
  private Button fingerprintButton, passcodeButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_chart_login);
  }

  @Override
  protected void onStart() {
    super.onStart();

    usernameEditText = (TextInputEditText) findViewById(R.id.editTextUsername);
    passwordEditText = (TextInputEditText) findViewById(R.id.editTextPassword);
    spinner = (ProgressBar) findViewById(R.id.loginProgressBar);
    fingerprintButton = (Button) findViewById(R.id.buttonFingerprint);
    passcodeButton = (Button) findViewById(R.id.buttonPasscode);

    spinner.setVisibility(View.GONE);

    // Visibility is recomputed on every start, so a change to the fingerprint or passcode setting
    // shows when the user comes back.
    handleSecondaryLoginVisibility();
  }

  private void handleSecondaryLoginVisibility() {
    // Secondary Login Visibility
    int fingerPrintEnabled = (WPAPIAuthentication.isFingerprintEnabled(this)) ? View.VISIBLE : View.GONE;
    int passcodeEnabled = (WPAPIAuthentication.isPasscodeEnabled(this)) ? View.VISIBLE : View.GONE;
    fingerprintButton.setVisibility(fingerPrintEnabled);
    passcodeButton.setVisibility(passcodeEnabled);
    // Only when both buttons are visible are they spread apart, the fingerprint button at 30% and
    // the passcode button at 70% of the horizontal space.
    if (fingerPrintEnabled == passcodeEnabled && passcodeEnabled == View.VISIBLE) {
      ConstraintLayout.LayoutParams fingerprintLayoutParams = (ConstraintLayout.LayoutParams) fingerprintButton.getLayoutParams();
      fingerprintLayoutParams.horizontalBias = 0.3f;
      fingerprintButton.requestLayout();

      ConstraintLayout.LayoutParams passcodeLayoutParams = (ConstraintLayout.LayoutParams) passcodeButton.getLayoutParams();
      passcodeLayoutParams.horizontalBias = 0.7f;
      passcodeButton.requestLayout();
    }
  }

  public void tryLogin(View v) {
    // The username is trimmed but the password is not, so spaces around the password are sent
    // exactly as typed.
    String username = usernameEditText.getText().toString().trim();
    String password = passwordEditText.getText().toString();

    // The spinner shown here is hidden again in onActivityResult, whether the login succeeds or
    // fails.
    spinner.setVisibility(View.VISIBLE);

    WPAPIAuthentication.login(this, username, password, REQUECT_CODE);
  }

  public void forgotUsername(View v) {
    startActivity(WPAPIPrelogin.makeRecoverUsernameIntent(this));
  }

  public void forgotPassword(View v) {
    startActivity(WPAPIPrelogin.makeRecoverPasswordIntent(this));
  }

  public void fingerprintLogin(View v) {
    // No spinner is shown for fingerprint login, and onActivityResult neither hides a spinner nor
    // shows an error when this flow fails.
    WPAPIAuthentication.loginWithFingerprint(this, REQUECT_CODE_FINGERPRINT);
  }

  public void passcodeLogin(View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(R.string.EnterPasscode);
    View inflaterView = getLayoutInflater().inflate(R.layout.dialog_mychart_passcode, null);
    builder.setView(inflaterView);
    final EditText passcodeEditText = (EditText)inflaterView.findViewById(R.id.passcodeEditText);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        spinner.setVisibility(View.VISIBLE);
        // The passcode is sent as typed; an empty field is still sent to the library.
        String passcode = passcodeEditText.getText().toString();
        WPAPIAuthentication.loginWithPasscode(MyChartLoginActivity.this, passcode, REQUECT_CODE_PASSCODE);
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
      }
    });
    builder.create().show();
  }

  public void signUp(View v) {
    // A new sheet is built on each tap, and the field keeps only the latest one, which is the one
    // closeSignUpDialog dismisses.
    signUpDialog = new BottomSheetDialog(this);
    View inflatedLayout = getLayoutInflater().inflate(R.layout.fragment_sign_up_sheet, null);

    signUpDialog.setContentView(inflatedLayout);
    signUpDialog.show();
  }

  public void yesPressed(View v) {
    // Each sign-up choice dismisses the sheet first, then opens its screen.
    closeSignUpDialog();
    startActivity(WPAPIPrelogin.makeSignUpIntent(this));
  }

  public void noPressed(View v) {
    closeSignUpDialog();
    startActivity(new Intent(this, MyChartWebViewActivity.class));
  }

  public void cancelPressed(View v) {
    closeSignUpDialog();
  }

  private void closeSignUpDialog() {
    if (signUpDialog != null) {
      signUpDialog.dismiss();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // On success from any of the three flows the spinner is hidden and the container opens. On
    // failure of a password or passcode login the spinner is hidden and an error is shown. A
    // failed fingerprint login is ignored.
    if (requestCode == REQUECT_CODE || requestCode == REQUECT_CODE_FINGERPRINT || requestCode == REQUECT_CODE_PASSCODE) {
      if (resultCode == RESULT_OK) {
        spinner.setVisibility(View.GONE);
        performLogin();
      } else if (requestCode != REQUECT_CODE_FINGERPRINT) {
        spinner.setVisibility(View.GONE);
        displayLoginError(data);
      }
    } else if (requestCode == REQUEST_CODE_CONTAINER) {
      // The container's return ends this screen whatever its result code, so going back does not
      // land on the login form.
      finish();
    }
  }

  private void performLogin() {
    this.startActivityForResult(new Intent(this, MyChartContainerActivity.class), REQUEST_CODE_CONTAINER);
  }

  private void displayLoginError(Intent intent) {
    String message = WPAPIAuthentication.getLoginResult(intent).getErrorMessage(this);

    // An empty error message produces no toast.
    if (!message.isEmpty()) {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The login listener is handed this activity itself as its context.
   */
  @Override
  public Context getContext() {
    return this;
  }

  @Override
  public FragmentManager getSupportFragmentManager() {
    return super.getSupportFragmentManager();
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
  }
}
