/*
 * Shows one facility type as a paged list that either starts from the list passed in or is fetched
 * through DataManager around the user's location. A fetch runs in a fixed order: fetchFacilities
 * registers this page with LocationClient and DataManager and calls determineLocation.
 * onLocationFetchedFinished then requests one page of PAGE_SIZE facilities starting at
 * mCurrentStart, and FindALocationFacilitiesFetched reads the reply back by filter type and
 * replaces or extends mFacilities. mCurrentStart is shared by these callbacks, the pull-to-refresh
 * handler and the adapter, which uses it to decide whether to add a "View more" row. Row buttons
 * open a map, show the wait time or open a call dialog, and a row tap opens the details screen.
 */
package com.pririza.android.main.findalocation;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririza.android.R;
import com.pririza.android.listener.FindALocationListener;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.main.Constants;
import com.pririza.android.main.LocationDetailFragment;
import com.pririza.android.main.LocationDetailMapFragment;
import com.pririza.android.main.dialogs.CallPhoneDialog;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Facility;
import com.pririza.android.web.DataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FindALocationViewPagerFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LocationFinishedListener, FindALocationListener {

    private final static String TAG = "FindALocViewPagerFrag";
    /**
     * Number of facilities asked for per request; a reply with fewer items than this marks the
     * last page.
     */
    private static final int PAGE_SIZE = 25;
    private static final String ARG_SORT_TYPE = "ARG_SORT_TYPE";
    private static final String ARG_FAC = "ARG_FAC";
    private static final String ARG_SHOW_DISTANCE_BOOL = "ARG_SHOW_DISTANCE_BOOL";
    private LocationClient mLocationClient;
    private View mTopView = null;
    private ListView mListView;
    private TextView mRefreshTimeStampText;
    private SwipeRefreshLayout mPtrListView;
    private DataManager mDataManager;
    private AsyncProgressDialog mAsyncProgressDialog;
    private ArrayList<Facility> mFacilities;
    /**
     * One-based index of the first facility in the next page to request. A value of 1 means the
     * next reply replaces the list, a value above 1 means it is appended, and -1 means there are
     * no more pages, which hides the "View more" row.
     */
    private int mCurrentStart = 1;
    private String mFilterType = null;
    /**
     * Starts from the argument and is overwritten by onLocationFetchedFinished according to
     * whether a location was obtained.
     */
    private boolean mShowDistance = false;

    public static FindALocationViewPagerFragment newInstance(String sortType, ArrayList<Facility> facilities, boolean showDistances) {
        FindALocationViewPagerFragment fragment = new FindALocationViewPagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SORT_TYPE, sortType);
        args.putParcelableArrayList(ARG_FAC, facilities);
        args.putBoolean(ARG_SHOW_DISTANCE_BOOL, showDistances);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFilterType = getArguments().getString(ARG_SORT_TYPE);
            mFacilities = getArguments().getParcelableArrayList(ARG_FAC);
            mShowDistance = getArguments().getBoolean(ARG_SHOW_DISTANCE_BOOL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewpager_list, container, false);
        mTopView = view;
        mPtrListView = (SwipeRefreshLayout) view.findViewById(R.id.viewpager_base_list_fragment_pull_to_refresh);
        mPtrListView.setOnRefreshListener(this);
        mListView = (ListView) view.findViewById(R.id.viewpager_base_fragment_listview);
        mListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mRefreshTimeStampText = (TextView) view.findViewById(R.id.refresh_time_text);
        // fetch locations
        if (mFacilities == null || mFacilities.size() == 0)
            fetchFacilities(false);
        else {
            // A preloaded list counts as pages already fetched: with 30 facilities the next
            // request starts at 31.
            mCurrentStart = mFacilities.size() + 1;
            setAdapter();

        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view while a fetch is still pending.
        if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing()) {
            mAsyncProgressDialog.dismiss();
        }
    }

    @Override
    public void onRefresh() {
        // Reset flag since we're welcoming in fresh data
        mCurrentStart = 1;
        // Refresh the current listview item with server newest data
        boolean ptrIndicator = true;
        // Passing true skips the progress dialog because the swipe layout already shows its own
        // spinner; since mCurrentStart is now 1, the reply will replace the list.
        fetchFacilities(ptrIndicator);
    }

    @Override
    public void onClick(View source) {
        if (source.getId() == R.id.title_back_button) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void FindALocationFacilitiesFetched() {
        // DataManager calls this once the request made in onLocationFetchedFinished returns; the
        // results are read back from DataManager by this page's filter type rather than passed in.
        mPtrListView.setRefreshing(false);
        // stop showing progress dialog
        if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing()) {
            mAsyncProgressDialog.dismiss();
        }
        ArrayList<Facility> facilities = mDataManager.getFindALocationFacilities(mFilterType);
        if (facilities != null && facilities.size() != 0) {

            // We refreshed the list
            if (mCurrentStart == 1) {
                mFacilities = facilities;
                setAdapter();
            } else {
                // We are loading more facilities onto the list
                mFacilities.addAll(facilities);
                setAdapter();
            }

            // Example: a full page of 25 after starting at 1 moves the start to 26; a later reply
            // of 10 items sets it to -1, and getCount then drops the "View more" row.
            if (facilities.size() < PAGE_SIZE)
                mCurrentStart = -1;
            else mCurrentStart += PAGE_SIZE;
            mDataManager.resetFindALocationListener(mFilterType);
        } else {
            // An empty or null reply leaves the current list as it is and only sets the message in
            // the empty view.
            FacilityFetchError();
        }
    }

    /**
     * Runs after LocationClient finishes determineLocation. It decides whether distances can be
     * shown, then issues the facility request with the current page start and PAGE_SIZE, whose
     * reply arrives in FindALocationFacilitiesFetched.
     */
    @Override
    public void onLocationFetchedFinished() {
        // Show distances only when a location is available
        if (mLocationClient.locationReady()) {
            mShowDistance = true;
        } else {
            mShowDistance = false;
        }
        // current location was acquired, so stop the location connection
        if (LocationClient.usingCurrentLocation(getActivity()) && mLocationClient != null && mLocationClient.locationReady()) {
            mLocationClient.destroyConnection();
        }
        // request facilities around the acquired location
        mDataManager.fetchFindALocationFacilities("locationSearch", mFilterType, String.valueOf(mCurrentStart), String.valueOf(PAGE_SIZE), String.valueOf(mLocationClient.getLatitudeCoordinate()), String.valueOf(mLocationClient.getLongitudeCordinate()), true);
    }

    // Fetches locations from server based on current location
    private void fetchFacilities(boolean isUpdate) {
        // show progress dialog
        if (!isUpdate) {
            // The dialog is kept in a field so that FindALocationFacilitiesFetched and
            // onDestroyView can dismiss it.
            mAsyncProgressDialog = AsyncProgressDialog.show(getActivity(), "", "");
        }
        // get data manager instance
        if (mDataManager == null) {
            // DataManager and LocationClient are created on the first fetch and reused by later
            // ones, such as refreshes and "View more".
            mDataManager = DataManager.get(getActivity());
        }

        // Both listeners are registered before determineLocation starts, so the location callback
        // and the later DataManager reply both reach this page.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getActivity());
        }
        // before asking for locations, set this fragment as listener
        mLocationClient.setLocationListener(this);
        // listen for findAlocation fetch
        mDataManager.setFindALocationListener(mFilterType, this);
        // start the location acquisition flow
        mLocationClient.determineLocation();
    }

    public void setAdapter() {
        // "hh" is the 12-hour clock followed by an AM/PM marker, giving text such as 03:05:09 PM.
        String timeStamp = new SimpleDateFormat("hh:mm:ss a").format(new Date());
        mRefreshTimeStampText.setText(getResources().getString(R.string.updated) + " " + timeStamp);
        // Setting a new adapter resets scrolling, so the first visible row is saved and restored.
        // After "View more" appends a page, the user stays at the same row instead of jumping back
        // to the top.
        int index = mListView.getFirstVisiblePosition();
        CustomArrayAdapter<Facility> arrayAdapter = new CustomArrayAdapter<Facility>(mFacilities);
        mListView.setAdapter(arrayAdapter);
        mListView.setSelection(index);
    }

    private void FacilityFetchError() {
        TextView emptyText = (TextView) mTopView.findViewById(android.R.id.empty);
        emptyText.setText("No Data Available. Please try again.");
    }

    public void onBackPressed() {
        // getView copes with this null by taking the ListView back from its parent argument.
        mListView = null;
    }

    /**
     * mCurrentStart is kept, so the repeated location-and-fetch flow asks for the next page and
     * the reply is appended; a progress dialog is shown while it loads.
     */
    void loadMoreFacilities() {
        // load more data onto the list
        fetchFacilities(false);
    }

    /**
     * open LocationDetailMapFragment for this facility
     */
    private void openMapFragment(Facility facility, boolean isMapButtonPressed) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        LocationDetailMapFragment fragment = LocationDetailMapFragment.newInstance(facility, false);
        // Adding rather than replacing keeps the list fragment underneath, and the back stack
        // entry lets Back remove the map and show the list again.
        ft.add(R.id.fragment_container, fragment, "LocationMap");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * open LocationDetailFragment for this facility
     */
    private void openDetailsFragment(Facility facility) {
        LocationDetailFragment fragment = LocationDetailFragment.newInstance(facility);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void openHoldMyPlaceFragment(Facility facility) {
    }

    /**
     * Disables the tapped button for one second so that a double tap does not add two map
     * fragments.
     */
    private final View.OnClickListener mOnMapActionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {
            // Disable the click immediately
            paramView.setEnabled(false);

            // The button's parent is passed so that the lookup finds the row; ListView returns -1
            // when that view is not one of its current rows.
            int clickedRow = mListView.getPositionForView((View) paramView.getParent());
            Log.v(TAG, "Map clicked, row " + clickedRow);

            if (clickedRow > -1) {
                Facility clickedFacility = mFacilities.get(clickedRow);
                openMapFragment(clickedFacility, false);
            } else {
                Toast.makeText(getActivity(), "Unable to get entry position", Toast.LENGTH_LONG).show();
            }

            // Re-enable after a second
            paramView.postDelayed(new Runnable() {
                public void run() {
                    paramView.setEnabled(true);
                }
            }, 1000L);
        }
    };

    private final View.OnClickListener mOnWaitTimeActionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {
            int clickedRow = mListView.getPositionForView((View) paramView.getParent());
            Log.v(TAG, "Wait time clicked, row " + clickedRow);

            String warningText = "Current wait time is not available";

            if (clickedRow > -1) {
                Facility clickedFacility = mFacilities.get(clickedRow);
                // A closed flag of "1" takes precedence over any wait time. Otherwise a non-empty
                // wait time is shown, and a click with no valid row keeps the default text.
                if (clickedFacility.getWaitTimeIsClosed()!= null && clickedFacility.getWaitTimeIsClosed().contentEquals("1"))
                    warningText = "This facility is currently closed.";
                else if (clickedFacility.getWaitTime() != null && clickedFacility.getWaitTime().length() > 0)
                    warningText = "Current wait time is " + clickedFacility.getWaitTime();
                else
                    warningText = "No wait time";
            }
            Toast.makeText(getActivity(), warningText, Toast.LENGTH_LONG).show();
        }
    };

    private final View.OnClickListener mOnHoldMyPlaceActionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {
            int clickedRow = mListView.getPositionForView((View) paramView.getParent());
            Log.v(TAG, "Hold My Place clicked, row " + clickedRow);

            if (clickedRow > -1) {
                Facility clickedFacility = mFacilities.get(clickedRow);
                openHoldMyPlaceFragment(clickedFacility);
            } else {
                Toast.makeText(getActivity(), "Unable to get entry position", Toast.LENGTH_LONG).show();
            }
        }
    };

    private final View.OnClickListener mOnCallActionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {
            // Uses the same row lookup as the other actions and passes the facility's name and
            // phone to CallPhoneDialog, shown under the tag "callDialog".
            int clickedRow = mListView.getPositionForView((View) paramView.getParent());
            Log.v(TAG, "Call clicked, row " + clickedRow);
            Facility clickedFacility = mFacilities.get(clickedRow);
            String phoneNumber = clickedFacility.getPhone();
            String name = clickedFacility.getName();
            CallPhoneDialog mCallPhoneDialog = new CallPhoneDialog();
            mCallPhoneDialog = mCallPhoneDialog.newInstance(name, phoneNumber);
            mCallPhoneDialog.show(getFragmentManager(), "callDialog");
        }
    };

    /**
     * Lists the facilities, followed by one "View more" row at index size when more pages may
     * exist; each row is wired to the fragment's click listeners.
     */
    private class CustomArrayAdapter<T> extends BaseAdapter {
        private static final int TYPE_FACILITY = 0;
        private static final int TYPE_VIEW_MORE = 1;
        private List<T> mFacilityList = null;

        public CustomArrayAdapter(ArrayList<Facility> arrayList) {
            super();
            // Generics are erased, so this cast is unchecked; getView casts each item back to
            // Facility.
            this.mFacilityList = (List<T>) arrayList;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (mFacilityList != null) {
                count += mFacilityList.size();
            }

            // Example: 25 facilities with mCurrentStart 26 give 26 rows, the last being "View
            // more"; 10 facilities, or mCurrentStart -1, give only the facility rows.
            count += (mCurrentStart > 0 && mFacilityList.size() >= PAGE_SIZE) ? 1 : 0;

            return count;
        }

        @Override
        public Object getItem(int position) {
            if (mFacilityList != null && position < mFacilityList.size())
                return mFacilityList.get(position);
            else
                return "View more";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types make ListView recycle facility rows only into facility rows and the "View
         * more" row only into its own layout, so convertView matches the type being bound.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or past the end of the list is the "View more" row.
            if (position < mFacilityList.size())
                return TYPE_FACILITY;
            else return TYPE_VIEW_MORE;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // onBackPressed can null mListView; the parent passed here is the ListView itself, so
            // the reference is restored for the click listeners that use it.
            if (mListView == null) {
                mListView = (ListView) parent;
            }
            int type = getItemViewType(position);
            View rowView = convertView;
            if (rowView == null) {
                switch (type) {
                    case TYPE_FACILITY:
                        rowView = View.inflate(parent.getContext(), R.layout.row_find_a_location_result, null);
                        break;
                    case TYPE_VIEW_MORE:
                        rowView = View.inflate(parent.getContext(), R.layout.row_find_a_location_result_view_more, null);
                        break;
                    default:
                        break;

                }
            }

            if (type == TYPE_FACILITY) {
                // The listener is set again on every bind, so a recycled row opens the facility
                // for its current position rather than for the one it showed before.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        int clickedRow = position;
                        Log.v(TAG, "Item clicked, row " + clickedRow);

                        Facility mClickedFacility = mFacilities.get(clickedRow);
                        openDetailsFragment(mClickedFacility);
                    }
                });
                RowViewHolder holder = new RowViewHolder();
                if (position >= 0 && position < getCount()) {
                    Facility find = (Facility) getItem(position);
                    TextView locationName = (TextView) rowView.findViewById(R.id.find_a_location_results_name_text);
                    locationName.setText(find.getName());
                    TextView addressTextView = (TextView) rowView.findViewById(R.id.find_a_location_results_address_text);
                    addressTextView.setText(find.getPrimaryOfficeAddressLine1() + ", " + find.getCity());
                    TextView distanceTextView = (TextView) rowView.findViewById(R.id.find_a_location_results_distance_text);

                    // A distance is shown only when it is positive, the location mode is not "no
                    // location" and a location was obtained. Otherwise the text is cleared so a
                    // recycled row shows no stale value.
                    if (find.getDistance() > 0 && !LocationClient.usingNoLocation(getActivity()) && mShowDistance==true) {
                        distanceTextView.setText(Constants.distanceFormat.format(find.getDistance()));
                    } else {
                        distanceTextView.setText("");
                    }

                    holder.mWaitTimeAction = (ImageView) rowView.findViewById(R.id.find_a_location_results_wait_time_action);
                    // The wait-time icon is hidden when the facility is closed or has no wait
                    // time; visibility is set in every case because rows are recycled.
                    if (find.getWaitTimeIsClosed() != null && find.getWaitTimeIsClosed().contentEquals("1"))
                        holder.mWaitTimeAction.setVisibility(View.GONE);
                    else
                        if (find.getWaitTime() != null && find.getWaitTime().length() > 0) {
                            holder.mWaitTimeAction.setOnClickListener(mOnWaitTimeActionClickListener);
                            holder.mWaitTimeAction.setVisibility(View.VISIBLE);
                        }
                        else
                            holder.mWaitTimeAction.setVisibility(View.GONE);

                    holder.mHoldMyPlaceAction = (ImageView) rowView.findViewById(R.id.find_a_location_results_hold_my_place_action);
                    holder.mHoldMyPlaceAction.setVisibility(View.GONE);

                }
                holder.mMapAction = (ImageView) rowView.findViewById(R.id.find_a_location_results_map_action);
                // The map and call buttons share listeners that find their facility from the
                // button's row at click time, not from this position.
                holder.mMapAction.setOnClickListener(mOnMapActionClickListener);

                holder.mCallAction = (ImageView) rowView.findViewById(R.id.find_a_location_results_call_action);
                holder.mCallAction.setOnClickListener(mOnCallActionClickListener);

                rowView.setTag(holder);
            } else {
                // The "View more" row requests the next page through loadMoreFacilities.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        Log.v(TAG, "View more clicked");
                        loadMoreFacilities();
                    }
                });
            }
            // alternate row background colors
            if (position % 2 == 1) {
                // The background is set on every bind because a recycled row keeps the color from
                // its previous position; odd rows are light gray and even rows white.
                rowView.setBackgroundColor(Color.rgb(238, 238, 238));
            } else {
                rowView.setBackgroundColor(Color.rgb(255, 255, 255));
            }
            return rowView;
        }

        /**
         * Holds the action views found for a row; getView stores it as the row's tag.
         */
        class RowViewHolder {
            public ImageView mWaitTimeAction;
            public ImageView mHoldMyPlaceAction;
            public ImageView mMapAction;
            public ImageView mCallAction;
        }
    }
}
