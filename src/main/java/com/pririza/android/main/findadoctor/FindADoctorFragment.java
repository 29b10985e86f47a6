/*
 * Runs the doctor search form: it collects a name, practice and specialty, gets a device location,
 * asks the data manager for matching doctors and opens a results screen. onCreateView binds the
 * views, wires the buttons and keyboard Go actions to search, and starts a background task that
 * swaps the placeholder spinner entry for specialty names from the mobile service. search checks
 * the input, stores it through setParameters, registers this fragment as listener on both the
 * location client and the data manager, and shows a progress dialog. onLocationFetchedFinished
 * then sends the web request, and DoctorSearchResultsFetched shows the results, an error toast or
 * a no-results dialog.
 */
package com.pririza.android.main.findadoctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.listener.DoctorSearchResultsListener;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.main.AnalyticsApplication;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Doctor;
import com.pririza.android.util.NetWorkUtil;
import com.pririza.android.web.DataManager;
import com.pririza.android.web.NovantMobileService;
import com.pririza.android.ws.DoctorSpecialtyEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for Find a Doctor screen.
 *
 */
public class FindADoctorFragment extends Fragment implements 
		android.view.View.OnClickListener, LocationFinishedListener, DoctorSearchResultsListener
{
	// For logging
	static final String TAG = "FindADoctorFragment";

	/**
	 * Single placeholder entry used by onCreateView. DoctorSpecialtyDataLoader replaces the whole
	 * adapter once the list arrives.
	 */
	private final String mSpecialties[] = { "Loading specialties" };

	@BindView(R.id.title_back_button)
	ImageView mBackButton;

	@BindView(R.id.find_a_doctor_seach_button)
	Button mSearchButton;

	@BindView(R.id.find_a_doctor_reset_button)
	Button mResetButton;

	@BindView(R.id.title_text)
	TextView mTitleText;

	@BindView(R.id.find_a_doctor_name_text)
	EditText mNameEditText;

	@BindView(R.id.find_a_doctor_practice_text)
	EditText mPracticeEditText;

	/**
	 * Created on the first search and reused afterward. The location callback reads its
	 * coordinates.
	 */
	private LocationClient mLocationClient;
	/**
	 * Search terms stored by setParameters. The location callback sends them in the request, and
	 * the results callback passes them on, so they must be set before determineLocation is called.
	 */
	private String mDoctorName;
	private String mCategory;
	private String mPractice;
	/**
	 * Obtained on the first search. This fragment registers as its results listener on each
	 * search.
	 */
	private DataManager mDataManager;
	private View mFindADoctorView;
	/**
	 * Shown while the location and search requests are pending and dismissed in
	 * DoctorSearchResultsFetched.
	 */
	private AsyncProgressDialog mAsyncProcessDialog;

	/**
	 * Search terms start null. setParameters turns null or empty input into empty strings, so
	 * after the first search they are never null.
	 */
	public FindADoctorFragment()
	{
		mDoctorName = null;
		mCategory = null;
		mPractice = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without attaching to container, because the fragment manager attaches the
		// returned view.
		mFindADoctorView = inflater.inflate(R.layout.fragment_find_a_doctor, container, false);
		// Fills the @BindView fields through FindADoctorFragment_ViewBinding. The listener calls
		// below need these fields to be non-null.
		ButterKnife.bind(this, mFindADoctorView);

		// Keeps the keyboard closed when the screen opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mBackButton.setOnClickListener(this);
		mSearchButton.setOnClickListener(this);
		mResetButton.setOnClickListener(this);
		mTitleText.setText("Find a Doctor");

		Spinner specialties = mFindADoctorView.findViewById(R.id.find_a_doctor_specialty_spinner);
		// Shows the placeholder until the loader installs a new adapter.
		specialties.setAdapter(new ArrayAdapter<>(mFindADoctorView.getContext(), R.layout.specialty_spinner_row, R.id.specialty, mSpecialties));

		// Shows a Go key on the keyboard. Pressing it runs the same search as the button, and
		// returning true consumes the action. Any other action returns false, so default handling
		// continues.
		mNameEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		mNameEditText.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_GO)
				{
					search();
					return true;
				}
				return false;
			}
		});

		mPracticeEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		mPracticeEditText.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_GO)
				{
					search();
					return true;
				}
				return false;
			}
		});

		// Passes the activity as the context the loader later uses to build the spinner adapter.
		// The load runs each time the view is created.
		new DoctorSpecialtyDataLoader().execute(getActivity());

		return mFindADoctorView;
	}

	/**
	 * Loads specialty names off the main thread. doInBackground returns null when no context is
	 * passed, and the service call can also give null; onPostExecute treats null as failure.
	 */
	public class DoctorSpecialtyDataLoader extends AsyncTask<Context, Void, List<DoctorSpecialtyEntry>>
	{
		/**
		 * Saved in doInBackground and used in onPostExecute to build the adapter.
		 */
		private Context myContext = null;

		@Override
		protected List<DoctorSpecialtyEntry> doInBackground(Context... contexts)
		{
			List<DoctorSpecialtyEntry> result = null;
			if ((contexts != null) && (contexts.length >= 1))
			{
				myContext = contexts[0];
				result = NovantMobileService.getInstance().getDoctorCategoryList();
			}
			return result;
		}

		/**
		 *
		 * @param result The list of all the doctor specialty entries
		 */
		@Override
		protected void onPostExecute(List<DoctorSpecialtyEntry> result)
		{
			// On failure the placeholder stays in the spinner. The toast is skipped when
			// getActivity returns null, which happens once the fragment is detached.
			if (result == null)
			{
				if (FindADoctorFragment.this.getActivity() != null)
				{
					Toast.makeText(FindADoctorFragment.this.getActivity(), "Cannot retrieve specialty list at this time.  Please try again later.", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Copies each categoryName in list order, so spinner positions follow the
				// service's order. An empty list gives an empty spinner.
				String[] specialtyStrings = new String[result.size()];
				int index = 0;

                for (DoctorSpecialtyEntry dse : result) {
                    specialtyStrings[index++] = dse.categoryName;
                }

				ArrayAdapter<String> adapter = new ArrayAdapter<>(myContext, R.layout.specialty_spinner_row, R.id.specialty, specialtyStrings);
				// Looks the spinner up again from the saved root view instead of keeping a
				// reference to it.
				Spinner specialties = mFindADoctorView.findViewById(R.id.find_a_doctor_specialty_spinner);
				specialties.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.title_back_button:
				// The back arrow acts like the system back key.
				getActivity().onBackPressed();
				break;
			case R.id.find_a_doctor_seach_button:
				// Hides the keyboard before searching. HIDE_IMPLICIT_ONLY leaves the keyboard open
				// if the user opened it explicitly.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mNameEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				search();
				break;
			case R.id.find_a_doctor_reset_button:
				// Clears both text fields and returns the spinner to position 0, which search
				// ignores. A search right after reset therefore has no criteria and only shows the
				// fill-out toast.
				mNameEditText.setText("");
				mPracticeEditText.setText("");

				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mPracticeEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				Spinner specialties = mFindADoctorView.findViewById(R.id.find_a_doctor_specialty_spinner);
				specialties.setSelection(0);
				break;
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	/**
	 * The name is checked first, then the practice, then the specialty, but only to decide whether
	 * any criterion exists; all three values still go to setParameters. For example, name "John
	 * Smith", an empty practice and spinner position 0 give searchCriteria "John Smith" and
	 * categoryString "", so the request carries "John+Smith" with an empty category and practice.
	 */
	private void search()
	{
		// Created here on first use, when the fragment is attached to an activity.
		if(mDataManager == null){
			mDataManager = DataManager.get(getActivity());
		}

		if(mLocationClient == null){
			mLocationClient = new LocationClient(getActivity());
		}

		String name = mNameEditText.getText().toString();
		String practice = mPracticeEditText.getText().toString();
		String categoryString = "";

		Spinner specialties = mFindADoctorView.findViewById(R.id.find_a_doctor_specialty_spinner);
		int specialtyPosition = specialties.getSelectedItemPosition();
		if (specialtyPosition > 0)    // The first entry is not used as a search category
		{
			categoryString = (String)specialties.getItemAtPosition(specialtyPosition);
		}

		String searchCriteria = "";
		if (name != null && name.length() > 0){
			searchCriteria = name;
		}
		else if (practice != null && practice.length() > 0)
		{
			searchCriteria = practice;
		}
		else if ((specialtyPosition != -1) && (specialtyPosition > 0))
		{
			searchCriteria = (String)specialties.getItemAtPosition(specialtyPosition);
		}
		if (searchCriteria.length() > 0)   // Have to have some kind of search criteria
		{
			// With no connection, no listener is registered and no dialog is shown.
			if(!NetWorkUtil.checkInternetConnection(getActivity())){
				Toast.makeText(getActivity(), "Please check internet connection.", Toast.LENGTH_LONG).show();
			}else{
				// Terms are stored and listeners registered before determineLocation, because the
				// location callback reads them.
				setParameters(name, categoryString, practice);
				mDataManager.setDoctorSearchResultsListener(this);
				mLocationClient.setLocationListener(this);
				mLocationClient.determineLocation();
				mAsyncProcessDialog = AsyncProgressDialog.show(getActivity(), "", "");
			}
		}else{
			 Toast.makeText(getActivity(), "Please fill out at least one field.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		((AnalyticsApplication)getActivity().getApplicationContext()).sendTrackerInfo("FindADoctor");
	}

	 //Location has finished update now get the doctors
	  @Override
	  public void onLocationFetchedFinished(){
	   // Closes the location connection once a fix is ready, and only when the current-location
	   // setting is in use.
	   if(LocationClient.usingCurrentLocation(getActivity())){
	    if(mLocationClient != null){
	     if(mLocationClient.locationReady()){
	      mLocationClient.destroyConnection();
	     }
	    }
	   }
		   
	   // Sends the stored terms with the fixed values "1" and "25". The data manager reports back
	   // through DoctorSearchResultsFetched.
	   mDataManager.fetchDoctorSearchResults("physicianSearch", String.valueOf(mLocationClient.getLatitudeCoordinate()), 
			   																						String.valueOf(mLocationClient.getLongitudeCordinate()), 
			   																						mDoctorName, mCategory, mPractice, "1", String.valueOf(25));
	  }

	 //Close this progress bar and start the results fragment
	 @Override
	 public void DoctorSearchResultsFetched(){
		 ArrayList<Doctor> doctors = mDataManager.getDoctors();
		 // Order is name, practice, category; the results fragment receives the terms in that
		 // order.
		 String searchCriteria [] = {mDoctorName, mPractice, mCategory};
	    
		 if(mAsyncProcessDialog != null){
			 if(mAsyncProcessDialog.isShowing()){
				 mAsyncProcessDialog.dismiss();
			 }
		 }
	    
		 // Null means the fetch failed, and an empty list means nothing matched. Only a non-empty
		 // list unregisters this fragment as listener and moves on to the results screen.
		 if(doctors == null){
			 Toast.makeText(getActivity(), "Error fetching doctors. Please try again.", Toast.LENGTH_SHORT).show();
		 }else if(doctors.size() != 0){
			 mDataManager.resetDoctorSearchResultsListener();
			 // Replaces this form in fragment_container and adds the change to the back stack, so
			 // pressing back returns to the search form.
			 FindADoctorResultsFragment findADoctorResultsFragment = FindADoctorResultsFragment.newInstance(doctors, searchCriteria, mLocationClient.locationReady());
			 FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			 transaction.replace(R.id.fragment_container, findADoctorResultsFragment);
			 transaction.addToBackStack(null);
			 transaction.commit();
		 }else{
			 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("No Results Found")
			 		.setMessage("No Doctors found that matched your search criteria. Please try again.")
			 		.setIcon(android.R.drawable.ic_dialog_alert)
			 		.setNeutralButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener(){
			 			// The OK button only closes the dialog.
			 			@Override
			 			public void onClick(DialogInterface dialog, int which){
			 				//Nothing here
			 			}
			 		});
			 builder.show();
		 }
	}

	/**
	 * Turns each term into a non-null string, with null or empty becoming "". Only the name has
	 * its spaces replaced with "+": "Mary Ann Lee" becomes "Mary+Ann+Lee", while category and
	 * practice keep their spaces. The parameters named mCategory and mPractice hide the fields,
	 * which is why the assignments use "this.".
	 */
	public void setParameters(String name, String mCategory, String mPractice)
	{
	   //Replace spaces with + for the web service request
		if (name != null && name.length() > 0)
		{
			this.mDoctorName = name.replace(" ", "+");
		}
		else
		{
			this.mDoctorName = "";		
		}
	
		if (mCategory != null && mCategory.length() > 0)
		{
			this.mCategory = mCategory;
		}
		else
		{
			this.mCategory = "";
		}
	
		if (mPractice != null && mPractice.length() > 0)
		{
			this.mPractice = mPractice;
		}
		else
		{
			this.mPractice = "";
		}
	}
}
