/*
 * Finds the user's location, fetches the nearest urgent care facilities for it, and shows them in
 * a List tab or a Map tab. onStart creates the location client; if no facilities are held yet, it
 * registers for the fetch callback, starts the location lookup and shows a progress dialog. When
 * the location is done, onLocationFetchedFinished requests facilities for those coordinates.
 * NearestUrgentCaresFetched then stores them, dismisses the dialog, unregisters and puts the list
 * in place. Selecting a tab swaps the container between a list fragment and a map fragment, both
 * built from mFacilities.
 */
package com.pririza.android.main.urgentcares;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.pririza.android.R;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.listener.NearestUrgentCareListener;
import com.pririza.android.main.AnalyticsApplication;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Facility;
import com.pririza.android.web.DataManager;

import java.util.ArrayList;

public class UrgentCareFragment extends Fragment implements View.OnClickListener, LocationFinishedListener, NearestUrgentCareListener {

    @BindView(R.id.title_back_button)
    ImageView mBackButton;

    @BindView(R.id.title_text)
    TextView mTitleText;

    private View mView;
    private TabLayout mTabLayout;
    private LocationClient mLocationClient;
    private AsyncProgressDialog mAsyncProcessDialog;
    private DataManager mDataManager;
    private ArrayList<Facility> mFacilities;
    /**
     * Whether the list shows distances; it is set from location readiness once the location lookup
     * finishes.
     */
    private boolean mShowDistance = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_urgent_care, container, false);

        ButterKnife.bind(this, mView);

        mBackButton.setOnClickListener(this);

        mTitleText.setText("Nearest Urgent Care");

        mTabLayout = mView.findViewById(R.id.urgent_care_tab_layout);

        // Position 0 is the list and position 1 is the map; onTabSelected and setFragment rely on
        // this order.
        mTabLayout.addTab(mTabLayout.newTab().setText("List"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Map"));

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                if (tab.getPosition() == 0) {
                    UrgentCareTabFragment urgentCareTabFragment = new UrgentCareTabFragment();
                    // The list gets whatever mFacilities holds at that moment, which is null if
                    // the tab is chosen before the fetch completes.
                    transaction.replace(R.id.urgent_care_fragment_container, urgentCareTabFragment.newInstance(mFacilities, mLocationClient.locationReady()));
                } else {
                    UrgentCareTabMapFragment urgentCareTabMapFragment = new UrgentCareTabMapFragment();
                    transaction.replace(R.id.urgent_care_fragment_container, urgentCareTabMapFragment.newInstance(mFacilities));
                }
                transaction.commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mTabLayout.setTabTextColors(ColorStateList.valueOf(Color.parseColor("#ffffff")));

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocationClient = new LocationClient(getActivity());
        mLocationClient.setLocationListener(this);
        mDataManager = DataManager.get(getActivity());

        // mFacilities lives as long as this fragment, so a later start after a completed fetch
        // skips the lookup, although a fresh location client is still created.
        if (mFacilities == null) {
            mDataManager.setNearestUrgentCareListener(this);
            mLocationClient.determineLocation();

            // Any dialog still showing is dismissed first, so only one progress dialog is on
            // screen.
            if (mAsyncProcessDialog != null && mAsyncProcessDialog.isShowing()) {
                mAsyncProcessDialog.dismiss();
            }
            mAsyncProcessDialog = AsyncProgressDialog.show(getActivity(),
                    "",
                    ""
            );
        }

        ((AnalyticsApplication) getActivity().getApplicationContext()).sendTrackerInfo("UrgentCareFragment");
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        // Only the title back button is handled; it passes the press to the activity's back
        // handling.
        switch (v.getId()) {
            case R.id.title_back_button: {
                getActivity().onBackPressed();
                break;
            }
        }
    }

    @Override
    public void onLocationFetchedFinished() {

        // Readiness is recorded before the connection is closed below.
        mShowDistance = mLocationClient.locationReady();

        // Once a current-location fix is ready, no more updates are needed, so the connection is
        // closed; the coordinates below are still read from this client.
        if (LocationClient.usingCurrentLocation(getActivity()) && mLocationClient != null && mLocationClient.locationReady()) {
            mLocationClient.destroyConnection();
        }
        // Coordinates go to the data manager as strings, and the result comes back through
        // NearestUrgentCaresFetched.
        mDataManager.fetchNearestUrgentCareFacilities("nearestUrgentCare",
                String.valueOf(mLocationClient.getLatitudeCoordinate()),
                String.valueOf(mLocationClient.getLongitudeCordinate()));
    }

    @Override
    public void NearestUrgentCaresFetched() {
        mFacilities = mDataManager.getNearestUrgentCareFacilities();

        if (mAsyncProcessDialog != null && mAsyncProcessDialog.isShowing()) {
            mAsyncProcessDialog.dismiss();
        }
        // Unregistering here stops later fetches from calling back into this fragment.
        mDataManager.resetNearestUrgentCareListener();
        setFragment();
    }

    public void setFragment() {
        // When the Map tab is selected nothing is replaced here; the map picks up the facilities
        // the next time that tab is selected.
        if (mTabLayout.getSelectedTabPosition() == 0) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            UrgentCareTabFragment urgentCareTabFragment = new UrgentCareTabFragment();
            transaction.replace(R.id.urgent_care_fragment_container, urgentCareTabFragment.newInstance(mFacilities, mShowDistance));
            // The fetch callback can arrive after the activity has saved its state, and
            // commitAllowingStateLoss avoids the exception a plain commit throws in that case.
            transaction.commitAllowingStateLoss();
        }
    }
}
