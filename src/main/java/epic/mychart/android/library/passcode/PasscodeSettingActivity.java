/*
 * Collects a four-digit passcode twice from an on-screen keypad and, once both entries match,
 * either stores it or registers the device. Digit buttons feed onDigitPressed, which keeps the
 * first complete entry in firstPasscode and compares the second entry with it. A mismatch clears
 * both entries. The setting type and account password arrive as intent extras built by
 * createIntent. For UPDATE the passcode is saved and the activity finishes. For NEW the keypad is
 * hidden behind a spinner and addDevice runs; if it succeeds, the username, token and passcode are
 * stored and RESULT_OK is returned.
 */
package epic.mychart.android.library.passcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.CipherUtil;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

/**
 * Activity to setup the passcode.
 */
public class PasscodeSettingActivity extends TitledMyChartActivity {
    /**
     * Contains the possible setting types.
     */
    public enum PasscodeSettingType
    {
        /**
         * UNKNOWN is also what getValue returns for any int with no matching constant, and
         * onPasscodeMatched just finishes for it.
         */
        UNKNOWN(0),
        // Used to update existing passcode.
        UPDATE(1),
        // Used to setup new passcode.
        NEW(2);

        /**
         * Numeric code of each constant, which getValue maps back to the constant.
         */
        private int _type;

        PasscodeSettingType(int type)
        {
            this._type = type;
        }

        public int getType() {
            return _type;
        }

        /**
         * Linear search over the constants, so getValue(2) returns NEW and getValue(7) returns
         * UNKNOWN rather than null.
         */
        public static PasscodeSettingType getValue(int value)
        {
            for (PasscodeSettingType type : PasscodeSettingType.values())
            {
                if (type.getType() == value)
                {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
    private ImageButton clearButton;
    private TextView promptText;
    private RelativeLayout passcodeLayout;
    /**
     * Spinner inflated over the keypad in setupViews and shown only while addDevice waits for the
     * server.
     */
    private View loadingContainer;
    private EditText passcodeText;

    //region Static Fields

    private static final String PASSCODE_SETTING_TYPE = ".passcode.PasscodeSettingActivity#PASSCODE_SETTING_TYPE";
    /**
     * Key for the account password that addDevice sends in the NEW flow.
     */
    private static final String PASSWORD = ".passcode.PasscodeSettingActivity#PASSWORD";

    //endregion

    //region Fields

    private String firstPasscode;
    /**
     * Null if the intent had no setting type, in which case onPasscodeMatched takes its final
     * branch and just finishes. firstPasscode above stays null until a first full entry is made,
     * and it goes back to null after a mismatch or a failed registration.
     */
    private PasscodeSettingType settingType;
    /**
     * Account password read from the intent and passed to the AddDevice request.
     */
    private String password;

    //endregion

    //region Methods

    public static Intent createIntent(Context context, PasscodeSettingType type, String password) {
        // The enum is stored as a Serializable extra, which onCreate reads back with
        // getSerializableExtra and a cast.
        Intent intent = new Intent(context, PasscodeSettingActivity.class);
        intent.putExtra(PASSCODE_SETTING_TYPE, type);
        intent.putExtra(PASSWORD, password);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent passcodeIntent = getIntent();
        // With no intent both fields stay null, so onPasscodeMatched treats the type as unknown.
        if (passcodeIntent != null) {
            this.password = getIntent().getStringExtra(PASSWORD);
            this.settingType = (PasscodeSettingType) passcodeIntent.getSerializableExtra(PASSCODE_SETTING_TYPE);
        }
    }

    @Override
    protected void setupViews() {

        //inflate loading layout over current layout
        RelativeLayout root = findViewById(R.id.Passcode_Setting_Root);

        LayoutInflater inflater = getLayoutInflater();
        // Inflating with root as the parent attaches the loading layout on top of the passcode
        // views, which is why its container is looked up under root next.
        inflater.inflate(R.layout.wp_loading_dialog, root);

        loadingContainer = root.findViewById(R.id.Loading_Container);
        // Hidden until a NEW passcode has been matched.
        loadingContainer.setVisibility(View.GONE);

        passcodeLayout = (RelativeLayout) findViewById(R.id.Passcode_Layout);

        promptText = (TextView) findViewById(R.id.Passcode_Prompt);
        promptText.setText(R.string.wp_passcode_set_description);

        String title = getString(R.string.wp_passcode_set_title);
        setTitle(title);

        passcodeText = (EditText) findViewById(R.id.Passcode_Text);

        // Listen for when the user clicks on the delete button
        clearButton = (ImageButton)findViewById(R.id.Passcode_Button_Clear);
        // Removes one digit per press. The clear button is an ImageButton, so it gets this
        // listener rather than the digit listener below.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteLastDigit();
            }
        });

        //set the accent color
        setAccentColor(SessionStore.getServerColor8());
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.Passcode_Setting_Root);
        rl.setBackgroundColor(SessionStore.getServerColor6());
        // Overrides the accent color that setAccentColor just gave passcodeText, so entered digits
        // use server color 1.
        passcodeText.setTextColor(SessionStore.getServerColor1());

        // Mask the entered digits.
        passcodeText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Listen for when the user clicks on one of the digits.
        int childcount = passcodeLayout.getChildCount();
        // Only direct Button children carrying one of the ten digit ids get the digit listener;
        // every other child is skipped.
        for (int i = 0; i < childcount; i++) {
            View v = passcodeLayout.getChildAt(i);
            if (v instanceof Button) {
                if (v.getId() == R.id.Passcode_Button0 ||
                        v.getId() == R.id.Passcode_Button1 ||
                        v.getId() == R.id.Passcode_Button2 ||
                        v.getId() == R.id.Passcode_Button3 ||
                        v.getId() == R.id.Passcode_Button4 ||
                        v.getId() == R.id.Passcode_Button5 ||
                        v.getId() == R.id.Passcode_Button6 ||
                        v.getId() == R.id.Passcode_Button7 ||
                        v.getId() == R.id.Passcode_Button8 ||
                        v.getId() == R.id.Passcode_Button9) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onDigitPressed(view);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_passcode_set;
    }

    /**
     * The activity loads no data of its own, so the data hooks of the base class below report
     * nothing or are left empty.
     */
    @Override
    protected boolean accepts(Object data) {
        return false;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {

    }

    @Override
    protected void prepareData() {

    }

    @Override
    protected void loadState(Bundle savedInstanceState) {

    }

    @Override
    protected void onDataLoaded() {

    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected boolean isLoading() {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    /**
     * Appends the pressed digit and, once four digits are present, runs the two-entry comparison.
     */
    private void onDigitPressed(View view)
    {
        // If passcode is completed, then stop processing digits.
        if (passcodeText.getText().toString().length() >= 4) {
            // Presses after four digits are ignored until the field is cleared.
            return;
        }

        // Get the digit from the view id.
        int id = view.getId();
        // Stays empty if the id matches none of the ten buttons, in which case append adds
        // nothing.
        String digit = "";
        if (id == R.id.Passcode_Button0) {
            digit = "0";
        }

        else if (id == R.id.Passcode_Button1) {
            digit = "1";
        }

        else if (id == R.id.Passcode_Button2) {
            digit = "2";
        }

        else if (id == R.id.Passcode_Button3) {
            digit = "3";
        }

        else if (id == R.id.Passcode_Button4) {
            digit = "4";
        }

        else if (id == R.id.Passcode_Button5) {
            digit = "5";
        }

        else if (id == R.id.Passcode_Button6) {
            digit = "6";
        }

        else if (id == R.id.Passcode_Button7) {
            digit = "7";
        }

        else if (id == R.id.Passcode_Button8) {
            digit = "8";
        }
        else if (id == R.id.Passcode_Button9) {
            digit = "9";
        }

        // Update the text field.
        passcodeText.append(digit);

        String passcode = passcodeText.getText().toString();

        // Verify if passcode is completed.
        if (passcode.length() == 4) {
            // First complete entry: it is remembered and the user is asked to enter it again.
            if (firstPasscode == null) {
                firstPasscode = passcode;

                // Delay clearing current text field.
                clearTextDelayed();

                // The prompt changes at once, while the four masked digits stay in the field until
                // the delayed clear runs.
                promptText.setText(R.string.wp_passcode_reenter);
            }
            else {
                // For example, a first entry of 1234 followed by 1234 matches, while 1234 followed
                // by 1243 fails and both entries are discarded.
                if (firstPasscode.equals(passcode)) {
                    onPasscodeMatched();
                }
                else {
                    resetPasscodeEntry();
                    // After a mismatch this message stays until the first digit of the next entry,
                    // when the branch below restores the initial prompt.
                    promptText.setText(R.string.wp_passcode_unmatch);
                }
            }
        }
        else if (firstPasscode == null && passcode.length() == 1) {
            // Restore prompt text for new passcode.
            promptText.setText(R.string.wp_passcode_set_description);
        }
    }

    /**
     * Drops the last character and does nothing when the field is empty.
     */
    private void deleteLastDigit()
    {
        String pass = passcodeText.getText().toString();

        if (pass.length() == 0) {
            return;
        }

        passcodeText.setText(pass.substring(0, pass.length() - 1));
    }

    private void onPasscodeMatched() {
        // Reached only after two equal four-digit entries.
        if (settingType == PasscodeSettingType.UPDATE) {
            // Update passcode for existing credential and finish this activity.
            DeviceCredentialStore.setPasscode(firstPasscode);
            finish();
        }
        else if (settingType == PasscodeSettingType.NEW) {
            //show the loading spinner
            passcodeLayout.setVisibility(View.GONE);
            // The keypad is hidden so no further digits can be entered while the request runs.
            loadingContainer.setVisibility(View.VISIBLE);
            addDevice();
        }
        else {
            // Simply finish the activity.
            finish();
        }
    }

    /**
     * Performs AddDevice request/command
     */
    private void addDevice()
    {
        // Sends the patient username, the password from the intent and the device from
        // DeviceCredentialStore. A null or empty response skips every branch of onSuccess.
        AccountSettingsHelper.addDevice(SessionStore.getPatientUsername(), this.password,
                DeviceCredentialStore.getDevice(), new AccountSettingsHelper.AddDeviceCallback() {

                    /**
                     * Called when the request returns a result.
                     * @param response A string containing the xml response.
                     */
                    @Override
                    public void onSuccess(String response) {
                        // Verify if we received a valid response.
                        if (!TextUtil.isNullOrEmpty((CharSequence) response)) {
                            // Deserialize the xml response.
                            AddDeviceResponse aResponse = XmlUtils.deserializeObject(response, "AddDeviceResponse", AddDeviceResponse.class);

                            // Verify if the request was successful.
                            if (aResponse.getStatus() == AddDeviceResponse.AddDeviceStatus.ADD_DEVICE_SUCCEEDED) {
                                // The key named MyChart_TokenKey is created before any credential
                                // is written to DeviceCredentialStore.
                                CipherUtil.createKey("MyChart_TokenKey", false, PasscodeSettingActivity.this);

                                // Set credentials in persistence store.
                                DeviceCredentialStore.setUsername(SessionStore.getPatientUsername());
                                DeviceCredentialStore.setToken(aResponse.getToken());
                                // The matched entry is stored only after the server has accepted
                                // the device.
                                DeviceCredentialStore.setPasscode(firstPasscode);

                                // Returns the starting intent with RESULT_OK so the caller can
                                // tell that the device was registered.
                                setResult(Activity.RESULT_OK, getIntent());
                                finish();
                            } else {
                                //add device failed, so show the passcode entry again
                                passcodeLayout.setVisibility(View.VISIBLE);
                                // Brings back the keypad that onPasscodeMatched hid.
                                loadingContainer.setVisibility(View.GONE);

                                showErrorToast(R.string.wp_addpasscode_failed);
                                // Both entries must be made again before another AddDevice request
                                // is sent.
                                resetPasscodeEntry();
                            }
                        }
                    }

                    /**
                     * Called when errors.
                     *
                     * @param error The service error response.
                     */
                    @Override
                    public void onServerError(ServiceResponse error) {
                        // Server errors go to the base class's handleServiceError; this callback
                        // does not change the keypad or the spinner.
                        handleServiceError(error, true);
                    }
                });
    }

    /**
     * Forgets the first entry at once, but the text field is cleared only after the delay.
     */
    private void resetPasscodeEntry() {
        firstPasscode = null;
        clearTextDelayed();
    }

    /**
     * A Handler created without a looper posts to the calling thread, here the UI thread, so the
     * clear runs 300 ms later on that thread. Any digits typed during that time are cleared as
     * well.
     */
    private void clearTextDelayed() {
        // delay the clearing of the passcode digits
        new Handler().postDelayed(new Runnable() {
            public void run() {
                passcodeText.setText("");
            }
        }, 300);
    }

    /**
     * Helper to set the accent colors of the UI components.
     * @param color The accent color.
     */
    private void setAccentColor(int color)
    {
        // Requires every listed view id, including the fingerprint and keyboard buttons, to exist
        // in the layout. If one is missing, findViewById returns null and the call on it throws.
        promptText.setTextColor(color);
        passcodeText.setTextColor(color);
        clearButton.setColorFilter(color);
        findViewById(R.id.passcode_divider).setBackgroundColor(color);
        ((Button)findViewById(R.id.Passcode_Button0)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button1)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button2)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button3)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button4)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button5)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button6)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button7)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button8)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button9)).setTextColor(color);
        ((ImageButton)findViewById(R.id.Passcode_Button_FingerPrint)).setColorFilter(color);
        ((ImageButton)findViewById(R.id.Passcode_Button_Keyboard)).setColorFilter(color);
    }

    //endregion
}
