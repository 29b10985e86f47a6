/*
 * Shows one tab's facilities as a list and loads them from the device location. When a page starts
 * with no list, fetchFacilities registers this fragment with the data manager under its filter
 * type and asks the location client for a position. onLocationFetchedFinished then requests
 * facilities near that latitude and longitude, and FindALocationFacilitiesFetched reads the result
 * for the same filter type and fills the list. Pull to refresh runs the same chain without the
 * progress dialog. Tapping a row opens its detail view, and each row's call icon opens a dialog to
 * phone that facility.
 */
package com.pririza.android.main.callnovanthealth;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.listener.FindALocationListener;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.main.LocationDetailFragment;
import com.pririza.android.main.dialogs.CallPhoneDialog;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Facility;
import com.pririza.android.web.DataManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This fragment has a {@link ListView} which shows Call Novant Details
 */
public class CallPririZaViewPagerFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, LocationFinishedListener,
        FindALocationListener {

    private static final String TAG = "CallNovantResultsFrag";

    // the fragment initialization parameters
    private static final String ARG_FACILITY_LIST = "facilityList";
    private static final String ARG_FILTER_TYPE = "ARG_FILTER_TYPE";

    // Adapters
    private SummaryAdapter mFacilityAdapter;

    @BindView(R.id.viewpager_base_list_fragment_pull_to_refresh)
    SwipeRefreshLayout mPtrListView;

    @BindView(R.id.refresh_time_text)
    TextView mRefreshTimeStampText;

    @BindView(R.id.viewpager_base_fragment_listview)
    ListView mListView;

    // Data
    private ArrayList<Facility> mFacilityList;
    /**
     * Created on the first fetch and reused after that; it reports back through
     * onLocationFetchedFinished.
     */
    private LocationClient mLocationClient;
    /**
     * Obtained lazily in fetchFacilities, so onLocationFetchedFinished and
     * FindALocationFacilitiesFetched rely on a fetch having run first.
     */
    private DataManager mDataManager;
    /**
     * Key under which this page registers its listener and reads its results, so each tab's data
     * is kept apart.
     */
    private String mFilterType;
    /**
     * Root view kept after inflation for the adapter's context and the empty-text lookup.
     */
    private View mTopView = null;
    /**
     * Shown only on non-refresh fetches and dismissed when a reply arrives.
     */
    private AsyncProgressDialog mAsyncProgressDialog;

    /**
     * The list may be null, as the pager passes it, and a null list is what triggers a fetch in
     * onStart; arguments survive fragment re-creation, so the filter type is restored with them.
     */
    public static CallPririZaViewPagerFragment newInstance(ArrayList<Facility> facilityList, String filterType) {
        CallPririZaViewPagerFragment fragment = new CallPririZaViewPagerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FACILITY_LIST, facilityList);
        args.putString(ARG_FILTER_TYPE, filterType);
        fragment.setArguments(args);
        return fragment;
    }

    public CallPririZaViewPagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come only from the arguments, so a fragment made without newInstance keeps a
        // null list and a null filter type.
        if (getArguments() != null) {
            mFacilityList = getArguments().getParcelableArrayList(ARG_FACILITY_LIST);
            mFilterType = getArguments().getString(ARG_FILTER_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_viewpager_list, container, false);
        ButterKnife.bind(this, v);
        mTopView = v;
        // This fragment answers both the pull gesture and row taps.
        mPtrListView.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fetch runs only while no list is held: an empty reply leaves a non-null list, so
        // coming back to the page does not fetch again, while a null reply leaves it null and the
        // next start retries.
        if (mFacilityList == null) {
            fetchFacilities(false);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Passes true so the swipe spinner stands in for the dialog;
        // FindALocationFacilitiesFetched stops that spinner.
        fetchFacilities(true);
    }

    @Override
    public void onLocationFetchedFinished() {
        // The connection is closed only in current-location mode and once the client reports it is
        // ready; the coordinates are read from the client afterwards in either case.
        if (LocationClient.usingCurrentLocation(getActivity())) {
            if (mLocationClient != null && mLocationClient.locationReady()) {
                mLocationClient.destroyConnection();
            }
        }

        // Requests facilities for this page's filter type near the client's latitude and
        // longitude, passed as strings; the reply comes back through
        // FindALocationFacilitiesFetched through the listener set in fetchFacilities.
        mDataManager.fetchFindALocationFacilities("locationSearch", mFilterType, null, null,
                String.valueOf(mLocationClient.getLatitudeCoordinate()),
                String.valueOf(mLocationClient.getLongitudeCordinate()), false);
    }

    @Override
    public void FindALocationFacilitiesFetched() {
        // A reply that arrives after the page has left its activity is dropped.
        if (!isAdded()) {
            return;
        }
        // Stops the pull-to-refresh spinner on every reply that reaches this point, whether it has
        // data or not.
        mPtrListView.setRefreshing(false);

        if (mAsyncProgressDialog != null) {
            if (mAsyncProgressDialog.isShowing()) {
                mAsyncProgressDialog.dismiss();
            }
        }

        // Reads the result the data manager holds for this page's filter type.
        mFacilityList = mDataManager.getFindALocationFacilities(mFilterType);
        // A null or empty result shows the empty message, leaves the adapter as it was and keeps
        // the listener registered.
        if (mFacilityList == null || mFacilityList.size() == 0) {
            FacilityFetchError();
        } else {

            // hh is the 12-hour clock with a leading zero and a is the AM or PM marker, so a reply
            // at 15:07:09 shows the updated label followed by 03:07:09 PM.
            DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a");
            String currentTime = dateFormat.format(new Date());
            mRefreshTimeStampText.setText(getResources().getString(R.string.updated) + " "
                    + currentTime);
            // A new adapter is built for each reply with data, backed by the fetched list.
            mFacilityAdapter = new SummaryAdapter(mTopView.getContext(), R.layout.row_call_novant_result, mFacilityList);
            mListView.setAdapter(mFacilityAdapter);
            // The listener is cleared only after a reply with data.
            mDataManager.resetFindALocationListener(mFilterType);
        }
    }
    // ==============================================================
    // Private methods
    // ==============================================================

    /* Fetch Facilities */
    private void fetchFacilities(boolean isRefresh) {

        // A refresh skips the dialog because the swipe layout already shows its own spinner.
        if (!isRefresh) {
            // A return while still loading fetches again, so the earlier dialog is closed first.
            if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing()) {
                mAsyncProgressDialog.dismiss();
            }
            mAsyncProgressDialog = AsyncProgressDialog.show(getActivity(), "", "");
        }

        if (mDataManager == null) {
            // Made once and kept for later fetches and callbacks.
            mDataManager = DataManager.get(getActivity());
        }

        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getActivity());
        }

        //Set listener for when location is fetched
        mDataManager.setFindALocationListener(mFilterType, this);


        // This must come before determineLocation, whose result is delivered to this listener.
        mLocationClient.setLocationListener(this);
        mLocationClient.determineLocation();
    }

    private void FacilityFetchError() {
        // Looks up the list's empty view by the platform id android.R.id.empty inside this
        // fragment's layout and shows a fixed message in it.
        TextView emptyText = (TextView) mTopView
                .findViewById(android.R.id.empty);
        emptyText.setText("No Data Available. Please try again.");
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * The framework callback forwards to the three-argument overload and drops the row id.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // calling on itemClick
        onItemClick(l, v, position);
    }

    /**
     * position indexes the list the adapter shows, which a later empty refresh does not replace.
     * The detail view is added over the activity's container and goes on the back stack, so back
     * returns to this list.
     */
    void onItemClick(AdapterView<?> l, View v, int position) {
        // The row's Facility comes from the adapter through the list, so the cast holds for any
        // row the adapter built.
        LocationDetailFragment fragment = LocationDetailFragment.newInstance((Facility) l.getItemAtPosition(position));
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // ==============================================================
    // Custom list View Adapter
    // ==============================================================
    private class SummaryAdapter extends ArrayAdapter<Facility> {

        /**
         * ArrayAdapter uses the given list as its data, so rows follow that list's order.
         */
        public SummaryAdapter(Context context, int resource,
                              ArrayList<Facility> objects) {
            super(context, resource, objects);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates a new row otherwise.
            View v = convertView;

            // inflating the custom view
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the row root's layout params are not resolved
                // against the list.
                v = vi.inflate(R.layout.row_call_novant_result, null);
            }

            int sdk = Build.VERSION.SDK_INT;
            // Positions outside the data skip this block, so such a row keeps the content of its
            // recycled view and only gets its background set.
            if (position >= 0 && position < getCount()) {

                final Facility facility = getItem(position);

                ((ImageView) v.findViewById(R.id.call_novant_facility_icon)).setImageResource(facility.getLocationTypeIcon());
                ImageView image = ((ImageView) v.findViewById(R.id.call_novant_call_action));

                // A fresh listener is set on each bind so that a recycled row's call icon uses the
                // facility shown now, not the one it showed before.
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        final String phoneNumber = facility.getPhone();
                        String name = facility.getName();

                        // Calling Customized Alert Dialog
                        new CallPhoneDialog();
                        // The dialog receives the name and phone number and is shown through this
                        // page's fragment manager under the tag callDialog.
                        CallPhoneDialog alertMessage = CallPhoneDialog.newInstance(name, phoneNumber);
                        alertMessage.show(getFragmentManager(), "callDialog");
                    }
                });

                // Main text(text = facility name currently)
                ((TextView) v.findViewById(R.id.call_novant_facility_text)).setText(facility.getName());

            }

            // Place and color alternating rows
            if (position % 2 == 1) {
                // Odd positions get light grey and even ones white, so position 3 is grey; both
                // branches set a colour because recycled rows keep their old background.
                v.setBackgroundColor(Color.rgb(238, 238, 238));
            } else {
                v.setBackgroundColor(Color.rgb(255, 255, 255));
            }

            return v;

        }

    }
}
