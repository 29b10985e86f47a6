/*
 * Shows a swipe-refreshable list of urgent-care facilities, each row with its icon, name, optional
 * distance and wait time or closed state. If the arguments already hold facilities, onCreateView
 * binds them at once. Otherwise fetchFacilities asks LocationClient for a position,
 * onLocationFetchedFinished passes the coordinates to DataManager, and NearestUrgentCaresFetched
 * binds the result or shows an error text. fetchFacilities must run before either callback,
 * because it creates mLocationClient and mDataManager and registers this fragment as their
 * listener. mShowDistance is set by the location callback and read by every row the adapter draws.
 */
package com.pririza.android.main.urgentcares;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririza.android.R;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.listener.NearestUrgentCareListener;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.main.Constants;
import com.pririza.android.main.LocationDetailFragment;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Facility;
import com.pririza.android.web.DataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UrgentCareTabFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener,
        LocationFinishedListener, NearestUrgentCareListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_FACILITY = "ARG_FACILITY";
    private static final String ARG_SHOW_DISTANCE_BOOL = "ARG_SHOW_DISTANCE_BOOL";
    /**
     * Source for the adapter; each fetch replaces it with DataManager's result, and setAdapter
     * copies it into an array.
     */
    private ArrayList<Facility> mFacilityList;
    private AsyncProgressDialog mAsyncProgressDialog;
    private DataManager mDataManager;
    private View mTopView;
    /**
     * Starts from the arguments, is overwritten on each location callback, and gates the distance
     * text in every row.
     */
    private boolean mShowDistance = false;
    /**
     * Created lazily in fetchFacilities; onLocationFetchedFinished dereferences it, so that
     * callback relies on a fetch having run first.
     */
    private LocationClient mLocationClient;
    private static final String TAG = "UrgentCareTabFragment";

    private SwipeRefreshLayout mPtrListView;
    private TextView mRefreshTimeStampText;

    public static UrgentCareTabFragment newInstance(ArrayList<Facility> facilities, boolean showDistance) {
        UrgentCareTabFragment fragment = new UrgentCareTabFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FACILITY, facilities);
        args.putBoolean(ARG_SHOW_DISTANCE_BOOL, showDistance);
        fragment.setArguments(args);
        return fragment;
    }

    public UrgentCareTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the list stays null, so onCreateView falls through to a network fetch.
        if (getArguments() != null) {
            mFacilityList = getArguments().getParcelableArrayList(ARG_FACILITY);
            mShowDistance = getArguments().getBoolean(ARG_SHOW_DISTANCE_BOOL);
        }

        Log.v("mShowDistance 2", " " + mShowDistance);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_urgent_care_tab_fragment, container, false);
        mTopView = myView;

        mRefreshTimeStampText= (TextView) myView.findViewById(R.id.urgent_care_time_stamp);

        mPtrListView = (SwipeRefreshLayout) myView.findViewById(R.id.urgent_care__pull_refresh_list);
        mPtrListView.setOnRefreshListener(this);

        ListView listView = (ListView) myView.findViewById(android.R.id.list);

        // Keeps focus on the ListView itself rather than on views inside the rows.
        listView.setDescendantFocusability(android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        listView.setItemsCanFocus(false);

        // A null or empty list triggers a first fetch with the progress dialog (isRefresh false);
        // a non-empty list is shown without any request.
        if (mFacilityList == null || mFacilityList.size() == 0) {
            fetchFacilities(false);
        } else {
            setAdapter();
        }

        return myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onRefresh() {
        // A swipe passes true, so no dialog is shown; the swipe spinner is cleared in
        // NearestUrgentCaresFetched.
        fetchFacilities(true);
    }

    @Override
    public void onLocationFetchedFinished() {
        // Distance is shown only when a position was resolved, yet the request below is made in
        // both cases with whatever coordinates the client reports.
        if (mLocationClient.locationReady() == true) {
            mShowDistance = true;
        } else {
            mShowDistance = false;
        }
        boolean usingLoc = LocationClient.usingCurrentLocation(getActivity());
        // With current-location mode and a ready fix the connection is closed; a later refresh
        // calls determineLocation again on the same client.
        if (usingLoc == true && mLocationClient != null && mLocationClient.locationReady() == true) {
            mLocationClient.destroyConnection();
        }

        mDataManager.fetchNearestUrgentCareFacilities("nearestUrgentCare",
                String.valueOf(mLocationClient.getLatitudeCoordinate()),
                String.valueOf(mLocationClient.getLongitudeCordinate()));
    }

    @Override
    public void NearestUrgentCaresFetched() {
        // Only a non-refresh fetch creates the dialog; on a refresh this may still point to an
        // earlier, already dismissed dialog, hence the isShowing check.
        if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing()) {
            mAsyncProgressDialog.dismiss();
        }

        // Stops the swipe spinner for both the first load and a refresh.
        mPtrListView.setRefreshing(false);

        // fetchFacilities sets this listener again before every fetch, so each callback answers
        // one request.
        mDataManager.resetNearestUrgentCareListener();
        mFacilityList = mDataManager.getNearestUrgentCareFacilities();

        if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing()) {
            mAsyncProgressDialog.dismiss();
        }

        // On an empty result only the empty view's text changes; the adapter is left as it was.
        if (mFacilityList == null || mFacilityList.size() == 0)
            FacilityFetchError();
        else {
            setAdapter();
        }
    }

    public void setAdapter() {
        // Twelve-hour clock with AM/PM, e.g. 02:05:09 PM, marking when the list was last bound.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");
        String dateString = formatter.format(new Date());
        mRefreshTimeStampText.setText(dateString);
        // The rows use an array copy, so later reassignments of mFacilityList do not change what
        // is displayed until setAdapter runs again.
        setListAdapter(new SummaryAdapter(mTopView.getContext(),
                R.layout.row_urgent_care, mFacilityList.toArray(new Facility[mFacilityList.size()])));
    }

    /**
     * Both paths create the manager and client only once, re-register this fragment as listener,
     * then request a location; the rest continues in onLocationFetchedFinished.
     */
    private void fetchFacilities(boolean isRefresh) {
        if (!isRefresh)
            mAsyncProgressDialog = AsyncProgressDialog.show(getActivity(), "", "");

        if (mDataManager == null)
            mDataManager = DataManager.get(getActivity());

        if (mLocationClient == null)
            mLocationClient = new LocationClient(getActivity());

        mLocationClient.setLocationListener(this);
        mDataManager.setNearestUrgentCareListener(this);
        mLocationClient.determineLocation();
    }

    private void FacilityFetchError() {
        TextView emptyView = (TextView) mTopView.findViewById(android.R.id.empty);
        emptyView.setText("No Data Available. Please try again.");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The detail fragment is added over fragment_container rather than replacing it, and goes
        // on the back stack so Back returns to this list.
        LocationDetailFragment locationDetailFragment = LocationDetailFragment.newInstance((Facility) getListView().getItemAtPosition(position));
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, locationDetailFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Inner class, so rows can read mShowDistance and mTopView of the fragment.
     */
    private class SummaryAdapter extends ArrayAdapter<Facility> {

        public SummaryAdapter(Context context, int textViewResourceId, Facility[] aFacilities) {
            super(context, textViewResourceId, aFacilities);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Recycled rows keep their views; a new row_urgent_care is inflated only when none is
            // supplied.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_urgent_care, null);
            }

            // The row reads the adapter's own copy, which a later empty or failed refresh does not
            // replace.
            final Facility facItem = getItem(position);

            ImageView facIconImage = (ImageView) v.findViewById(R.id.urgent_care_facility_icon);
            facIconImage.setImageResource(facItem.getLocationTypeIcon());

            TextView facilityName = (TextView) v.findViewById(R.id.urgent_care_facility_text);
            facilityName.setText(facItem.getName());

            TextView distanceView = (TextView) v.findViewById(R.id.urgent_care_distance_text);
            // Distance needs all three: a positive value, a location mode other than none, and
            // mShowDistance; a distance of 0 gives a blank. The else branch clears text left from
            // a recycled row.
            if (facItem.getDistance() > 0 && LocationClient.usingNoLocation(getContext()) == false
                    && mShowDistance == true) {
                distanceView.setText(Constants.distanceFormat.format(facItem.getDistance()));
            } else
                distanceView.setText("");

            RelativeLayout waitLayout = (RelativeLayout) v.findViewById(R.id.urgent_care_wait_time_layout);
            TextView waitTimeText = (TextView) v.findViewById(R.id.urgent_care_wait_time_text);
            // A closed flag of "1" wins over any wait time and hides the hours and minutes labels;
            // the wait-time branch shows them again, since rows are reused.
            if (facItem.getWaitTimeIsClosed() != null && facItem.getWaitTimeIsClosed().contentEquals("1")) {
                waitTimeText.setText("Closed");
                waitTimeText.setVisibility(View.VISIBLE);
                v.findViewById(R.id.urgent_care_hours_label).setVisibility(View.GONE);
                v.findViewById(R.id.urgent_care_mins_label).setVisibility(View.GONE);
                waitLayout.setVisibility(View.VISIBLE);

            } else if (facItem.getWaitTime() != null && facItem.getWaitTime().length() > 0) {
                waitLayout.setVisibility(View.VISIBLE);
                waitTimeText.setText(facItem.getWaitTime());
                v.findViewById(R.id.urgent_care_hours_label).setVisibility(View.VISIBLE);
                v.findViewById(R.id.urgent_care_mins_label).setVisibility(View.VISIBLE);
                waitLayout.setVisibility(View.VISIBLE);
            } else {
                // With neither a closed flag nor a non-empty wait time, the whole wait block is
                // hidden.
                waitLayout.setVisibility(View.GONE);
            }

            // On API 16 and above the row handles its own click and forwards it to onListItemClick
            // with the fragment's list, the row position and the row view's id.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "List item clicked!");
                        onListItemClick(((ListView) mTopView.findViewById(android.R.id.list)), v, position, v.getId());
                    }
                });
            }

            return v;
        }
    }


}
