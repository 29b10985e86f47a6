/*
 * Shows one entity's location on a map with a custom pin, an open info window and a tap-through to
 * navigation. newInstance puts the Entity into the arguments and onCreate reads it back.
 * onCreateView inflates or reuses a static cached layout that holds a title bar and a nested map
 * fragment with id map. Each onResume calls setUpMapIfNeeded, which either requests the map
 * asynchronously, so that onMapReady draws it, or redraws at once when mMap is already held.
 * onDestroyView removes the nested map fragment and clears mMap and sView, so the next view starts
 * from scratch.
 */
package com.pririza.android.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pririza.android.R;
import com.pririza.android.maps.MapInfoAdapter;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Entity;

public class LocationDetailMapFragment extends SupportMapFragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Holds the inflated layout while the fragment's view exists; cleared in onDestroyView so the
     * view hierarchy and its Activity are not kept alive.
     */
    private static View sView;
    /**
     * Key for the Parcelable entity in the arguments bundle; newInstance writes it and onCreate
     * reads it.
     */
    private static final String ARG_FAC = "ARG_FAC";
    private static final String TAG = "FindALocationMapFragmen";

    @BindView(R.id.title_text) TextView mTitleText;
    @BindView(R.id.title_back_button) ImageView mBackButton;

    private GoogleMap mMap;
    private Entity mEntity;

    public static LocationDetailMapFragment newInstance(Entity entity, boolean isDoctorEntity) {

        LocationDetailMapFragment fragment = new LocationDetailMapFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_FAC, entity);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mEntity = getArguments().getParcelable(ARG_FAC);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater,container,savedInstanceState);

        // if the view is already cached, remove from parent first where it is really there
        if (sView != null) {
            // Because sView is static, a view from an earlier instance can still be attached to
            // its old parent, and a view with a parent cannot be returned as a new fragment view
            // until it is detached.
            ViewGroup parent = (ViewGroup) sView.getParent();
            if (parent != null) {
                parent.removeView(sView);
            }
        }

        // inflate the view
        try {

            // If this throws, sView keeps any view still cached, and that view is rebound and
            // returned.
            sView = inflater.inflate(R.layout.fragment_location_detail_map, container, false);

        } catch(InflateException e) {
            // map is already there, just return view by caching
        }

        // Binding runs against sView whether it was just inflated or reused, so mTitleText and
        // mBackButton always point into the hierarchy that is returned.
        ButterKnife.bind(this,sView);

        mTitleText.setText("Location details");
        mBackButton.setOnClickListener(this);

        return sView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.v(TAG, "Map is valid");
        mMap = googleMap;
        // The info window adapter is built from the activity's inflater, so the fragment must be
        // attached when the map arrives.
        mMap.setInfoWindowAdapter(new MapInfoAdapter(getActivity().getLayoutInflater()));
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // mEntity is null when no arguments were given, and then no marker is drawn.
        if (mEntity != null) {
            showEntityOnMap();
        }
    }

    private void setUpMapIfNeeded() {
        // mMap is null on the first resume and after onDestroyView; then the nested map fragment
        // is found by id and asked for the map, and onMapReady finishes the drawing later.
        if (mMap == null) {
            ((SupportMapFragment) getMapFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        } else {
            Log.v(TAG,"Map was already valid");

            if (mEntity != null) {
                showEntityOnMap();
            }
        }
    }

    private void showEntityOnMap() {

        if (mMap != null) {

            // These placeholder position and texts remain only if mEntity is null, and both
            // callers check for that before calling.
            LatLng latLng = new LatLng(35.22833, -80.859482);
            String title = "Here";
            String snippet = "It all happens here.";

            if (mEntity != null) {

                latLng = new LatLng(mEntity.getLatitude(),mEntity.getLongitude());
                // A Doctor is titled by its primary office group name; any other entity by its
                // name.
                title = mEntity instanceof Doctor ? ((Doctor)mEntity).getPrimaryOfficeGroupName1() : mEntity.getName();
                // The snippet has three lines: street line, city/state/zip line and a tap hint.
                snippet = mEntity.getPrimaryOfficeAddressLine1() + "\n" + mEntity.getCityStateZip() +  "\n(click for directions)";
            }

            // Clearing first means that redrawing on each resume leaves exactly one pin on the
            // map.
            mMap.clear();
            final Marker marker = mMap.addMarker(new MarkerOptions().position(latLng)
                    .title(title)
                    .snippet(snippet)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.map_pin)));

            if (mEntity != null) {

                // The navigation target is address line one followed by a space and the zip code.
                final String fullAddress = mEntity.getPrimaryOfficeAddressLine1() + " " + mEntity.getZip();

                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker arg0) {

                        // The address is URL-encoded into a navigation query, so spaces become
                        // %20. If no app can handle the intent, the error is logged and the tap
                        // does nothing more.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + Uri.encode(fullAddress) ));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "Could not open directions", e);
                        }
                    }
                });
            }

            // Move camera to facility but show map below as opposed to centered
            LatLng latLngNM = new LatLng(latLng.latitude + 0.005, latLng.longitude);

            // For example, a pin at latitude 35.000 gives a camera centre of 35.005 at zoom 12,
            // which places the pin below the middle of the screen.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngNM, 12));

            // Automatically show info window for selected facility
            marker.showInfoWindow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the pin is redrawn each time the map is already held.
        setUpMapIfNeeded();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Removing the nested map fragment lets the next onCreateView inflate the layout
            // again. The empty catch below drops the IllegalStateException that a commit can raise
            // once the host state has been saved.
            Fragment fragment = getMapFragmentManager().findFragmentById(R.id.map);
            if (fragment != null) {
                FragmentTransaction ft = getMapFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        } catch (IllegalStateException e) { }

        // With mMap null, the next setUpMapIfNeeded requests a fresh map; with sView null, the
        // next onCreateView inflates a new layout.
        mMap = null;
        sView = null;
    }

    @Override
    public void onClick(View view) {

        // Only the back button is handled, and it hands the press to the activity's back handling.
        switch (view.getId()){
            case R.id.title_back_button:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        // The cast requires the application context to be an AnalyticsApplication.
        super.onStart();

        // set google analytics screen name
        ((AnalyticsApplication) getActivity().getApplicationContext()).sendTrackerInfo("LocationDetailMapFragment");

    }

    private FragmentManager getMapFragmentManager() {

        Log.d(TAG, "sdk: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "release: " + Build.VERSION.RELEASE);

        // Below API 21 the map fragment is looked up in the fragment manager from
        // getFragmentManager, and from API 21 on in this fragment's child manager.
        // setUpMapIfNeeded and onDestroyView both go through this method, so the lookup and the
        // removal use the same manager. Each call also logs the SDK level and release.
        if (Build.VERSION.SDK_INT < 21) {
            Log.d(TAG, "using getFragmentManager");
            return getFragmentManager();
        } else {
            Log.d(TAG, "using getChildFragmentManager");
            return getChildFragmentManager();
        }
    }
}
