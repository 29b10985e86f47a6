/*
 * Shows a form for holding a place at one facility, loads that facility's available times in the
 * background and submits the completed form in the background. `newInstance` stores the `Facility`
 * in the arguments, and `onCreateView` reads it back, fills the static text and spinners, routes
 * every button to `onClick` and starts the time loader with the facility's wait time code.
 * `onClick` keeps three two-button choice groups, each tracked by one field that `submit` later
 * reads. `submit` validates the text fields and either shows the missing items or starts the
 * submit task with fourteen strings in a fixed order. A non-null result from the submit task
 * closes the screen through a back press.
 */
package com.pririza.android.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pririza.android.R;
import com.pririza.android.model.Facility;
import com.pririza.android.web.NovantMobileService;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One listener serves every clickable view in the layout; `onClick` tells them apart only by view
 * id, so a new button needs both a `setOnClickListener(this)` call and a matching case.
 */
public class HoldMyPlaceFragment extends Fragment implements View.OnClickListener {

    // Constants
    static final String TAG = "HoldMyPlaceFragment";
    /**
     * Bundle key for the facility; `newInstance` writes it and `onCreateView` reads it, so both
     * must use this same key.
     */
    private static final String ARG_FACILITY = "mFacility";
    private static final int REQUEST_CODE = 12345;

    // Instance variables
    private View mHoldMyPlaceView;
    /**
     * Placeholder shown until the loader finishes; `submit` compares the selected item with this
     * exact text, trailing space included, so the two strings must stay identical.
     */
    private final String[] mTimes = {"Loading Available Times "};
    /**
     * Stays null until `onCreateView` reads it from the arguments; every later use assumes it is
     * set.
     */
    private Facility mFacility = null;
    /**
     * Kept so `onDestroyView` can cancel the load before the view it writes to is gone.
     */
    private HoldMyPlaceTimeDataLoader mTimeDataLoader;

    /**
     * Whichever of the previous-patient and new-patient buttons is selected, or null before either
     * is tapped; `submit` reads only its id.
     */
    Button mNewPatientButton;
    /**
     * Currently selected gender button; `submit` sends "Female" while it is null.
     */
    Button mGenderButton;
    /**
     * Currently selected primary care answer; null makes `submit` send "0".
     */
    Button mPrimaryCareButton;

    // Constructor
    public HoldMyPlaceFragment() {
    }

    // Method used by the activities that hold instances of this fragment to pass their important stuff through
    public static HoldMyPlaceFragment newInstance(final Facility current) {
        // Arguments are kept in a Bundle rather than a field because the framework restores them
        // when it recreates the fragment through the empty constructor.
        Bundle args = new Bundle();

        args.putParcelable(ARG_FACILITY, current);
        HoldMyPlaceFragment fragment = new HoldMyPlaceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    // Builds the form view and starts loading the available times
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHoldMyPlaceView = inflater.inflate(R.layout.fragment_hold_my_place, container, false);
        // Requires the fragment to have been built by `newInstance`; otherwise `getArguments()`
        // returns null and this line throws.
        mFacility = getArguments().getParcelable(ARG_FACILITY);

        // Set the title and back button
        ImageView titleBack = (ImageView) mHoldMyPlaceView.findViewById(R.id.title_back_button);
        titleBack.setOnClickListener(this);

        TextView title = (TextView) mHoldMyPlaceView.findViewById(R.id.title_text);
        title.setText("Hold my place");

        // Facility Name and Address
        TextView holdMyPlaceFacilityNameText = (TextView) mHoldMyPlaceView.findViewById(R.id.hold_my_place_facility_name);
        holdMyPlaceFacilityNameText.setText(mFacility.getName());

        TextView holdMyPlaceFacilityAddreText = (TextView) mHoldMyPlaceView.findViewById(R.id.hold_my_place_facility_address);
        holdMyPlaceFacilityAddreText.setText(mFacility.getAddress());

        // Previous Patient Text
        TextView holdMyPlacePreviousPatientText = (TextView) mHoldMyPlaceView.findViewById(R.id.hold_my_place_previous_patient_text);
        // For a facility named "Main Street" this reads "Have you ever been a patient to Main
        // Street before?".
        holdMyPlacePreviousPatientText.setText(new StringBuffer("Have you ever been a patient to ").append(mFacility.getName()).append(" before?").toString());

        // Load times spinner.  Will load the real ones in a minute.
        Spinner timeSpinNer = (Spinner) mHoldMyPlaceView.findViewById(R.id.hold_my_place_time_spinner);
        // Starts with the single placeholder entry; the loader's `onPostExecute` swaps in a new
        // adapter once the times arrive.
        ArrayAdapter<String> timeSpinnerAdapter = new ArrayAdapter<>(mHoldMyPlaceView.getContext(), R.layout.hold_my_place_spinner_row, R.id.hold_my_place_spinner_text, mTimes);
        timeSpinNer.setAdapter(timeSpinnerAdapter);

        // Set the visit day text
        SimpleDateFormat format = new SimpleDateFormat("cccc, MMMM d", Locale.US);
        TextView visitDayText = (TextView) mHoldMyPlaceView.findViewById(R.id.hold_my_place_check_in_day);
        visitDayText.setText(format.format(new Date()));

        // Set the click listeners for the patient buttons
        Button previousPatientYesButton = (Button) mHoldMyPlaceView.findViewById(R.id.hold_my_place_previous_patient_button);
        previousPatientYesButton.setOnClickListener(this);
        Button previousPatientNoButton = (Button) mHoldMyPlaceView.findViewById(R.id.hold_my_place_new_patient_button);
        previousPatientNoButton.setOnClickListener(this);

        // Fill the spinners
        Resources resources = getResources();
        Spinner birthMonthSpinNer = (Spinner) mHoldMyPlaceView.findViewById(R.id.hold_my_place_birth_month_spinner);
        // `submit` uses the selected position itself as the month number, so position 0 must be
        // the placeholder and January position 1.
        ArrayAdapter<String> birthMonthSpinnerAdapter = new ArrayAdapter<>(mHoldMyPlaceView.getContext(), R.layout.hold_my_place_spinner_row, R.id.hold_my_place_spinner_text, resources.getStringArray(R.array.month_name_array));
        birthMonthSpinNer.setAdapter(birthMonthSpinnerAdapter);

        Spinner birthDaySpinNer = (Spinner) mHoldMyPlaceView.findViewById(R.id.hold_my_place_birth_day_spinner);
        // `submit` treats an entry equal to "Day " as no day chosen, so the array's placeholder
        // must match that text exactly.
        ArrayAdapter<String> birthDaySpinnerAdapter = new ArrayAdapter<>(mHoldMyPlaceView.getContext(), R.layout.hold_my_place_spinner_row, R.id.hold_my_place_spinner_text, resources.getStringArray(R.array.day_name_array));
        birthDaySpinNer.setAdapter(birthDaySpinnerAdapter);

        Spinner birthYearSpinNer = (Spinner) mHoldMyPlaceView.findViewById(R.id.hold_my_place_birth_year_spinner);
        // `submit` treats an entry equal to "Year " as no year chosen, so the array's placeholder
        // must match that text exactly.
        ArrayAdapter<String> birthYearSpinnerAdapter = new ArrayAdapter<>(mHoldMyPlaceView.getContext(), R.layout.hold_my_place_spinner_row, R.id.hold_my_place_spinner_text, resources.getStringArray(R.array.year_name_array));
        birthYearSpinNer.setAdapter(birthYearSpinnerAdapter);

        // Set the click listeners for gender
        Button maleButton = (Button) mHoldMyPlaceView.findViewById(R.id.hold_my_place_gender_male_button);
        maleButton.setOnClickListener(this);
        Button femaleButton = (Button) mHoldMyPlaceView.findViewById(R.id.hold_my_place_gender_female_button);
        femaleButton.setOnClickListener(this);

        // Set the click listeners for primary care buttons
        Button yesPrimaryCare = (Button) mHoldMyPlaceView.findViewById(R.id.hold_my_place_primary_care_button);
        yesPrimaryCare.setOnClickListener(this);
        Button noPrimaryCare = (Button) mHoldMyPlaceView.findViewById(R.id.hold_my_place_no_primary_care_button);
        noPrimaryCare.setOnClickListener(this);

        // Set the click listener for the submit button
        Button submitButton = (Button) mHoldMyPlaceView.findViewById(R.id.hold_my_place_submit_button);
        submitButton.setOnClickListener(this);

        // Kick off this fragment's async tasks
        mTimeDataLoader = new HoldMyPlaceTimeDataLoader();
        // The wait time code is the loader's only parameter; with no parameter `doInBackground`
        // returns null and the "No mTimes available " fallback is shown.
        mTimeDataLoader.execute(mFacility.getWaitTimeCode());

        return mHoldMyPlaceView;
    }

    @Override
    public void onDestroyView() {
        // `cancel(true)` may interrupt the background call, and a cancelled `AsyncTask` skips
        // `onPostExecute`, so the loader never touches the destroyed view; a recreated view starts
        // a fresh loader.
        if (mTimeDataLoader != null) {
            mTimeDataLoader.cancel(true);
            mTimeDataLoader = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Assumes the application object is an `AnalyticsApplication`; the cast throws otherwise.
        // The screen's `TAG` is reported on every start.
        AnalyticsApplication mApplication = (AnalyticsApplication) getActivity().getApplicationContext();
        mApplication.sendTrackerInfo(TAG);
    }

    // Click-listener
    @Override
    public void onClick(final View v) {
        final Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.select_button_active);
        icon.setColorFilter(Color.parseColor("#512D6D"), PorterDuff.Mode.SRC_ATOP);
        // Each pair of cases acts as a radio group: the previous selection is reset to the
        // inactive background with light grey text, then the tapped button becomes the selection
        // with the active background and white text. For example, tapping Yes and then No leaves
        // the field pointing at No and resets Yes.
        switch (v.getId()) {
            case R.id.title_back_button:
                getActivity().onBackPressed();
                break;
            case R.id.hold_my_place_previous_patient_button:
                // On the first tap in the group there is no earlier selection to reset; tapping
                // the already selected button resets it and then sets it active again, so it stays
                // selected.
                if (mNewPatientButton == null) {
                    mNewPatientButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                } else {
                    mNewPatientButton.setBackgroundResource(R.drawable.select_button_inactive);
                    mNewPatientButton.setTextColor(Color.parseColor("#E0E1E2"));
                    mNewPatientButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                }

                mNewPatientButton.setBackgroundResource(R.drawable.select_button_active);
                mNewPatientButton.setTextColor(Color.WHITE);
                break;
            case R.id.hold_my_place_new_patient_button:
                if (mNewPatientButton == null) {
                    mNewPatientButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                } else {
                    mNewPatientButton.setBackgroundResource(R.drawable.select_button_inactive);
                    mNewPatientButton.setTextColor(Color.parseColor("#E0E1E2"));
                    mNewPatientButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                }

                mNewPatientButton.setBackgroundResource(R.drawable.select_button_active);
                mNewPatientButton.setTextColor(Color.WHITE);
                break;
            case R.id.hold_my_place_gender_female_button:
                // Same radio-group handling as the patient pair, shared with the male case through
                // `mGenderButton`.
                if (mGenderButton == null) {
                    mGenderButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                } else {
                    mGenderButton.setBackgroundResource(R.drawable.select_button_inactive);
                    mGenderButton.setTextColor(Color.parseColor("#E0E1E2"));
                    mGenderButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                }

                mGenderButton.setBackgroundResource(R.drawable.select_button_active);
                mGenderButton.setTextColor(Color.WHITE);
                break;
            case R.id.hold_my_place_gender_male_button:
                if (mGenderButton == null) {
                    mGenderButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                } else {
                    mGenderButton.setBackgroundResource(R.drawable.select_button_inactive);
                    mGenderButton.setTextColor(Color.parseColor("#E0E1E2"));
                    mGenderButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                }

                mGenderButton.setBackgroundResource(R.drawable.select_button_active);
                mGenderButton.setTextColor(Color.WHITE);
                break;
            case R.id.hold_my_place_primary_care_button:
                // Same radio-group handling, shared with the no-primary-care case through
                // `mPrimaryCareButton`.
                if (mPrimaryCareButton == null) {
                    mPrimaryCareButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                } else {
                    mPrimaryCareButton.setBackgroundResource(R.drawable.select_button_inactive);
                    mPrimaryCareButton.setTextColor(Color.parseColor("#E0E1E2"));
                    mPrimaryCareButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                }

                mPrimaryCareButton.setBackgroundResource(R.drawable.select_button_active);
                mPrimaryCareButton.setTextColor(Color.WHITE);
                break;
            case R.id.hold_my_place_no_primary_care_button:
                if (mPrimaryCareButton == null) {
                    mPrimaryCareButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                } else {
                    mPrimaryCareButton.setBackgroundResource(R.drawable.select_button_inactive);
                    mPrimaryCareButton.setTextColor(Color.parseColor("#E0E1E2"));
                    mPrimaryCareButton = (Button) mHoldMyPlaceView.findViewById(v.getId());
                }

                mPrimaryCareButton.setBackgroundResource(R.drawable.select_button_active);
                mPrimaryCareButton.setTextColor(Color.WHITE);
                break;
            case R.id.hold_my_place_submit_button:
                submit();
                break;
        }
    }

    /**
     * Reads every input in turn, collects a message for each missing required field and only
     * starts the network task when none are missing.
     */
    private void submit() {
        // First grab what we need for the hold my place time request...
        Spinner timeSpinnerSpinNer = (Spinner) mHoldMyPlaceView.findViewById(R.id.hold_my_place_time_spinner);
        String holdMyPlaceTimeSelected = (String) timeSpinnerSpinNer.getSelectedItem();
        // Both placeholder texts, the initial one from `mTimes` and the loader's empty-result
        // fallback, become an empty time string instead of being sent as a time.
        if (holdMyPlaceTimeSelected.equals("No mTimes available ") || holdMyPlaceTimeSelected.equals("Loading Available Times ")) {
            holdMyPlaceTimeSelected = "";
        }

        // "1" only when the new-patient button is the current selection; unanswered or previous
        // patient both give "0".
        String isNewPatient = "1";
        if (mNewPatientButton == null || mNewPatientButton.getId() == R.id.hold_my_place_previous_patient_button) {
            isNewPatient = "0";
        }

        // Now we're going to grab the stuff we need for form data
        StringBuffer errorMessage = new StringBuffer();
        EditText reasonForVisitTextEdit = (EditText) mHoldMyPlaceView.findViewById(R.id.hold_my_place_reason_text);
        // Trimming makes a whitespace-only entry count as empty, and trimmed values are what get
        // submitted.
        String reasonForVisit = reasonForVisitTextEdit.getText().toString().trim();
        if (reasonForVisit.length() == 0) {
            errorMessage.append("You must supply a reason for your visit.  ");
        }

        EditText firtNameTextEdit = (EditText) mHoldMyPlaceView.findViewById(R.id.hold_my_place_first_name_text);
        String patientFirstName = firtNameTextEdit.getText().toString().trim();
        if (patientFirstName.length() == 0) {
            errorMessage.append("You must supply a first name.  ");
        }

        EditText middleInitialTextEdit = (EditText) mHoldMyPlaceView.findViewById(R.id.hold_my_place_middle_initial_text);
        // The middle initial, zip code and contact name are optional and are sent as empty strings
        // when blank.
        String patientMiddleInitial = middleInitialTextEdit.getText().toString().trim();

        EditText lastNameTextEdit = (EditText) mHoldMyPlaceView.findViewById(R.id.hold_my_place_last_name_text);
        String patientLastName = lastNameTextEdit.getText().toString().trim();
        if (patientLastName.length() == 0) {
            errorMessage.append("You must supply a last name.  ");
        }

        EditText emailTextEdit = (EditText) mHoldMyPlaceView.findViewById(R.id.hold_my_place_email_text);
        String patientEmail = emailTextEdit.getText().toString().trim();
        if (patientEmail.length() == 0) {
            errorMessage.append("You must supply an email address.  ");
        }

        EditText zipCodeEdit = (EditText) mHoldMyPlaceView.findViewById(R.id.hold_my_place_zip_code_text);
        String patientZipCode = zipCodeEdit.getText().toString().trim();

        Spinner birthMonthSpinner = (Spinner) mHoldMyPlaceView.findViewById(R.id.hold_my_place_birth_month_spinner);
        // Position maps directly to the month number, e.g. position 3 gives "3".
        final int monthPosition = birthMonthSpinner.getSelectedItemPosition();

        Spinner birthDaySpinNer = (Spinner) mHoldMyPlaceView.findViewById(R.id.hold_my_place_birth_day_spinner);
        final String day = (String) birthDaySpinNer.getSelectedItem();

        Spinner birthYearSpinNer = (Spinner) mHoldMyPlaceView.findViewById(R.id.hold_my_place_birth_year_spinner);
        final String year = (String) birthYearSpinNer.getSelectedItem();

        String birthDate = "";
        // The date is built only when all three parts are chosen, e.g. position 3, "14" and "1980"
        // give "3/14/1980"; if any part is still a placeholder the date is sent empty.
        if (!(monthPosition == 0) && !day.equals("Day ") && !year.equals("Year ")) {
            birthDate = new StringBuffer(String.valueOf(monthPosition)).append("/").append(day).append("/").append(year).toString();
        }

        // Defaults to "Female" when neither gender button was tapped.
        String patientGender = "Female";
        if (mGenderButton != null) {
            if (mGenderButton.getId() == R.id.hold_my_place_gender_male_button) {
                patientGender = "Male";
            }
        }

        EditText contactPhoneTextEdit = (EditText) mHoldMyPlaceView.findViewById(R.id.hold_my_place_contact_phone_text);
        String contactPhoneNumber = contactPhoneTextEdit.getText().toString().trim();
        if (contactPhoneNumber.length() == 0) {
            errorMessage.append("You must supply a phone number.  ");
        }

        EditText contactNameTextEdit = (EditText) mHoldMyPlaceView.findViewById(R.id.hold_my_place_contact_name_text);
        String contactName = contactNameTextEdit.getText().toString().trim();

        String hasPrimaryCare = "0";
        if (mPrimaryCareButton != null) {
            if (mPrimaryCareButton.getId() == R.id.hold_my_place_primary_care_button) {
                hasPrimaryCare = "1";
            }
        }

        // If there are any errors, pop them up and let the user know what's wrong.
        if (errorMessage.length() > 0) {
            // The dialog cannot be dismissed by tapping outside it, only by OK, and the early
            // return keeps the form from being submitted.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Need more info");
            builder.setMessage(errorMessage.toString())
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        // The submit task receives these fourteen values in exactly this order and rejects fewer;
        // reordering them changes which field the service reads.
        String locationID = mFacility.getLocationID();
        // Use these variables to submit the form for Hold My Place
        new HoldMyPlaceSubmitTask().execute(holdMyPlaceTimeSelected, isNewPatient, reasonForVisit, patientFirstName,
                patientMiddleInitial, patientLastName, patientEmail,
                patientZipCode, birthDate, patientGender, contactPhoneNumber,
                contactName, hasPrimaryCare, locationID);
    }

    // AsyncTask

    /**
     * Loads the available times for hold my place in the background.
     */
    public class HoldMyPlaceTimeDataLoader extends AsyncTask<String, Void, List<String>> {
        /**
         * Captured on the UI thread before the background work starts, then used in
         * `onPostExecute` to build the adapter.
         */
        Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mContext = getActivity();
        }

        @Override
        protected List<String> doInBackground(final String... params) {
            // With no wait time code there is nothing to request; the null result goes down the
            // same failure path as a service error.
            if (params == null || params.length < 1) {
                return null;
            }

            // Grab the wait time code
            String waitTimeCode = params[0];

            // Make the call
            return NovantMobileService.getInstance().getHoldMyPlaceTimeList(waitTimeCode);
        }

        @Override
        protected void onPostExecute(final List<String> mHoldMyPlaceTimeList) {
            // Null means the request failed, which gets a toast; an empty list shows no toast but
            // still falls back to the placeholder below.
            if (mHoldMyPlaceTimeList == null) {
                Toast.makeText(getActivity(), "Cannot retrieve available mTimes list at this time.  Please try again later.", Toast.LENGTH_LONG).show();
            }

            String[] times;
            if (mHoldMyPlaceTimeList == null || mHoldMyPlaceTimeList.size() == 0) {
                // This text must match the comparison in `submit`, trailing space included, so it
                // is never sent as a chosen time.
                times = new String[]{"No mTimes available "};
            } else {
                times = mHoldMyPlaceTimeList.toArray(new String[mHoldMyPlaceTimeList.size()]);
            }
            // Uses a different row layout from the placeholder adapter set in `onCreateView`.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.specialty_spinner_row, R.id.specialty, times);
            final Spinner timeSpinNer = (Spinner) mHoldMyPlaceView.findViewById(R.id.hold_my_place_time_spinner);
            timeSpinNer.setAdapter(adapter);

            // The spinner is disabled when there are no real times, so the placeholder cannot be
            // chosen or changed.
            if (mHoldMyPlaceTimeList == null || mHoldMyPlaceTimeList.size() == 0) {
                timeSpinNer.setEnabled(false);
            } else {
                timeSpinNer.setEnabled(true);
            }
        }
    }

    /**
     * Submits the hold my place form data in the background.
     */
    public class HoldMyPlaceSubmitTask extends AsyncTask<String, Void, String> {
        private String[] mArgsArr = null;
        private AsyncProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the request and dismissed in `onPostExecute`.
            mDialog = AsyncProgressDialog.show(getActivity(), "", "");
        }

        @Override
        protected String doInBackground(final String... args) {
            // Fourteen is the number of values `submit` passes; fewer skips the request and
            // reports an error.
            if (args == null || args.length < 14) {
                return null;
            }

            // Make the call
            NovantMobileService service = new NovantMobileService();
            try {
                // An encoding failure is turned into null, which `onPostExecute` shows as the
                // generic error dialog.
                return service.postHoldMyPlace(args);
            } catch (final UnsupportedEncodingException ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String errorString) {
            // The progress dialog is dismissed first, even when the fragment has since lost its
            // activity.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // The fragment may have been detached while the request ran; without an activity no
            // dialog can be built and no back press is possible.
            if (getActivity() == null) {
                return;
            }

            // Only null counts as failure; any non-null string, even an empty one, is treated as
            // success and closes the screen.
            if (errorString == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Error Submitting Request");
                builder.setMessage(new StringBuffer("We're sorry, there was an error submitting your request.").toString())
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            // Leaves the form through the activity's normal back handling once the request has
            // been accepted.
            getActivity().onBackPressed();
        }
    }
}
