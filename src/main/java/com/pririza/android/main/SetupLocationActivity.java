/*
 * Collects the user's location mode from three image buttons and a ZIP field, writes it to the
 * default SharedPreferences, and then hands control to StartupActivity through goToMainOrWhatsNew.
 * The current-location path needs the runtime fine-location permission and at least one enabled
 * GPS or network provider. When the permission is missing, getLocationPermissions asks for it and
 * onRequestPermissionsResult completes the choice. The ZIP path is checked and resolved to
 * coordinates through ZipLocation, both from the ZIP button and from the keyboard's Go action. The
 * static flag sCheckPerm links the permission-settings detour to onResume.
 */
package com.pririza.android.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.maps.ZipLocation;
import com.pririza.android.util.PermissionsUtil;

/**
 * Lets the user pick a location mode and saves it under "com.pririza.android.LOCATION": 1 =
 * current location, 2 = ZIP code, 3 = none. Every successful choice then restarts the app at
 * StartupActivity.
 */
public class SetupLocationActivity extends Activity implements View.OnClickListener {

    /**
     * Log tag used only when the system location settings screen cannot be opened.
     */
    private static String TAG = "com.pririza.android.main.SetupLocationActivity";

    /**
     * The four view fields below are filled by ButterKnife.bind in onCreate and are null before
     * that call.
     */
    @BindView(R.id.setup_location_gps_button)
    ImageView mGPSButton;

    @BindView(R.id.setup_location_none_button)
    ImageView mNoLocationButton;

    @BindView(R.id.setup_location_zip_button)
    ImageView mZipButton;

    @BindView(R.id.setup_location_zip_text)
    EditText mZipEditText;

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code go to the
     * superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Set once the GPS button has been rerouted to the permission settings dialog, so onResume can
     * restore the normal handler when the user comes back. Because it is static, it is shared by
     * all instances of this activity in the process.
     */
    private static boolean sCheckPerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_location);
        // Binding must come before the listener calls below, or the button fields would still be
        // null.
        ButterKnife.bind(this);

        mGPSButton.setOnClickListener(this);
        mNoLocationButton.setOnClickListener(this);
        mZipButton.setOnClickListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A null default means no ZIP is stored. Only the ZIP mode writes a non-null value, and
        // the current-location and no-location choices reset it to null.
        String storedZipCode = prefs.getString("com.pririza.android.LOCATION_ZIP", null);

        // Populate EditText with stored ZIP
        if (storedZipCode != null) {
            mZipEditText.setText(storedZipCode);
            // Puts the cursor after the prefilled ZIP so typing continues at its end.
            mZipEditText.setSelection(mZipEditText.getText().length());
        }

        // Allow enter from IME to submit ZIP code
        setZipEditTextEnter();
    }

    @Override
    public void onStart(){
        // The cast below requires the app's Application object to be an AnalyticsApplication,
        // otherwise onStart throws ClassCastException.
        super.onStart();

        ((AnalyticsApplication) getApplicationContext()).sendTrackerInfo("SetUpLocationActivity");
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Back from the settings-dialog detour: makes this activity the GPS button's listener
        // again, replacing the dialog-opening one, so the next tap re-checks the permission
        // through onClick.
        if(sCheckPerm) {
            ImageView im = (ImageView) findViewById(R.id.setup_location_gps_button);
            im.setOnClickListener(this);
            sCheckPerm = false;
        }
    }


    @Override
    public void onClick(View v) {
        // Nothing is stored until editor.apply at the end. Each early return drops the staged
        // edits, so a rejected choice leaves the saved preferences as they were.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        switch(v.getId()) {
            case R.id.setup_location_gps_button:
                // With the permission and an enabled provider, mode 1 is staged. Without the
                // permission the request is started and the choice finishes in
                // onRequestPermissionsResult. If both providers are off, locationServicesEnabled
                // has already shown its dialog and nothing is saved.
                if (PermissionsUtil.checkLocationPermission(this)) {
                    boolean enabled = locationServicesEnabled();
                    if(!enabled) return;
                    editor.putInt("com.pririza.android.LOCATION", 1);
                    editor.putString("com.pririza.android.LOCATION_ZIP", null);
                }  else {
                    getLocationPermissions();
                    return;
                }
                break;
            case R.id.setup_location_none_button:
                editor.putInt("com.pririza.android.LOCATION", 3);
                editor.putString("com.pririza.android.LOCATION_ZIP", null);
                break;
            case R.id.setup_location_zip_button:
                EditText zipEditText = (EditText) findViewById(R.id.setup_location_zip_text);
                String zip = zipEditText.getText().toString().trim();
                // Blank or whitespace-only input is rejected after the trim.
                if (zip.equals("")) {
                    Toast.makeText(this, getString(R.string.ErrorInvalidZip), Toast.LENGTH_SHORT).show();
                    return;
                }

                // If purely digits, check if 5 digits
                if (TextUtils.isDigitsOnly(zip)) {
                    if (zip.length() != 5) {
                        Toast.makeText(this, "Unable to validate zip code.  Please check your input and try again.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                ZipLocation zipLocation = new ZipLocation(this, zip);
                // A null location means the ZIP could not be turned into coordinates, so nothing
                // is stored.
                if (zipLocation.getLocation() == null) {
                    Toast.makeText(this, getString(R.string.ErrorUnableToStoreZip), Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putInt("com.pririza.android.LOCATION", 2);
                editor.putString("com.pririza.android.LOCATION_ZIP", zip);
                // Coordinates are stored as int microdegrees. For example, a longitude of
                // -87.6543219 gives -87654321.9, and the cast truncates it toward zero to
                // -87654321.
                editor.putInt("com.pririza.android.LOCATION_LONGITUDE", (int) (zipLocation.getLocation().longitude * 1E6));
                editor.putInt("com.pririza.android.LOCATION_LATITUDE", (int) (zipLocation.getLocation().latitude * 1E6));
                // Clears the field before leaving, so only the preference keeps the ZIP.
                zipEditText.setText("");
                break;
            // Any other view id stages no edits but still reaches apply and navigation.
            default:
                break;
        }
        editor.apply();
        goToMainOrWhatsNew(prefs);
    }


    /**
     * Asks for ACCESS_FINE_LOCATION only if it is not already granted. When the system reports
     * that a rationale should be shown, an OK/Cancel message appears first and only OK starts the
     * request; otherwise the system prompt opens at once. The result arrives in
     * onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST.
     */
    @TargetApi(23)
    public void getLocationPermissions() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                PermissionsUtil.showMessageOKCancel(this, "To use current location, please allow location services in the next dialog.",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the Activity's own requestPermissions, which exists from
                                // API 23 and is the reason for the TargetApi annotation.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        LOCATION_PERMISSION_REQUEST);
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST);
            }

        }

    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant, mode 1 is staged before the provider check. If both providers
                    // are off, the mode is still saved with apply and the user stays here with the
                    // settings dialog. Otherwise commit writes it synchronously before navigation.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("com.pririza.android.LOCATION", 1);
                    boolean enabled = locationServicesEnabled();
                    if(!enabled) {
                        editor.apply();
                        return;
                    }
                    editor.commit();
                    goToMainOrWhatsNew(prefs);
                    return;

                } else {

                    // Denied but the system can still ask again: a toast asks the user to tap
                    // again, which reruns onClick and the request.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        //show dialog
                        Toast.makeText(this, "To use current location, please allow location permission. Click again to enable.", Toast.LENGTH_LONG).show();
                        return;

                    } else {
                        // "Never ask again" was selected: route the button to the settings dialog
                        ImageView im = (ImageView) findViewById(R.id.setup_location_gps_button);
                        // Replaces this activity as the button's listener, so later taps open the
                        // settings dialog instead of onClick. sCheckPerm then tells onResume to
                        // swap the activity's listener back in.
                        im.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                PermissionsUtil.locationPermissionsDialog(SetupLocationActivity.this);
                                sCheckPerm = true;

                            }
                        });
                        return;

                    }
                }

            }
            // Only request codes other than the location one arrive here, because every branch of
            // the location case returns.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Sets the keyboard action to Go and makes that action run the same checks and saves as the
     * ZIP button. Invalid input returns false so the event is not consumed, and a save returns
     * true. Unlike the button path, the field is not cleared after saving.
     */
    private void setZipEditTextEnter() {
        mZipEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        mZipEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any other action id is left unhandled and returns false.
                if (actionId == EditorInfo.IME_ACTION_GO) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetupLocationActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    String zip = SetupLocationActivity.this.mZipEditText.getText().toString().trim();
                    if (zip.equals("")) {
                        Toast.makeText(SetupLocationActivity.this, SetupLocationActivity.this.getString(R.string.ErrorInvalidZip), Toast.LENGTH_SHORT).show();
                        return false; // lets wait for a valid input.
                    }

                    // If purely digits, check if 5 digits
                    if (TextUtils.isDigitsOnly(zip)) {
                        if (zip.length() != 5) {
                            Toast.makeText(SetupLocationActivity.this, "Unable to validate zip code.  Please check your input and try again.", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }

                    ZipLocation zipLocation = new ZipLocation(SetupLocationActivity.this, zip);
                    if (zipLocation.getLocation() == null) {
                        Toast.makeText(SetupLocationActivity.this, SetupLocationActivity.this.getString(R.string.ErrorUnableToStoreZip), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    editor.putInt("com.pririza.android.LOCATION", 2);
                    editor.putString("com.pririza.android.LOCATION_ZIP", zip);
                    // Same microdegree encoding as in onClick, so both entry paths store matching
                    // values.
                    editor.putInt("com.pririza.android.LOCATION_LONGITUDE", (int) (zipLocation.getLocation().longitude * 1E6));
                    editor.putInt("com.pririza.android.LOCATION_LATITUDE", (int) (zipLocation.getLocation().latitude * 1E6));
                    editor.apply();
                    goToMainOrWhatsNew(prefs);
                    return true;

                }
            return false;
            }
        });
    }

    /**
     * Hides the soft keyboard, finishes this activity together with those below it in the task
     * that share its affinity, then starts StartupActivity with the CLEAR_TOP and CLEAR_TASK
     * flags.
     */
    private void goToMainOrWhatsNew(SharedPreferences prefs) {
        // Forcibly hides keyboard
        View focus = getCurrentFocus();
        // The keyboard is hidden through the focused view's window token, so nothing is done when
        // no view has focus.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // Start activity
        Intent startUpIntent = new Intent(this, StartupActivity.class);
        startUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // startActivity still works after this call, because finishAffinity only marks the
        // activities as finishing.
        finishAffinity();

        startActivity(startUpIntent);
    }


    private boolean zipOption()
    {
        boolean notified = false;
        return notified;
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. When both are off, it
     * shows a non-cancelable dialog that offers the system location settings and returns false at
     * once, without waiting for an answer. onClick then stops without saving, so the user has to
     * tap the GPS button again after turning services on.
     */
    private boolean locationServicesEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider query has its own try block, so an exception in one leaves that provider
        // counted as off without skipping the other query.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if(!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Locations Services Not Enabled");
            dialog.setMessage(new StringBuffer("Location services are not enabled. Would you like to enable them now?").toString());
            // Back cannot dismiss the dialog; the user must pick Yes or No.
            dialog.setCancelable(false);
            dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    try {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    } catch(ActivityNotFoundException e) {
                        // If no activity handles the settings intent, the failure is only logged
                        // and the dialog closes.
                        Log.e(TAG, "Could not go to location services", e);
                    }


                }
            });
            dialog.setNegativeButton("No", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    paramDialogInterface.cancel();

                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
            return false;
        }

        return true;
    }
}
