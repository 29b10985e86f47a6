/*
 * Loads nearby facilities and shows them in a view pager, with a map that can be laid over it.
 * When no facilities are held, onStart registers under the "ALL" key, shows a progress dialog and
 * asks the location client for a position. onLocationFetchedFinished then requests facilities near
 * those coordinates, and FindALocationFacilitiesFetched stores the result, closes the dialog, caps
 * each type and places the pager in the container. The map button flips mShowMap to add or remove
 * a map fragment tagged "MapFragment" over the same container. The back button closes any open
 * dialog and finishes the activity.
 */
package com.pririza.android.main.findalocation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.listener.FindALocationListener;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.main.AnalyticsApplication;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Facility;
import com.pririza.android.web.DataManager;

import java.util.ArrayList;

public class FindALocationFragment extends Fragment implements View.OnClickListener, LocationFinishedListener, FindALocationListener {
	@BindView(R.id.title_back_button)
	ImageView mBackButton;
	@BindView(R.id.map_button)
	ImageView mMapButton;
	@BindView(R.id.title_text)
	TextView mTitleText;

	/**
	 * True while no map is shown, so the next map button press adds one; false while it is shown,
	 * so the press removes it.
	 */
	private boolean mShowMap = true;
	private View mView;
	private AsyncProgressDialog mAsyncProcessDialog;
	private LocationClient mLocationClient;
	private DataManager mDataManager;
	/**
	 * Stays null until a fetch returns a list; onStart starts a new lookup only while it is null,
	 * so a loaded screen is not fetched again on return.
	 */
	private ArrayList<Facility> mFacilities;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_find_a_location, container, false);
		ButterKnife.bind(this, mView);

		mBackButton.setOnClickListener(this);
		mMapButton.setOnClickListener(this);

		mTitleText.setText("Find a Location");

		return mView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch(id) {
		case R.id.map_button:
			if (mShowMap){
				// The map type is read from the first entry below, so an empty or missing list is
				// refused here.
				if (mFacilities == null || mFacilities.size() == 0) {
					Toast.makeText(getActivity(), "Error loading facilities. Please try reloading screen again.", Toast.LENGTH_SHORT).show();
					return;
				}

				((ImageView) mView.findViewById(R.id.map_button)).setImageResource(R.drawable.android_list_icon);

				Fragment fragment = null;
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				String mapType = mFacilities.get(0).getLocationType();

				fragment = new FindALocationMapFragment();
				// The map is added rather than replacing, so the pager stays underneath, and it
				// receives the full fetched list, not the capped one.
				transaction.add(R.id.find_a_location_fragment_container, FindALocationMapFragment.newInstance(mFacilities, mapType), "MapFragment");

				transaction.commit();
				mShowMap = false;
			} else {
				((ImageView) mView.findViewById(R.id.map_button)).setImageResource(R.drawable.android_map_icon);

				Fragment fragment = null;
				// Found by the tag given when it was added; mShowMap is false only after that add,
				// so the lookup matches it.
				fragment = getFragmentManager().findFragmentByTag("MapFragment");
				FragmentTransaction transaction = getFragmentManager().beginTransaction();

				transaction.remove(fragment);

				transaction.commit();
				mShowMap = true;
			}
			break;
		case R.id.title_back_button:
			if (mAsyncProcessDialog != null && mAsyncProcessDialog.isShowing()) {
				mAsyncProcessDialog.dismiss();
			}
			getActivity().finish();
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		mLocationClient = new LocationClient(getActivity());
		mLocationClient.setLocationListener(this);

		mDataManager = DataManager.get(getActivity());

		((AnalyticsApplication)getActivity().getApplicationContext()).sendTrackerInfo("FindALocationResults");

		if(mFacilities == null) {
			mDataManager.setFindALocationListener("ALL", this);
			// A return while still loading starts the lookup again, so the earlier dialog is
			// closed before the new one is shown.
			if (mAsyncProcessDialog != null && mAsyncProcessDialog.isShowing()) {
				mAsyncProcessDialog.dismiss();
			}
			mAsyncProcessDialog = AsyncProgressDialog.show(getActivity(), "", "");
			mLocationClient.determineLocation();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mAsyncProcessDialog != null && mAsyncProcessDialog.isShowing()) {
			mAsyncProcessDialog.dismiss();
		}
	}

	private void launchFindALocViewpager(ArrayList<Facility> facilities) {
		// The fetch callback can arrive after back was pressed or the fragment left its activity.
		// The transaction is skipped then, and one that arrives in the background is still made.
		if( !isAdded() || getActivity().isFinishing() ) {
			return;
		}
		Fragment fragment = null;
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		fragment = new FindALocationViewPager();
		// Replace removes whatever sits in the container first; the pager also gets whether the
		// location client holds a fix.
		transaction.replace(R.id.find_a_location_fragment_container, FindALocationViewPager.newInstance(facilities, mLocationClient.locationReady()));

		// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after the
		// activity has saved its state.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Keeps at most 25 facilities of each of the four known types, in fetched order, and drops any
	 * other type; for example 30 practices, 10 hospitals and 3 of an unknown type give 25
	 * practices and 10 hospitals, 35 in all. The counters start at zero and rise by one, so the !=
	 * 25 checks stop each type at exactly 25.
	 */
	private void sortFindALocFacilities() {
		int Practices = 0;
		int UrgentCares = 0;
		int Hospitals = 0;
		int Pharmacies = 0;

		ArrayList<Facility> facilities = new ArrayList<Facility>();

		for (int i = 0; i < mFacilities.size(); i++) {
			String type = mFacilities.get(i).getLocationType();
			
			if (type.equals("practice") && Practices != 25) {
				facilities.add(mFacilities.get(i));
				Practices++;
				
			} else if (type.equals("urgentcare") && UrgentCares != 25) {
				facilities.add(mFacilities.get(i));
				UrgentCares++;
			} else if (type.equals("hospital") && Hospitals != 25) {
				facilities.add(mFacilities.get(i));
				Hospitals++;
			} else if (type.equals("pharmacy") && Pharmacies != 25) {
				facilities.add(mFacilities.get(i));
				Pharmacies++;
			}
		}

		launchFindALocViewpager(facilities);
	}


	// ------------------------------
	// Find A Location Interface
	// ------------------------------
	@Override
	public void FindALocationFacilitiesFetched() {
		mFacilities = mDataManager.getFindALocationFacilities("ALL");
		
		if (mAsyncProcessDialog != null && mAsyncProcessDialog.isShowing()) {
			mAsyncProcessDialog.dismiss();
		}
		// Undoes the onStart registration under the same "ALL" key once the result has been read.
		mDataManager.resetFindALocationListener("ALL");

		if (mFacilities != null) {
			sortFindALocFacilities();
		} else {
			// A failed fetch still replaces the container with a pager, given a null list.
			launchFindALocViewpager(null);
		}
	}

	// ------------------------------
	// Location Interface
	// ------------------------------
	public void onLocationFetchedFinished() {
		// In current-location mode a client holding a fix has its connection closed; the
		// coordinates are then read from it for the request.
		if (LocationClient.usingCurrentLocation(getActivity()) && mLocationClient != null) {
			if (mLocationClient.locationReady()) {
				mLocationClient.destroyConnection();
			}
		}
		// The reply comes back through FindALocationFacilitiesFetched, since this fragment
		// registered under "ALL" in onStart.
		mDataManager.fetchFindALocationFacilities("locationSearch", 
				String.valueOf(mLocationClient.getLatitudeCoordinate()), String.valueOf(mLocationClient.getLongitudeCordinate()),
									"ALL");
	}
}
