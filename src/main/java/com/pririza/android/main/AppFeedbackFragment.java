/*
 * Feedback form screen. It binds the form's views, fills the area spinner from a string array and,
 * on submit, checks name, email, area and feedback text in that order, stopping at the first
 * failure. A valid form is posted through DataManager with this fragment registered as the
 * listener, while a progress dialog is shown. The callback then reads the stored response,
 * unregisters the listener, dismisses the dialog, and either shows an error alert for a null
 * response or replaces the form with the thank-you screen.
 */
package com.pririza.android.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.listener.PostAppFeedBackListener;
import com.pririza.android.web.DataManager;

public class AppFeedbackFragment extends Fragment implements View.OnClickListener, PostAppFeedBackListener {
	
	private View mAppFeedbackView;
	
	private DataManager 		mDataManager;
	private AsyncProgressDialog	mAsyncProgressDialog;

	@BindView(R.id.title_back_button)
	ImageView		mBackButton;
	@BindView(R.id.title_text)
	TextView		mTitleText;
	@BindView(R.id.app_feedback_submit_button)
	Button			mSubmitButton;
	@BindView(R.id.app_feedback_area_spinner)
	Spinner 		mSpinner;
	@BindView(R.id.app_feedback_name_text)
	EditText 		mFeedbackNameText;
	@BindView(R.id.app_feedback_email_text)
	EditText 		mFeedbackEmailText;
	@BindView(R.id.app_feedback_phone_text)
	EditText 		mPhoneNumText;
	@BindView(R.id.app_feedback_text)
	EditText 		mFeedbackText;

	static final String TAG = "AppFeedbackFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mAppFeedbackView = inflater.inflate(R.layout.fragment_app_feedback, container,false);
		ButterKnife.bind(this, mAppFeedbackView);

		mTitleText.setText("App feedback");
		
		// Stops the keyboard from opening on its own when the form appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		String[] areas = getResources().getStringArray(R.array.app_feedback_area_array);
		// Each spinner row uses the specialty_spinner_row layout and writes its text into the view
		// with id specialty.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mAppFeedbackView.getContext(), R.layout.specialty_spinner_row, R.id.specialty, areas);
		mSpinner.setAdapter(adapter);
		
		mBackButton.setOnClickListener(this);
		mSubmitButton.setOnClickListener(this);

		return mAppFeedbackView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
        ((AnalyticsApplication)getActivity().getApplicationContext()).sendTrackerInfo("AppFeedbackFragment");
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.app_feedback_submit_button:			
				// The name field is used only to get the window token that the keyboard-hiding
				// call needs.
				EditText nameText = (EditText) mAppFeedbackView.findViewById(R.id.app_feedback_name_text);

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// HIDE_IMPLICIT_ONLY hides the keyboard only when it was not explicitly opened by
				// the user.
				imm.hideSoftInputFromWindow(nameText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

				submit();
				break;
			case R.id.title_back_button:
				getActivity().onBackPressed();
				break;
		}
	}
	
	private void submit() {
		// DataManager is fetched on the first submit and reused on later ones.
		if (mDataManager==null)
			mDataManager = DataManager.get(getActivity());

		// Registering before the post ensures the response callback reaches this fragment; the
		// callback unregisters it afterwards.
		mDataManager.setPostAppFeedBackListener(this);

		String name = mFeedbackNameText.getText().toString().trim();
		String email = mFeedbackEmailText.getText().toString().trim();
		String feedback = mFeedbackText.getText().toString().trim();
		int index = mSpinner.getSelectedItemPosition();
		String os_version = Build.VERSION.RELEASE;
		// Stays null if the package lookup fails, and a null value blocks the post below.
		String app_version = null;

		try {
			app_version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Names may contain only ASCII letters, spaces, commas, periods, apostrophes and hyphens,
		// and need at least one character. For example, "Ann O'Neil" passes, while "Ann2" or an
		// empty field fails.
		if (!name.matches("^[A-Za-z ,.'-]+$")) {
			mFeedbackNameText.setError("Invalid input.");
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			mFeedbackEmailText.setError("Invalid input.");
		}
		else if (index == 0) {
			// Position 0 counts as no selection, so the first entry of the area array can never be
			// submitted.
			Toast.makeText(getActivity(), "Please select where this occurred.", Toast.LENGTH_LONG).show();

		}
		else if (!feedback.matches("^[A-Za-z!? ,.'-]+$")) {
			// Feedback allows the name characters plus ! and ?, but no digits or line breaks. For
			// example, "Version 2 fails" is rejected here.
			mFeedbackText.setError("Invalid input.");
		}
		else {
			// The visible text of the selected entry is sent, not its index.
			String area_affected = (String)mSpinner.getItemAtPosition(index);
			// The phone number is optional: it is neither validated nor required to be non-empty.
			String phone_number = mPhoneNumText.getText().toString().trim();

			Log.v("Phone number, ", " " + phone_number);

			if (os_version != null && app_version != null) {
				// The dialog is kept in a field so the response callback can dismiss it. This show
				// overload makes it non-cancelable, so back does not close it while the post runs.
				mAsyncProgressDialog = AsyncProgressDialog.show(getActivity(), "", "");
				mDataManager.postAppFeedback(name, email, phone_number, area_affected, feedback, os_version, app_version);
			}
			else {
				Toast.makeText(getActivity(), "Error sending feedback. Please Try again.", Toast.LENGTH_LONG).show();

			}

		}
	}
	
	@Override
	public void postAppFeedBackResponse() {
		// Reads the response DataManager stored for this post; null means the post failed.
		String response = mDataManager.getPostAppFeedbackResponse();

		// Unregistering stops later DataManager posts from calling back into this fragment.
		mDataManager.resetPostAppFeedBackListener();

		if (response == null) {
			if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing())
				mAsyncProgressDialog.dismiss();

		    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		    alert.setTitle("Error posting feedback");
		    StringBuffer sb = new StringBuffer("We're sorry, there was an error posting your feedback.");

		    alert.setMessage(sb.toString())
		         .setCancelable(true)
		         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		             public void onClick(final DialogInterface dialog, final int id) {
		                     dialog.cancel();
		             }
		         });

		    AlertDialog alertDialog = alert.create();
		    alertDialog.show();
		}
		else {
			if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing())
				mAsyncProgressDialog.dismiss();

			AppFeedbackThankYouFragment appFeedbackThankYouFragment = AppFeedbackThankYouFragment.newInstance();

			// Replace the feedback form with the thank-you screen
			FragmentManager fm = getFragmentManager ();
			FragmentTransaction ft = fm.beginTransaction();
			// Swaps the form out of fragment_container. No back-stack entry is added, so back
			// navigation does not bring the form back.
			ft.replace(R.id.fragment_container, appFeedbackThankYouFragment);
			ft.commit();
		}
	}
}
