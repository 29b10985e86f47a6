/*
 * Turns the text field into a live search over doctors, practices, hospitals, urgent care and
 * pharmacies near the user, with results shown in its drop-down. Each constructor starts a
 * location lookup whose callback runs init, which attaches the row adapter and the keyboard search
 * handler; onTextChanged also runs init if text arrives first. Once at least three characters are
 * typed, doSearch checks the stored location setting, registers this view with DataManager and
 * requests results for the current coordinates, and SearchResultsFetched fills the adapter and
 * opens the drop-down. The list mResults is shared by this view and the adapter, and mSearchText
 * holds the latest text so late results can be dropped. Tapping a row clears the bar and opens a
 * detail or results screen, as a fragment when setIsFragment(true) was called and as an activity
 * otherwise.
 */
package com.pririza.android.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririza.android.R;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.listener.SearchResultsListener;
import com.pririza.android.main.findadoctor.FindADoctorDetailActivity;
import com.pririza.android.main.findadoctor.FindADoctorDetailFragment;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Hospital;
import com.pririza.android.model.Pharmacy;
import com.pririza.android.model.Practice;
import com.pririza.android.model.UrgentCare;
import com.pririza.android.util.NetWorkUtil;
import com.pririza.android.util.PermissionsUtil;
import com.pririza.android.web.DataManager;

import java.util.ArrayList;

/**
 * The view extends the platform AutoCompleteTextView rather than the AppCompat one, and this
 * annotation silences the lint check that flags it.
 */
@SuppressLint("AppCompatCustomView")
public class CustomSearchBar extends AutoCompleteTextView implements LocationFinishedListener, SearchResultsListener {

    private static final String TAG = CustomSearchBar.class.getSimpleName();

    /**
     * Used both as a plain Context and, in startFragment and startFragmentMap, cast to
     * AppCompatActivity.
     */
    private final Context mContext;
    DataManager mDataManager;
    /**
     * Null until init runs; clearAdapter checks for that, and onTextChanged calls init itself when
     * it is still null.
     */
    private ArrayAdapter<Object> mAdapter;
    AsyncProgressDialog mAsyncProgressDialog;
    /**
     * Set to null by the "Yes" button of dynamicLocationDialog; doSearch then builds and registers
     * a new client before reading coordinates.
     */
    LocationClient mLocationCLient = null;
    /**
     * Handed to the adapter as its backing list, so the adapter's clear and add change this list
     * and the adapter's mObjects together.
     */
    private ArrayList<Object> mResults = new ArrayList<>();
    /**
     * Placeholder row for an empty result; getView gives it no click action.
     */
    private String NO_RESULTS_FOUND = "No results found";
    /**
     * Chooses navigation on row taps: true adds fragments into R.id.fragment_container, false
     * starts activities.
     */
    private boolean mIsFragment;
    /**
     * Last text seen by onTextChanged; SearchResultsFetched discards results when this has since
     * dropped below three characters.
     */
    String mSearchText;

    /**
     * Each constructor stores the context, takes the shared DataManager, and starts a location
     * lookup that reports to onLocationFetchedFinished, which then runs init.
     */
    public CustomSearchBar(Context context) {
        super(context);
        mContext = context;
        mDataManager = DataManager.get(mContext);
        mLocationCLient = new LocationClient(mContext);
        mLocationCLient.setLocationListener(this);
        mLocationCLient.determineLocation();
    }

    /**
     * Same setup as the one-argument constructor, for inflation from XML.
     */
    public CustomSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mDataManager = DataManager.get(mContext);
        mLocationCLient = new LocationClient(mContext);
        mLocationCLient.setLocationListener(this);
        mLocationCLient.determineLocation();
    }

    /**
     * Same setup again, with a default style.
     */
    public CustomSearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mDataManager = DataManager.get(mContext);
        mLocationCLient = new LocationClient(mContext);
        mLocationCLient.setLocationListener(this);
        mLocationCLient.determineLocation();
    }

    /**
     * Attaches an adapter over mResults and the keyboard search handler. This runs from
     * onLocationFetchedFinished, or from onTextChanged if a search comes first.
     */
    void init() {
        Log.v("Here", "Here init");
        mAdapter = new CustomArrayAdapter(mContext, mResults);
        setAdapter(mAdapter);

        // The keyboard's search key runs a search at once, without the three-character minimum. It
        // returns true only when a search was started; when offline the toast shows and false lets
        // the default action handling go on.
        this.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (!NetWorkUtil.checkInternetConnection(mContext)) {
                        Toast toast = Toast.makeText(mContext, "Please check internet connection.",
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        doSearch(v.getText());
                        return true;
                    }
                }
                return false;
            }
        });

        // Taps are handled by the listener each row sets in CustomArrayAdapter.getView, so no
        // list-level item listener is kept.
        this.setOnItemClickListener(null);
    }

    public void setIsFragment(boolean isFragment) {
        mIsFragment = isFragment;
    }

    /**
     * Three or more characters start a new search; fewer cancel any pending fetch and empty the
     * list. For example, typing "c" and then "ca" only clears, "car" shows an "Updating" row and
     * sends a search for "car", and deleting back to "ca" cancels it and clears the rows.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        if (text.length() >= 3) {
            if (!NetWorkUtil.checkInternetConnection(mContext)) {
                Toast toast = Toast.makeText(mContext, "Please check internet connection.",
                        Toast.LENGTH_LONG);
                toast.show();
            } else {
                if (mAdapter == null) {
                    init();
                }
                // The "Updating" row stands in while the request runs; getView gives it no click
                // action.
                mAdapter.clear();
                mAdapter.add("Updating");
                mSearchText = text.toString();

                if (mDataManager != null) {
                    // Cancelling the earlier fetch first means only the latest text's results come
                    // back through SearchResultsFetched.
                    mDataManager.cancelFetchSearchResults();
                }
                doSearch(text);
            }
        } else {
            mSearchText = text.toString();
            if (mDataManager != null) {
                mDataManager.cancelFetchSearchResults();
            }
            clearAdapter();
        }
    }

    /**
     * Left empty so the widget does no filtering of its own on each keystroke; rows come only from
     * SearchResultsFetched.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
    }

    /**
     * Does nothing before init has created the adapter.
     */
    private void clearAdapter() {
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    /**
     * The location connection is closed only in current-location mode and once a location is
     * ready; the DataManager search listener is reset in every case.
     */
    public void destroyLocationConnection() {
        if (LocationClient.usingCurrentLocation(mContext) && mLocationCLient != null) {
            if (mLocationCLient.locationReady()) {
                mLocationCLient.destroyConnection();
            }
        }
        mDataManager.resetSearchResultsListener();
    }

    /**
     * A location setting outside 1 to 3 shows the set-location dialog and clears the bar, setting
     * 1 without permission shows the permission dialog and clears the bar, and empty text sends
     * nothing. Otherwise the search uses the client's current coordinates and the fixed arguments
     * shown.
     */
    private void doSearch(CharSequence text) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int setting = sharedPreferences.getInt("com.pririza.android.LOCATION", 0);
        // 1, 2 and 3 are the valid location settings; 1 uses the device location
        if (setting == 1 || setting == 2 || setting == 3) {
            boolean permission = true;
            if (setting == 1) {
                permission = PermissionsUtil.checkLocationPermission(mContext);
                if (!permission) {
                    PermissionsUtil.locationPermissionsDialog(mContext);
                    // setEmpty's setText("") runs onTextChanged with empty text, which cancels any
                    // pending fetch and empties the rows.
                    setEmpty();
                    return;
                }
            }


            if (text.length() > 0) {
                // Made before the listener is registered: a stored or fixed location reports back
                // at once, and that report resets the search listener.
                if (mLocationCLient == null) {
                    mLocationCLient = new LocationClient(mContext);
                    mLocationCLient.setLocationListener(this);
                    mLocationCLient.determineLocation();
                }
                // Registered before the fetch so that its completion calls SearchResultsFetched on
                // this view.
                mDataManager.setSearchResultsListener(this);
                String lat = String.valueOf(mLocationCLient.getLatitudeCoordinate());
                String lng = String.valueOf(mLocationCLient.getLongitudeCordinate());
                mDataManager.fetchSearchResults("searchAll", lat, lng, "2", "250", text.toString());
            }
        } else {
            // Reached when no valid location setting is stored; the default 0 lands here.
            dynamicLocationDialog();
            setEmpty();
        }
    }

    /**
     * Setting empty text passes through onTextChanged first, so any pending fetch is cancelled and
     * the rows cleared before the drop-down closes and the keyboard hides.
     */
    public void setEmpty() {
        this.setText("");
        this.dismissDropDown();
        InputMethodManager imm = (InputMethodManager) mContext.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Adds the fragment over R.id.fragment_container instead of replacing it and pushes the change
     * on the back stack, so back returns to the screen beneath. The context must be an
     * AppCompatActivity or the cast throws ClassCastException.
     */
    public void startFragment(Fragment fragment) {
        FragmentManager fragmentManager = ((AppCompatActivity)mContext).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Unlike startFragment this replaces the container's content and tags the fragment
     * "LocationMap", still on the back stack.
     */
    public void startFragmentMap(Fragment fragment) {
        FragmentManager fragmentManager = ((AppCompatActivity)mContext).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentManager.findFragmentByTag("LocationMap");
        fragmentTransaction.replace(R.id.fragment_container, fragment, "LocationMap");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The adapter and listeners are set up once the location result is in; the location
     * connection is released afterwards.
     */
    @Override
    public void onLocationFetchedFinished() {
        Log.v("Here", "Here custom loc finished");

        init();
        destroyLocationConnection();
    }

    /**
     * Called by DataManager when a fetch completes. Rows are rebuilt from scratch: nothing if the
     * text is now under three characters, a toast and an empty list when the result is null, the
     * single NO_RESULTS_FOUND row when it is empty, and otherwise every result followed by the
     * search text. For "card" with four matches that gives five rows, the last one "card", which
     * opens the full results screen.
     */
    @Override
    public void SearchResultsFetched() {
        mAdapter.clear();
        if (mSearchText.length() >= 3) {
            ArrayList<Object> result = mDataManager.getSearchResults();
            if(result == null) {
                Toast.makeText(mContext, "Error searching request.", Toast.LENGTH_SHORT).show();;
                return;
            }

            if (result.size() == 0) {
                mAdapter.add(NO_RESULTS_FOUND);
            } else {
                    mAdapter.addAll(result);
                    // This trailing text row is the one getView turns into the link to the full
                    // results.
                    mAdapter.add(mSearchText);

            }
            mAdapter.notifyDataSetChanged();
            // The adapter's filter passes the whole list through unchanged; passing this view as
            // listener lets the widget refresh its popup when filtering completes.
            mAdapter.getFilter().filter(mSearchText, this);

            this.showDropDown();
        } else {
            clearAdapter();
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, only by its buttons.
     */
    public void dynamicLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Locations Services Not Enabled");
        StringBuffer message = new StringBuffer("Please set a location to allow dynamic search to work.  ");
        message.append("Would you like to set your location now?");
        builder.setMessage(message.toString()).setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                try {
                                    // Dropping the client makes the next doSearch create a fresh
                                    // one, so a location chosen on the setup screen is picked up.
                                    mLocationCLient = null;
                                    Intent intent = new Intent(mContext,
                                            SetupLocationActivity.class);
                                    intent.addFlags(android.R.drawable.alert_dark_frame);
                                    intent.putExtra("finish", false);
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG,
                                            "Could not display location ",
                                            e);
                                }
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Draws each row by the runtime type of its item and gives it the matching click action.
     * mObjects is the same list passed to super, so it matches the adapter's contents.
     */
    public class CustomArrayAdapter extends ArrayAdapter<Object> {
        Context mContext;
        ArrayList<Object> mObjects;

        public CustomArrayAdapter(Context context, ArrayList<Object> facilities) {
            super(context, R.layout.row_search_results, facilities);
            mContext = context;
            mObjects = facilities;
        }

        public class ViewHolder {
            TextView title;
            ImageView type;
            TextView distance;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the tag, so the three child views are looked
            // up only when a row is first inflated.
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.row_search_results, null, false);

                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.row_search_results_name);
                viewHolder.distance = (TextView) convertView.findViewById(R.id.row_search_results_distance);
                viewHolder.type = (ImageView) convertView.findViewById(R.id.row_search_results_image);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Each branch sets a fresh click listener because convertView may come back from
            // another position still carrying the previous row's listener.
            Object obj = mObjects.get(position);
            if (obj instanceof Practice) {
                final Practice item = (Practice)obj;
                viewHolder.type.setImageResource(R.drawable.search_bar_practice_icon);
                viewHolder.title.setText(item.getLocationName());
                viewHolder.distance.setText(item.getDistance() + " mi");

                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEmpty();

                        if (mIsFragment) {
                            startFragment(LocationDetailFragment.newInstance(item.toFacility()));
                        } else {
                            Intent intent = new LocationDetailActivity().newIntent(mContext, item.toFacility());
                            mContext.startActivity(intent);
                        }
                    }
                });

            } else if (obj instanceof Doctor) {
                // Doctor rows, unlike the facility rows, check connectivity before clearing the
                // bar, and open the doctor detail by doctor ID and location ID.
                final Doctor item = (Doctor)obj;
                viewHolder.type.setImageResource(R.drawable.search_bar_doctor_icon);
                viewHolder.title.setText(item.getName());
                viewHolder.distance.setText(item.getDistance() + " mi");

                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!NetWorkUtil.checkInternetConnection(getContext())) {
                            Toast toast = Toast.makeText(getContext(), "Please check internet connection.",
                                    Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            setEmpty();
                            launchDoctorDetail(item.getDoctorId(), item.getLocationId());
                        }
                    }
                });
            } else if (obj instanceof Hospital) {
                final Hospital item = (Hospital)obj;
                viewHolder.type.setImageResource(R.drawable.search_bar_hospital_icon);
                viewHolder.title.setText(item.getLocationName());
                viewHolder.distance.setText(item.getDistance() + " mi");

                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEmpty();

                        if (mIsFragment) {
                            startFragment(LocationDetailFragment.newInstance(item.toFacility()));
                        } else {
                            Intent intent = new LocationDetailActivity().newIntent(mContext, item.toFacility());
                            mContext.startActivity(intent);
                        }
                    }
                });
            }  else if (obj instanceof UrgentCare) {
                final UrgentCare item = (UrgentCare)obj;
                viewHolder.type.setImageResource(R.drawable.search_bar_urgent_care_icon);
                viewHolder.title.setText(item.getLocationName());
                viewHolder.distance.setText(item.getDistance() + " mi");

                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEmpty();

                        if (mIsFragment) {
                            startFragment(LocationDetailFragment.newInstance(item.toFacility()));
                        } else {
                            Intent intent = new LocationDetailActivity().newIntent(mContext, item.toFacility());
                            mContext.startActivity(intent);
                        }
                    }
                    });
            } else if (obj instanceof Pharmacy) {
                final Pharmacy item = (Pharmacy)obj;
                viewHolder.type.setImageResource(R.drawable.search_bar_pharmacy_icon);
                viewHolder.title.setText(item.getLocationName());
                viewHolder.distance.setText(item.getDistance() + " mi");

                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEmpty();

                        if (mIsFragment) {
                            startFragment(LocationDetailFragment.newInstance(item.toFacility()));
                        } else {
                            Intent intent = new LocationDetailActivity().newIntent(mContext, item.toFacility());
                            mContext.startActivity(intent);
                        }
                    }
                });
            } else if (obj instanceof String) {
                viewHolder.type.setImageResource(R.drawable.search_bar_additional_icon);
                viewHolder.title.setText(obj.toString());
                viewHolder.distance.setText("");

                // "Updating" and NO_RESULTS_FOUND rows stay inert; any other string is the
                // trailing search-text row.
                if (!obj.toString().equals(NO_RESULTS_FOUND) && !obj.toString().equals("Updating")) {
                        convertView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Splits every loaded result by type into five lists for the
                                // results screen; placeholder and text rows match no type and are
                                // skipped.
                                ArrayList<Doctor> doctors = new ArrayList<Doctor>();
                                ArrayList<Practice> practices = new ArrayList<Practice>();
                                ArrayList<Hospital> hospitals = new ArrayList<Hospital>();
                                ArrayList<UrgentCare> uCares = new ArrayList<UrgentCare>();
                                ArrayList<Pharmacy> pharmacies = new ArrayList<Pharmacy>();

                                for (Object obj : mObjects) {
                                    if (obj instanceof Doctor) {
                                        doctors.add((Doctor)obj);
                                    } else if (obj instanceof Practice) {
                                        practices.add((Practice)obj);
                                    } else if (obj instanceof Hospital) {
                                        hospitals.add((Hospital)obj);
                                    } else if (obj instanceof UrgentCare) {
                                        uCares.add((UrgentCare) obj);
                                    } else if (obj instanceof Pharmacy) {
                                        pharmacies.add((Pharmacy) obj);
                                    }
                                }
                                if (mIsFragment) {
                                    startFragment(SearchResultsFragment.newInstance(doctors,
                                            practices, hospitals, uCares, pharmacies));
                                } else {
                                    Intent intent = new SearchResultsActivity().newIntent(mContext, doctors,
                                            practices, hospitals, uCares, pharmacies);
                                    mContext.startActivity(intent);
                                }
                                // Called last because setEmpty clears the text, which through
                                // onTextChanged empties mObjects; the lists above must be built
                                // first.
                                setEmpty();
                            }
                        });
                } else {
                    // Clears any listener left on a recycled view so placeholder rows do nothing
                    // when tapped.
                    convertView.setOnClickListener(null);
                }
            }
            return convertView;
        }

        /**
         * Returns a new filter on each call. It ignores the typed constraint and reports the whole
         * list, so every fetched row stays visible; an empty list invalidates the data set instead
         * of just refreshing it.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = mObjects;
                    filterResults.count = mObjects.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                    if(filterResults.count > 0) {

                        notifyDataSetChanged();
                    } else{
                        notifyDataSetInvalidated();
                    }


                }
            };
        }

    }

    /**
     * Shows the doctor detail as a fragment or an activity, following mIsFragment like the other
     * rows.
     */
    private void launchDoctorDetail(String id, String locationId) {

        if (mIsFragment) {
            startFragment(FindADoctorDetailFragment.newInstance(id, locationId));
        } else {
            Intent intent = new FindADoctorDetailActivity().newIntent(mContext, id, locationId);
            mContext.startActivity(intent);
        }
    }
}
