/*
 * Shows the facilities passed in its arguments as clustered markers on a Google map. onCreateView
 * asks the nested map fragment for its map. onMapReady then either starts a location lookup or,
 * when no location is in use, goes straight to setUpCluster with fixed default coordinates. When
 * the lookup ends with a position, the map marks that spot, centers on it and builds the clusters;
 * without a position no markers are added. setUpCluster wires a ClusterManager into the map's
 * camera and marker listeners, fills it from mFacilityList and warns when no facility lies inside
 * the visible area.
 */
package com.pririza.android.main.waittimes;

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
import com.google.android.gms.maps.Projection;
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

public class WaitTimesMapFragment extends SupportMapFragment implements OnMapReadyCallback, LocationFinishedListener, ClusterManager.OnClusterItemClickListener<MyClusterItem> {

    private GoogleMap mMap;
    private LocationClient mLocationClient;
    /**
     * The map handed to onMapReady comes from getMapAsync on this nested fragment.
     */
    SupportMapFragment mMapFragment;
    private Facility mClickedFacility;
    /**
     * Read from the arguments in onCreate. Every marker, visibility check and click lookup
     * iterates it, so the fragment must be created through newInstance.
     */
    private ArrayList<Facility> mFacilityList;
    private ClusterManager<MyClusterItem> mClusterManager;
    private static final String ARG_FACILITIES = "FACILITIES";
    private static final String TAG = "WaitTimesMapFragment";

    public WaitTimesMapFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the list through the argument bundle, so onCreate can read it again when the fragment
     * is recreated.
     */
    public static WaitTimesMapFragment newInstance(ArrayList<Facility> facilityList) {
        WaitTimesMapFragment fragment = new WaitTimesMapFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FACILITIES, facilityList);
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
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map_facilities, container, false);
        // The nested map fragment is found through the child fragment manager and must be declared
        // in fragment_map_facilities; the map itself arrives later in onMapReady.
        mMapFragment = (SupportMapFragment) getMapFragmentManager().findFragmentById(R.id.base_map);
        mMapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AnalyticsApplication)getActivity().getApplicationContext()).sendTrackerInfo("WaitTimesMapFragment");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        //If user is using location
        if (!LocationClient.usingNoLocation(getActivity())) {
            // The location client is created only on this path, so onLocationFetchedFinished is
            // called only when a location is in use.
            mLocationClient = new LocationClient(getActivity());
            mLocationClient.setLocationListener(this);
            mLocationClient.determineLocation();
        } else {
            // No location in use: center the clusters on a default position
            LatLng primPos = new LatLng(35.2271, -80.8431);
            // The camera moves to the fixed default at zoom 8, and the clusters are built with no
            // location marker.
            setUpCluster(primPos);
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
    public boolean onClusterItemClick(MyClusterItem item) {
        // Gets the first facility whose name equals the marker title, or null if none matches;
        // that result goes to showMapInfo as is.
        mClickedFacility = getClickedFac(item.getTitle());
        item.showMapInfo(getActivity(), mClickedFacility);
        // Returning false leaves the click unconsumed, so the map's default marker handling still
        // runs.
        return false;
    }

    @Override
    public void onLocationFetchedFinished() {
        // Without a ready location nothing is drawn: no marker, no camera move and no clusters.
        if (mLocationClient.locationReady()) {

            LatLng locationpicked = new LatLng(mLocationClient.getLatitudeCoordinate(), mLocationClient.getLongitudeCordinate());

            //Checks for Permissions before making call to mMap.setMyLocationEnabled(true)
            if (LocationClient.usingCurrentLocation(getActivity()) && PermissionsUtil.checkLocationPermission(getActivity())) {
                    // The built-in location layer is used only for the device's current position
                    // when permission is granted. Any other chosen position, or no permission,
                    // gets a marker with a custom icon instead.
                    mMap.setMyLocationEnabled(true);
            } else {
                mMap.addMarker(new MarkerOptions().position(locationpicked).icon( BitmapDescriptorFactory.fromResource(R.drawable.current_location_icon))
                        .title("Current Location"));
            }
            setUpCluster(locationpicked);
        }

        // Runs after the clusters are built and releases the location connection once a
        // current-location fix is in hand.
        if (LocationClient.usingCurrentLocation(getActivity())) {
            if (mLocationClient != null ) {
                if(mLocationClient.locationReady()) {
                    mLocationClient.destroyConnection();
                }
            }
        }
    }

    /**
     * Returns the child fragment manager on every SDK level, logging the SDK level and release
     * first.
     */
    private FragmentManager getMapFragmentManager(){
        FragmentManager fragmentManager = null;

        Log.d(TAG,"sdk: "+ Build.VERSION.SDK_INT);
        Log.d(TAG,"release: "+ Build.VERSION.RELEASE);

        if (Build.VERSION.SDK_INT < 21) {
            Log.d(TAG,"using getFragmentManager");
            fragmentManager = getChildFragmentManager();
        }
        else {
            Log.d(TAG,"using getChildFragmentManager");
            fragmentManager = getChildFragmentManager();
        }

        return fragmentManager;
    }

    private void setUpCluster(LatLng primPos) {

        // A null position skips the camera move and leaves the map at its current view; otherwise
        // the camera jumps to the position at zoom 8.
        if (primPos != null) {

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(primPos, 8));
        }

        // Initialize the manager with the context and the map.
        mClusterManager = new ClusterManager<MyClusterItem>(getActivity(), mMap);

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        mMap.setOnCameraIdleListener(mClusterManager);
        // The cluster manager now receives camera-idle events, which let it regroup markers after
        // each move, and marker taps, which it passes to onClusterItemClick for single items.
        mMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setOnClusterItemClickListener(this);

        // Add cluster items (markers) to the cluster manager.
        addItemsToClusterManager();

        // If no marker is currently on the screen give a toast.
        if (!atLeastOneMarkerDisplayed()) {
            // Shown when no facility lies inside the map's visible bounds at this point.
            Toast.makeText(getActivity(), "No locations nearby. Please zoom out.", Toast.LENGTH_LONG).show();
        }

        //Lat Lng of the center of the map user is seeing
        LatLng centerpos = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter();

    }

    private void addItemsToClusterManager() {
        // Each facility becomes one cluster item at its coordinates, carrying its name and its two
        // address lines joined by a newline.
        for (int i = 0; i < mFacilityList.size(); i++) {
            //GET FACILITY
            Facility f = mFacilityList.get(i);

            //get Facilities name
            String facName = f.getName();

            //get Facilities Location and Address
            String addressLine1 = f.getPrimaryOfficeAddressLine1();
            String address = addressLine1 + "\n" + f.getCityStateZip();

            MyClusterItem marker = new MyClusterItem(f.getLatitude(), f.getLongitude(), address, facName);

            // Add marker to Cluster Manager
            mClusterManager.addItem(marker);
        }
    }

    private boolean atLeastOneMarkerDisplayed() {
        // Get the current Map "Projection" - extents, Lat/Long etc
        Projection projection = mMap.getProjection();
        // Get the current Map view bounds
        LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
        // Then for each facility, work out if its on the screen somewhere
        for ( int i = 0; i<mFacilityList.size(); i++) {
            // Stops at the first facility inside the visible bounds; an empty list returns false.
            double lat = mFacilityList.get(i).getLatitude();
            double lon = mFacilityList.get(i).getLongitude();
            LatLng pos = new LatLng(lat, lon);
            // Return to the caller as soon as we get a match
            if (bounds.contains(pos)) {return true;
            }
        }
        // If we get here then there were none at this Zoom level
        return false;
    }

    private Facility getClickedFac(String title) {

        for (int i=0; i < mFacilityList.size(); i++){
            Facility fac = mFacilityList.get(i);

            // Names are compared exactly and case-sensitively; with duplicate names the earliest
            // facility in the list wins.
            if (title.equals(fac.getName())){
                return fac;
            }
        }
        return null;
    }

}
