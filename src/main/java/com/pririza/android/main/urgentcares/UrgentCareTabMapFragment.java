/*
 * Plots the facilities passed in the arguments as clustered markers on a map. onCreateView
 * inflates a layout that holds a nested SupportMapFragment and asks it for the map asynchronously.
 * onMapReady then either starts a location lookup, which ends in onLocationFetchedFinished, or
 * uses fixed coordinates. Both paths end in setUpCluster, which positions the camera, creates a
 * ClusterManager, routes the map's camera and marker events to it and adds one item per facility.
 * A tapped item is mapped back to its facility by title.
 */
package com.pririza.android.main.urgentcares;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.pririza.android.R;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.main.AnalyticsApplication;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.maps.MyClusterItem;
import com.pririza.android.model.Facility;
import com.pririza.android.util.PermissionsUtil;

import java.util.ArrayList;

/**
 * A simple {@link SupportMapFragment} subclass. Use the {@link UrgentCareTabMapFragment#newInstance} factory method to create an
 * instance of this fragment.
 */
public class UrgentCareTabMapFragment extends SupportMapFragment implements OnMapReadyCallback,
        LocationFinishedListener,
        ClusterManager.OnClusterItemClickListener<MyClusterItem> {

    /**
     * Bundle key written by newInstance and read in onCreate.
     */
    private static final String ARG_FACILITIES = "ARG_FACILITIES";

    /**
     * addItems, getClickedFac and atLeastOneMarkerDisplayed all dereference this list, so it must
     * be present in the arguments.
     */
    private ArrayList<Facility> mFacilityList;
    private GoogleMap mMap;
    LocationClient mLocationClient;
    /**
     * Last tapped facility; null when no facility name matches the item title.
     */
    private Facility mClickedFacility;
    private static final String TAG = "UrgentCareMap";
    /**
     * Replaced by a new manager on each setUpCluster call.
     */
    private ClusterManager<MyClusterItem> mClusterManager;

    public static UrgentCareTabMapFragment newInstance(ArrayList<Facility> facilities) {
        UrgentCareTabMapFragment fragment = new UrgentCareTabMapFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FACILITIES, facilities);
        fragment.setArguments(args);
        return fragment;
    }

    public UrgentCareTabMapFragment() {
        // Required empty public constructor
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
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // The returned view is this inflated layout, which hosts the nested map named base_map;
        // the view from super is not used.
        View v = inflater.inflate(R.layout.fragment_map_facilities, container, false);

        // getMapAsync calls onMapReady on this fragment once the nested map is available.
        SupportMapFragment mapFragment = ((SupportMapFragment) getMapFragmentManager().findFragmentById(R.id.base_map));
        mapFragment.getMapAsync(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen to the application's tracker; the cast requires the application
        // class to be AnalyticsApplication.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplicationContext();
        application.sendTrackerInfo("UrgentCareTabMapFragment");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // When a location mode is in use, cluster setup waits for the location callback; otherwise
        // the camera centers on fixed coordinates.
        if (LocationClient.usingNoLocation(getActivity()) == false) {
            mLocationClient = new LocationClient(getActivity());
            mLocationClient.setLocationListener(this);
            mLocationClient.determineLocation();
        } else {
            LatLng latLng = new LatLng(35.2271, -80.8431);
            setUpCluster(latLng);
        }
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
    public void onLocationFetchedFinished() {
        // With a fix, current-location mode plus permission shows the map's own location layer;
        // any other mode gets a custom marker at the resolved point. Without a fix,
        // setUpCluster(null) leaves the camera where it is.
        if (mLocationClient.locationReady() == true) {
            LatLng loc = new LatLng(mLocationClient.getLatitudeCoordinate(),
                    mLocationClient.getLongitudeCordinate());

            if (LocationClient.usingCurrentLocation(getActivity()) && PermissionsUtil.checkLocationPermission(getActivity()))
                mMap.setMyLocationEnabled(true);
            else {
                mMap.addMarker(new MarkerOptions().position(loc)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.current_location_icon))
                        .title("Current Location"));

            }

            setUpCluster(loc);
        } else
            setUpCluster(null);

        // In current-location mode the connection is closed once the fix is ready.
        boolean usingLoc = LocationClient.usingCurrentLocation(getActivity());
        if (usingLoc == true && mLocationClient != null && mLocationClient.locationReady() == true) {
            mLocationClient.destroyConnection();
        }
    }

    @Override
    public boolean onClusterItemClick(MyClusterItem clickedItem) {
        // Items are matched by facility name, so with duplicate names the first in the list wins;
        // returning false keeps the map's default marker handling.
        mClickedFacility = getClickedFac(clickedItem.getTitle());
        clickedItem.showMapInfo(getActivity(), mClickedFacility);
        return false;
    }

    private FragmentManager getMapFragmentManager() {
        FragmentManager tempFm;
        Log.d(TAG, "sdk: " + android.os.Build.VERSION.SDK_INT);
        Log.d(TAG, "release: " + android.os.Build.VERSION.RELEASE);
        // Below API 21 the nested map is looked up through getFragmentManager; from 21 on, through
        // the child fragment manager.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            Log.d(TAG, "using getFragmentManager");
            tempFm = getFragmentManager();
        } else {
            Log.d(TAG, "using getChildFragmentManager");
            tempFm = getChildFragmentManager();
        }
        return tempFm;
    }

    private void setUpCluster(LatLng latLng) {
        if (latLng != null) {
            // Zoom level 8; a null position skips the move.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8f));
        }


        // Initialize the manager with the context and the map.
        mClusterManager = new ClusterManager<MyClusterItem>(getActivity(), mMap);

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        mMap.setOnCameraIdleListener(mClusterManager);
        // The cluster manager receives camera-idle events to regroup markers and marker clicks to
        // dispatch onClusterItemClick.
        mMap.setOnMarkerClickListener(mClusterManager);

        mClusterManager.setOnClusterItemClickListener(this);

        // Add cluster items (markers) to the cluster manager.
        addItems();

        // Checked against the visible region after the camera move, so it reflects the new view.
        if (!atLeastOneMarkerDisplayed())
            Toast.makeText(getActivity(), "No locations nearby. Please zoom out.",
                    Toast.LENGTH_LONG).show();

        LatLng currentView = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
    }

    private void addItems() {
        // An empty list shows this toast, and the loop below adds nothing.
        if(mFacilityList.size() == 0) {
            Toast.makeText(getActivity(), "Error displaying facilities. Please try again.", Toast.LENGTH_SHORT).show();
        }

        for (int i = 0; i < (mFacilityList.size()); i++) {
            Facility aFac = mFacilityList.get(i);
            String title = aFac.getName();
            // Two-line snippet: first address line, then city, state and zip.
            String snippet = aFac.getPrimaryOfficeAddressLine1() + "\n" + aFac.getCityStateZip();

            MyClusterItem offsetItem = new MyClusterItem(aFac.getLatitude(), aFac.getLongitude(),
                    snippet, title);

            mClusterManager.addItem(offsetItem);
        }

    }

    /**
     * Linear search by exact name; returns null when nothing matches.
     */
    private Facility getClickedFac(String clickedString) {
        for (int i = 0; i < mFacilityList.size(); i++) {
            Facility aFac = mFacilityList.get(i);
            if (clickedString.equals(aFac.getName())) {
                return aFac;
            }
        }
        return null;
    }

    private boolean atLeastOneMarkerDisplayed() {
        boolean atLeastOne = false;
        // Stops at the first facility inside the visible bounds.
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        for (int i = 0; i < mFacilityList.size(); i++) {
            Facility aFac = mFacilityList.get(i);
            LatLng loc = new LatLng(aFac.getLatitude(),
                    aFac.getLongitude());
            if (bounds.contains(loc)) {
                atLeastOne = true;
                break;
            }
        }
        return atLeastOne;
    }
}
