/*
 * Loads nearby facility wait times and shows them either as a tabbed list or on a map. On first
 * start it registers with DataManager, asks LocationClient for a position and shows a progress
 * dialog. The location callback then requests facilities for that latitude and longitude. The
 * fetch callback stores them, closes the dialog, unregisters and puts a WaitTimesViewPager into
 * the container. The map button then switches between that pager and a WaitTimesMapFragment built
 * from the same stored list, with mShowMap recording which one is visible.
 */
package com.pririza.android.main.waittimes;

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
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.listener.WaitTimesListener;
import com.pririza.android.main.AnalyticsApplication;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Facility;
import com.pririza.android.web.DataManager;

import java.util.ArrayList;

public class WaitTimesFragment extends Fragment implements View.OnClickListener, WaitTimesListener, LocationFinishedListener {

    private AsyncProgressDialog mDialog;
    private DataManager mDataManager;
    /**
     * Key under which this screen's listener and result list are registered and read in
     * DataManager; it is also sent as the last argument of the fetch request.
     */
    private final String SORT_TYPE = "name";
    /**
     * Sent as the first argument of the fetch request.
     */
    private final String POST_TYPE = "waitTime";

    @BindView(R.id.map_button)
    ImageView mMapButton;

    @BindView(R.id.title_back_button)
    ImageView mBackButton;

    @BindView(R.id.title_text)
    TextView mTitleText;

    private View mView;

    /**
     * True while the list is shown, so the next map-button tap opens the map; false while the map
     * is shown.
     */
    private boolean mShowMap = true;

    /**
     * Null until the fetch callback runs; onStart uses this null to decide whether to start
     * loading.
     */
    private ArrayList<Facility> mFacilities;

    /**
     * Created once per fragment instance and kept across onStart calls, so repeated starts reuse
     * the same client and its listener.
     */
    private LocationClient mLocationClient;

    public WaitTimesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_wait_times, container, false);
        ButterKnife.bind(this,mView);
        mBackButton.setOnClickListener(this);
        mMapButton.setOnClickListener(this);
        mTitleText.setText("Wait Times");
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getActivity());
            mLocationClient.setLocationListener(this);
        }
        mDataManager = DataManager.get(getActivity());
        ((AnalyticsApplication)getActivity().getApplicationContext()).sendTrackerInfo("WaitTimesFragment");
        // Skips the location and fetch chain when facilities are already loaded or loading, so
        // returning to the screen neither refetches nor reopens the dialog.
        if(mFacilities == null && (mDialog == null || !mDialog.isShowing())){
            // Registered before the location request so that the fetch started later from
            // onLocationFetchedFinished reports back to this fragment.
            mDataManager.setWaitTimesListener(SORT_TYPE, this);
            mLocationClient.determineLocation();
            mDialog = AsyncProgressDialog.show(getActivity(),"","");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-open dialog from outliving the fragment when it is
        // destroyed before the fetch returns.
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
        // Clearing both listeners stops a late fetch or location callback from reaching this
        // destroyed fragment; the null checks cover a destroy without any prior onStart.
        if (mDataManager != null) {
            mDataManager.resetWaitTimesListener(SORT_TYPE);
        }
        if (mLocationClient != null) {
            mLocationClient.setLocationListener(null);
        }
    }

    @Override
    public void onClick(View v) {
       switch (v.getId()) {
           case R.id.map_button:{
                if(mShowMap) {
                    // An empty or missing list only shows a message and returns, so the screen
                    // stays in list mode and mShowMap stays true.
                    if(mFacilities == null || mFacilities.size() == 0){
                        Toast.makeText(getActivity(), "Error loading facilities. Please try reloading screen again.",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ((ImageView)mView.findViewById(R.id.map_button)).setImageResource(R.drawable.android_list_icon);
                    // The map is added over the container while the pager is only hidden, so the
                    // pager keeps its tabs and state. The pager is found by the tag set in
                    // launchWaitTimesViewPager, so the two tags must match.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Fragment viewPagerFragment = getFragmentManager().findFragmentByTag("WaitTimesViewPager");
                    Fragment mapFragment = new WaitTimesMapFragment();
                    mapFragment = WaitTimesMapFragment.newInstance(mFacilities);
                    fragmentTransaction.add(R.id.wait_times_fragment_container, mapFragment, "MapFragment");
                    fragmentTransaction.hide(viewPagerFragment);
                    fragmentTransaction.commit();
                    mShowMap = false;
                } else {
                    ((ImageView)mView.findViewById(R.id.map_button)).setImageResource(R.drawable.android_map_icon);
                    // The map fragment is removed rather than hidden, so each switch to the map
                    // builds a new one from mFacilities.
                    Fragment mapFragment = getFragmentManager().findFragmentByTag("MapFragment");
                    Fragment viewPagerFragment = getFragmentManager().findFragmentByTag("WaitTimesViewPager");
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.remove(mapFragment);
                    fragmentTransaction.show(viewPagerFragment);
                    fragmentTransaction.commit();
                    mShowMap = true;
                }
           }
           break;

           case R.id.title_back_button: getActivity().onBackPressed(); break;
       }
    }

    /**
     * Replaces whatever is in the container; whether pages show distances depends on whether the
     * location client has a ready fix at this moment.
     */
    private void launchWaitTimesViewPager(ArrayList<Facility> facilities) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment viewPagerFragment = new WaitTimesViewPager();
        viewPagerFragment = WaitTimesViewPager.newInstance(facilities, mLocationClient.locationReady());
        fragmentTransaction.replace(R.id.wait_times_fragment_container, viewPagerFragment, "WaitTimesViewPager");
        // Unlike commit, this does not throw when the host activity has already saved its state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void WaitTimesFacilitiesFetched() {
        // Reads the list stored under SORT_TYPE, then resets the listener so later fetch results
        // no longer call back here.
        mFacilities = mDataManager.getWaitTimesFacilities(SORT_TYPE);
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
        mDataManager.resetWaitTimesListener(SORT_TYPE);
        launchWaitTimesViewPager(mFacilities);
    }

    @Override
    public void onLocationFetchedFinished() {
        // For the device's current location, the connection is released once a fix is ready, since
        // this screen needs no further updates.
        if (LocationClient.usingCurrentLocation(getActivity())) {
            if (mLocationClient != null) {
                if(mLocationClient.locationReady()){
                    mLocationClient.destroyConnection();
                }
            }
        }
        // Runs whether or not a location was obtained and sends whatever coordinates the client
        // holds, converted to strings.
        mDataManager.fetchWaitTimesFacilities(POST_TYPE, String.valueOf(mLocationClient.getLatitudeCoordinate()), String.valueOf(mLocationClient.getLongitudeCordinate()), SORT_TYPE);
    }
}
