/*
 * Shows facilities as clustered markers on a Google map, filtered by four type checkboxes and
 * ordered by distance. It starts from the list in its arguments; when online it also shows a
 * progress dialog, registers under "ALL" for facility results and, unless no-location mode is set,
 * asks for a position whose callback requests nearby facilities. Each list goes through
 * filterFacilities into four per-type lists, then updateFacilityList keeps the checked types,
 * sortFacilitiesByDistance orders them and asks the nested map for a callback, and onMapReady
 * clears, centres and fills the map. Checkbox changes rerun from updateFacilityList.
 */
package com.pririza.android.main.findalocation;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.pririza.android.R;
import com.pririza.android.listener.FindALocationListener;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.main.AnalyticsApplication;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.maps.MyClusterItem;
import com.pririza.android.model.Facility;
import com.pririza.android.util.NetWorkUtil;
import com.pririza.android.util.PermissionsUtil;
import com.pririza.android.web.DataManager;

import java.util.ArrayList;

public class FindALocationMapFragment extends SupportMapFragment implements CompoundButton.OnCheckedChangeListener, 
		OnMapReadyCallback, FindALocationListener, LocationFinishedListener, ClusterManager.OnClusterItemClickListener<MyClusterItem> {
	private static final String TAG = "UrgentCareMap";
	private static final String ARG_FACILITIES = "FACILITIES";
	private static final String ARG_MAP_TYPE = "ARG_MAP_TYPE";
	/**
	 * The map fragment nested in this fragment's layout; every getMapAsync call goes to it, not to
	 * this fragment's own map.
	 */
	SupportMapFragment mMapFragment;

	private DataManager mDataManager;
	private GoogleMap mMap;

	private ClusterManager<MyClusterItem> mClusterManager;
	private MyClusterItem mClickedClusterItem;
	/**
	 * Collects one hidden marker per facility added; the cluster manager draws what is visible.
	 */
	private ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	/**
	 * Holds the full list from arguments or fetch until updateFacilityList replaces it with the
	 * checked, distance-sorted subset that markers and click lookups use.
	 */
	private ArrayList<Facility> mFacilityList;

	/**
	 * Per-type lists refilled by filterFacilities; checkbox changes rebuild the shown list from
	 * these.
	 */
	private ArrayList<Facility> mFacilitiesHospital = new ArrayList<Facility>();
	private ArrayList<Facility> mFacilitiesUrgentCare = new ArrayList<Facility>();
	private ArrayList<Facility> mFacilitiesPractices = new ArrayList<Facility>();
	private ArrayList<Facility> mFacilitiesPharmacies = new ArrayList<Facility>();

	private Facility mClickedFacility;
	private LocationClient mLocationClient;
	private AsyncProgressDialog mDialog;

	private CheckBox mHospitalCheckBox;
	private CheckBox mUrgentCareCheckBox;
	private CheckBox mPracticeCheckbox;
	private CheckBox mPharmacyCheckBox;

	public static FindALocationMapFragment newInstance(ArrayList<Facility> facilities, String mapType) {
		FindALocationMapFragment fragment = new FindALocationMapFragment();
		Bundle args = new Bundle();

		args.putParcelableArrayList(ARG_FACILITIES, facilities);
		args.putString(ARG_MAP_TYPE, mapType);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mFacilityList = getArguments().getParcelableArrayList(ARG_FACILITIES);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view built by the superclass is not returned; this fragment's own layout, holding
		// the nested map and checkboxes, is used instead.
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_find_a_location_map, container, false);

		// The map lives inside this fragment's layout, so it is looked up among this fragment's
		// children.
		mMapFragment = (SupportMapFragment) getMapFragmentManager().findFragmentById(R.id.map);

		// Must run before filterFacilities below, whose updateFacilityList reads the checkbox
		// states.
		setCheckBoxes(v);

		if (!NetWorkUtil.checkInternetConnection(getActivity())) {
			Toast.makeText(getActivity(), "Please check internet connection and try again.", Toast.LENGTH_LONG).show();
			// The activity is finished, but this method still goes on to filter the list and
			// request the map.
			getActivity().finish();
		} else {
			mDialog = AsyncProgressDialog.show(getActivity(), "", "");
			mDataManager = DataManager.get(getActivity());
			mDataManager.setFindALocationListener("ALL", this);

			// In no-location mode no client is made, mLocationClient stays null and onMapReady
			// uses its default centre.
			if(!LocationClient.usingNoLocation(getActivity())) {
				mLocationClient = new LocationClient(getActivity());
				mLocationClient.setLocationListener(this);
				mLocationClient.determineLocation();
			}
		}

		// Shows the facilities passed in the arguments right away. A later fetch result replaces
		// them.
		filterFacilities();
		// filterFacilities has already called getMapAsync through sortFacilitiesByDistance, so
		// onMapReady can run twice here; it clears the map each time.
		mMapFragment.getMapAsync(this);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		((AnalyticsApplication)getActivity().getApplicationContext()).sendTrackerInfo("FindALocationMapFrament");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();

		// Every box leads to the same rebuild, since updateFacilityList reads all four boxes at
		// once.
		switch (id) {
		case R.id.practice_checkbox:
			updateFacilityList();

			break;
		case R.id.urgent_care_checkbox:
			updateFacilityList();

			break;
		case R.id.hospital_checkbox:
			updateFacilityList();

			break;
		case R.id.pharmacy_checkbox:
			updateFacilityList();

			break;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;

		// Each rerun after a filter change or fetch starts from an empty map, so markers from the
		// last list do not stay.
		mMap.clear();

		// Dismiss dialog if shown
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		// If there is a location, use it. Otherwise default to NC location
		if ( !LocationClient.usingNoLocation(getActivity()) && mLocationClient != null && mLocationClient.locationReady()) {
			LatLng currentLatLng = new LatLng(mLocationClient.getLatitudeCoordinate(), mLocationClient.getLongitudeCordinate());

			// With current-location mode and permission granted, the map's own location layer
			// marks the user; otherwise a custom marker is placed at the fix.
			if(LocationClient.usingCurrentLocation(getActivity()) && PermissionsUtil.checkLocationPermission(getActivity())) {
				mMap.setMyLocationEnabled(true);
			} else {
				// Add the current location icon of user to map at their location we found
				mMap.addMarker(new MarkerOptions()
						.position(currentLatLng)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location_icon))
						.title("Current Location"));
			}

			setClusterMarkers(currentLatLng);

		} else {
			// Default to North Carolina
			setClusterMarkers(new LatLng(35.2271, -80.8431));
		}
	}

	// ------------------------------
	// Find A Location Interface
	// ------------------------------
	@Override
	public void FindALocationFacilitiesFetched() {
		// The fetched list replaces the one from the arguments and is split anew by
		// filterFacilities.
		mFacilityList = mDataManager.getFindALocationFacilities("ALL");

		if(mFacilityList != null) {
			// Registration is undone only on success, so a null result leaves it in place.
			mDataManager.resetFindALocationListener("ALL");
			filterFacilities();
		} else {
			Toast.makeText(getActivity(), "Error loading facilities in map. Please try again.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLocationFetchedFinished() {
		// The coordinates are read before the connection may be closed below; the reply arrives in
		// FindALocationFacilitiesFetched.
		mDataManager.fetchFindALocationFacilities("locationSearch", 
				String.valueOf(mLocationClient.getLatitudeCoordinate()), String.valueOf(mLocationClient.getLongitudeCordinate()),
				"ALL");

		if (LocationClient.usingCurrentLocation(getActivity()) && mLocationClient != null) {
			if (mLocationClient.locationReady()) {
				mLocationClient.destroyConnection();
			}
		}
	}

	@Override
	public boolean onClusterItemClick(MyClusterItem item) {
		// Matched by title, which addItems set to the facility name; with duplicate names the
		// first in the shown list wins, and no match gives null.
		mClickedFacility = getClickedFac(item.getTitle());
		item.showMapInfo(getActivity(), mClickedFacility);
		// Returning false leaves the click unconsumed, so the default marker handling still runs.
		return false;
	}

	private FragmentManager getMapFragmentManager() {
		Log.d(TAG, "sdk: " + Build.VERSION.SDK_INT);
		Log.d(TAG, "release: " + Build.VERSION.RELEASE);
		FragmentManager fm;

		// The map is nested in this fragment's layout, so it is looked up among this fragment's
		// children on every API level.
		if(Build.VERSION.SDK_INT < 21) {
			Log.d(TAG, "using getChildFragmentManager");
			fm = getChildFragmentManager();
		} else {
			Log.d(TAG, "using getChildFragmentManager");
			fm = getChildFragmentManager();
		}

		return fm;
	}

	/**
	 * Refills the list for each type from mFacilityList, ignores any other type, then rebuilds the
	 * displayed list.
	 */
	private void filterFacilities() {
		// Cleared first so a second pass, after a fetch, does not duplicate entries.
		mFacilitiesHospital.clear();
		mFacilitiesUrgentCare.clear();
		mFacilitiesPractices.clear();
		mFacilitiesPharmacies.clear();
		for (int i = 0; i < mFacilityList.size(); i ++) {
			// Switching on a String throws NullPointerException for a null type; unknown types
			// match no case and are dropped.
			switch (mFacilityList.get(i).getLocationType()) {
			case "hospital":
				mFacilitiesHospital.add(mFacilityList.get(i));
				break;

			case "urgentcare":
				mFacilitiesUrgentCare.add(mFacilityList.get(i));
				break;

			case "practice":
				mFacilitiesPractices.add(mFacilityList.get(i));
				break;

			case "pharmacy":
				mFacilitiesPharmacies.add(mFacilityList.get(i));
				break;
			}
		}
		
		updateFacilityList();
	}

	private void updateFacilityList() {
		// A fresh list is built in fixed type order: hospitals, urgent care, practices,
		// pharmacies. setCheckBoxes checks only the hospital box in code, so at first only
		// hospitals appear unless the layout checks others.
		mFacilityList = new ArrayList<Facility>();
		if(mHospitalCheckBox.isChecked()) {
			mFacilityList.addAll(mFacilitiesHospital);
		}

		if(mUrgentCareCheckBox.isChecked()) {
			mFacilityList.addAll(mFacilitiesUrgentCare);
		}

		if(mPracticeCheckbox.isChecked()) {
			mFacilityList.addAll(mFacilitiesPractices);
		}

		if(mPharmacyCheckBox.isChecked()) {
			mFacilityList.addAll(mFacilitiesPharmacies);
		}

		sortFacilitiesByDistance();
	}

	/**
	 * Selection sort: for each position i it finds the nearest facility from i onward and moves it
	 * to i with remove and add. The strict > keeps the earlier of equal distances. Example:
	 * distances 5, 2, 9 become 2, 5, 9 after i = 0, and i = 1 leaves them. An empty or one-entry
	 * list skips the loop.
	 */
	private void sortFacilitiesByDistance() {
		ArrayList<Facility> sortedList = new ArrayList<Facility>();
		sortedList.addAll(mFacilityList);
		
		for (int i = 0; i < mFacilityList.size() - 1; i++) {
			double d = sortedList.get(i).getDistance();
			Facility purge = sortedList.get(i);
			
			for (int j = i + 1; j < mFacilityList.size(); j++) {
				if (d > sortedList.get(j).getDistance()) {
					purge = sortedList.get(j);
					d = purge.getDistance();
				}
			}
			sortedList.remove(purge);
			sortedList.add(i, purge);
		}
		
		// The sorted order is copied back into the same list object.
		mFacilityList.clear();
		mFacilityList.addAll(sortedList);

		// Ends every rebuild by asking for the map, so onMapReady redraws with the new list.
		mMapFragment.getMapAsync(this);
	}

	private void setClusterMarkers(LatLng latLng) {
		// Centres on the given point at zoom level 8 before the markers are added and the view is
		// checked.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8f));

		// Initialize cluster manager and project on map
		mClusterManager = new ClusterManager<MyClusterItem>(getActivity(), mMap);
		// Camera idle events let the cluster manager regroup markers after zooming, and routing
		// marker clicks to it is what makes onClusterItemClick fire.
		mMap.setOnCameraIdleListener(mClusterManager);
		mMap.setOnMarkerClickListener(mClusterManager);
		mClusterManager.setOnClusterItemClickListener(this);

		addItems();

		// Checks only the area visible after the move above, so facilities farther away count as
		// not displayed.
		if(!atLeastOneMarkerDisplayed()) {
			Toast.makeText(getActivity(), "No locations nearby. Please zoom out.", Toast.LENGTH_LONG).show();
		}
		
		mMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
	}

	// Adds facilities to map cluster items
	private void addItems() {
		for (int i = 0; i < mFacilityList.size(); i++) {
			Facility facility = mFacilityList.get(i);
			LatLng latLng = new LatLng(facility.getLatitude(), facility.getLongitude());
			String title = facility.getName();
			String snippet = facility.getPrimaryOfficeAddressLine1() + "\n" + facility.getCityStateZip();

			Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).title(title).snippet(snippet).visible(false));
			mMarkers.add(marker);

			// The name passed here as title is what getClickedFac later matches against facility
			// names.
			MyClusterItem offsetItem = new MyClusterItem(facility.getLatitude(), facility.getLongitude(), snippet, title);
			mClusterManager.addItem(offsetItem);
		}
	}

	// Checks if there is at least one marker displayed after checking facilities
	private boolean atLeastOneMarkerDisplayed() {
		LatLngBounds curScreen = mMap.getProjection().getVisibleRegion().latLngBounds;

		for (int i = 0; i < mFacilityList.size(); i++) {
			Facility facility = mFacilityList.get(i);

			if (curScreen.contains(new LatLng(facility.getLatitude(), facility.getLongitude()))) {
				return true;
			}
		}

		return false;
	}

	// Gets clicked marker info facility
	private Facility getClickedFac(String title) {
		for (int i = 0; i < mFacilityList.size(); i++) {
			Facility facility = mFacilityList.get(i);

			if (title.equals(facility.getName())) {
				return facility;
			}
		}

		return null;
	}

	// Sets filter checkboxes and listeners
	private void setCheckBoxes(View v) {
		mHospitalCheckBox = (CheckBox) v.findViewById(R.id.hospital_checkbox);
		mPracticeCheckbox = (CheckBox) v.findViewById(R.id.practice_checkbox);
		mUrgentCareCheckBox = (CheckBox) v.findViewById(R.id.urgent_care_checkbox);
		mPharmacyCheckBox = (CheckBox) v.findViewById(R.id.pharmacy_checkbox);

		// Checked before the listeners are attached, so this does not fire onCheckedChanged before
		// any list exists.
		mHospitalCheckBox.setChecked(true);
		mHospitalCheckBox.setOnCheckedChangeListener(this);
		mPracticeCheckbox.setOnCheckedChangeListener(this);
		mUrgentCareCheckBox.setOnCheckedChangeListener(this);
		mPharmacyCheckBox.setOnCheckedChangeListener(this);
	}
}
