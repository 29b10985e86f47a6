/*
 * Shows one sorted list of facilities with wait times inside a pager, either from facilities
 * passed in through its arguments or by fetching them. A fetch takes two asynchronous hops.
 * fetchFacilities registers this fragment with LocationClient and DataManager, and LocationClient
 * calls back onLocationFetchedFinished with coordinates. That asks DataManager for facilities
 * under mSortType, and DataManager calls back WaitTimesFacilitiesFetched, which fills the list or
 * shows an error text. Both listeners are cleared in onDestroyView, and tapping a row opens a
 * detail fragment on top of the activity's fragment container.
 */
package com.pririza.android.main.waittimes;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririza.android.R;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.listener.WaitTimesListener;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.main.Constants;
import com.pririza.android.main.LocationDetailFragment;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Facility;
import com.pririza.android.web.DataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WaitTimesViewPagerFragment extends Fragment implements LocationFinishedListener, WaitTimesListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	private static final String ARG_FAC = "ARG_FAC";
	private static final String ARG_SORT_TYPE = "ARG_SORT_TYPE";
	private static final String ARG_SHOW_DISTANCE_BOOL = "ARG_SHOW_DISTANCE_BOOL";
	/**
	 * Created lazily in fetchFacilities; it stays null when facilities came from the arguments,
	 * which onDestroyView checks for.
	 */
	DataManager mDataManager;
	private ArrayList<Facility> mFacilities;
	private AsyncProgressDialog mDialog;
	/**
	 * Key under which DataManager stores this page's listener and results, so pages with different
	 * sort types fetch independently.
	 */
	private String mSortType = null;
	private boolean mShowDistance = false;
	private SwipeRefreshLayout mPtrListView;
	private LocationClient mLocationClient;
	/**
	 * Root view kept so FacilityFetchError can find the empty-list text view.
	 */
	private View mTopView = null;
	private TextView mRefreshTimeStampText;
	private ListView mWaitTimesListView;
	
	/**
	 * Packs the sort type, preset facilities and distance flag into the argument bundle, which
	 * onCreate reads back; a null or empty list makes onCreateView fetch instead.
	 */
	public static WaitTimesViewPagerFragment newInstance(String sortType, ArrayList<Facility> facilities, boolean showDistance) {
		WaitTimesViewPagerFragment fragment = new WaitTimesViewPagerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SORT_TYPE, sortType);
		args.putParcelableArrayList(ARG_FAC, facilities);
		args.putBoolean(ARG_SHOW_DISTANCE_BOOL, showDistance);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if(getArguments() != null) {
			mSortType = getArguments().getString(ARG_SORT_TYPE);
			mFacilities = getArguments().getParcelableArrayList(ARG_FAC);
			mShowDistance = getArguments().getBoolean(ARG_SHOW_DISTANCE_BOOL);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_viewpager_list, container, false);
		mTopView = v;
		mPtrListView = (SwipeRefreshLayout) mTopView.findViewById(R.id.viewpager_base_list_fragment_pull_to_refresh);
		mPtrListView.setOnRefreshListener(this);
		
		mWaitTimesListView = (ListView) v.findViewById(R.id.viewpager_base_fragment_listview);
		mWaitTimesListView.setOnItemClickListener(this);
		mRefreshTimeStampText = (TextView) v.findViewById(R.id.refresh_time_text);
		
		// With nothing preset, fetch behind a blocking progress dialog; otherwise show the preset
		// list at once without waiting for location or network.
		if(mFacilities == null || mFacilities.size() == 0) {
			fetchFacilities(false);
		} else {
			setAdapter();
		}
		return v;
	}
	
	@Override
	public void onDestroyView() {
		// Detach both callbacks so a location update or finished fetch arriving later does not
		// touch views that are gone.
		if(mLocationClient != null) {
			mLocationClient.setLocationListener(null);
		}
		if(mDataManager != null) {
			mDataManager.resetWaitTimesListener(mSortType);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onRefresh() {
		// A pull-to-refresh already shows its own spinner, so the fetch runs without the progress
		// dialog.
		fetchFacilities(true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onItemClick(parent, view, position);
	}
	
	@Override
	public void onLocationFetchedFinished() {
		// In current-location mode the connection is closed once a fix is in, so later updates do
		// not start more fetches. The fetch below still runs with whatever coordinates the client
		// holds, 0 and 0 if the connection failed before any fix.
		if(LocationClient.usingCurrentLocation(getActivity())) {
			if(mLocationClient != null && mLocationClient.locationReady()) {
				mLocationClient.destroyConnection();
			}
		}
		mDataManager.fetchWaitTimesFacilities("waitTime", String.valueOf(mLocationClient.getLatitudeCoordinate()),
				String.valueOf(mLocationClient.getLongitudeCordinate()), mSortType);
	}
	
	@Override
	public void WaitTimesFacilitiesFetched() {
		// Stops whichever indicator started the fetch, the swipe spinner from onRefresh or the
		// dialog from a first load.
		mPtrListView.setRefreshing(false);
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mFacilities = mDataManager.getWaitTimesFacilities(mSortType);
		// A non-empty result releases the listener and shows the list; an empty or null result
		// clears the list and shows the retry message.
		if(mFacilities != null && mFacilities.size() !=0) {
			mDataManager.resetWaitTimesListener(mSortType);
			setAdapter();
		} else {
			FacilityFetchError();
		}
	}
	
	void onItemClick(AdapterView<?> parent, View view, int position) {
		// The position indexes mFacilities directly, matching the order the adapter was built from
		// in setAdapter.
		Facility facility = mFacilities.get(position);
		Fragment detailFrag = LocationDetailFragment.newInstance(facility);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Added rather than replaced, so this list stays underneath and the back stack entry
		// returns to it on Back.
		ft.add(R.id.fragment_container, detailFrag);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void fetchFacilities(boolean isBackground) {
		// Only a first load shows the dialog; refreshes rely on the swipe spinner.
		if(!isBackground) {
			mDialog = AsyncProgressDialog.show(getActivity(), "", "");
		}
		if(mDataManager == null) {
			mDataManager = DataManager.get(getActivity());
		}
		if(mLocationClient == null) {
			mLocationClient = new LocationClient(getActivity());
		}
		// Listeners are registered before determineLocation because in specified- and no-location
		// modes it calls back synchronously within that call.
		mLocationClient.setLocationListener(this);
		mDataManager.setWaitTimesListener(mSortType, this);
		mLocationClient.determineLocation();
	}
	
	private void setAdapter() {
		// Twelve-hour clock with an AM/PM marker, so 2:05:09 in the afternoon shows as "02:05:09
		// PM".
		String currentTime = new SimpleDateFormat("hh:mm:ss a").format(new Date());
		mRefreshTimeStampText.setText(getResources().getString(R.string.updated) + " " + currentTime);
		// The adapter gets an array copy for its item count, while getView reads each row from
		// mFacilities by position.
		SummaryAdapter adapter = new SummaryAdapter(mPtrListView.getContext(), R.layout.row_wait_time, mFacilities.toArray(new Facility[mFacilities.size()]));
		mWaitTimesListView.setAdapter(adapter);
	}
	
	private class SummaryAdapter extends ArrayAdapter<Facility> {
		public SummaryAdapter(Context context, int resource, Facility[] facilities) {
			super(context, resource, facilities);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the list offers one and inflates a new row only
			// otherwise.
			if(v == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_wait_time, null);
			}
			
			Facility facility = mFacilities.get(position);
			TextView text = (TextView) v.findViewById(R.id.wait_time_facility_text);
			text.setText(facility.getName());
			text.setFocusable(false);
			text = (TextView) v.findViewById(R.id.wait_time_distance_text);
			// Distance shows only when it is positive, no-location mode is off and this page was
			// created with showDistance; otherwise the text is blanked so a recycled row keeps no
			// old value.
			if(facility.getDistance() > 0 && !LocationClient.usingNoLocation(getContext()) && mShowDistance) {
				text.setText(Constants.distanceFormat.format(facility.getDistance()));
			} else {
				text.setText("");
			}
			
			ImageView icon = (ImageView) v.findViewById(R.id.wait_time_facility_icon);
			icon.setImageResource(facility.getLocationTypeIcon());
			
			text = (TextView) v.findViewById(R.id.wait_time_text);
			
			// Converts dp to pixels with rounding, so at density 1.5, 20 dp gives (int)30.5 = 30
			// px and 10 dp gives 15 px.
			final float scale = getActivity().getResources().getDisplayMetrics().density;
			int paddingTop = 0;
			int paddingLeft = (int) (20 * scale + 0.5f);
			
			//"1" marks a closed facility
			if(facility.getWaitTimeIsClosed() != null && facility.getWaitTimeIsClosed().contentEquals("1")) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,32);
				text.setText("Closed");
				text = (TextView) v.findViewById(R.id.wait_time_hours_label);
				text.setVisibility(View.INVISIBLE);
				text = (TextView) v.findViewById(R.id.wait_time_mins_label);
				text.setVisibility(View.INVISIBLE);
			}
			//normal wait time
			else if(facility.getWaitTime() != null && facility.getWaitTime().length() > 0) {
				text.setSingleLine(true);
				text.setMaxLines(1);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,40);
				
				text.setText(facility.getWaitTime());
				text = (TextView) v.findViewById(R.id.wait_time_hours_label);
				text.setVisibility(View.VISIBLE);
				text = (TextView) v.findViewById(R.id.wait_time_mins_label);
				text.setVisibility(View.VISIBLE);
			}
			//less than 15 min wait time
			else {
				paddingTop = (int)(10* scale + 0.5f);
				text.setSingleLine(false);
				text.setMaxLines(2);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
				
				text.setText("LESS THAN 15 MINUTES");
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				text.setPadding(paddingLeft,paddingTop, 0, 0);
				text = (TextView) v.findViewById(R.id.wait_time_hours_label);
				text.setVisibility(View.INVISIBLE);
				text = (TextView) v.findViewById(R.id.wait_time_mins_label);
				text.setVisibility(View.INVISIBLE);
			}
			
			// Odd positions get light gray and even ones white; both branches set a color, so a
			// recycled row never keeps the wrong one.
			if(position %2 == 1) {
				v.setBackgroundColor(Color.rgb(238, 238, 238));
			} else {
				v.setBackgroundColor(Color.rgb(255, 255, 255));
			}
			return v;
		}
	}
	
	private void FacilityFetchError() {
		// Removing the adapter leaves the list empty, so the layout's android.R.id.empty view can
		// show the message.
		mWaitTimesListView.setAdapter(null);
		TextView empty = (TextView) mTopView.findViewById(android.R.id.empty);
		empty.setText("No Data Available. Please try again.");
	}
}
