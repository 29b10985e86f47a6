/*
 * Shows one facility's details and turns taps on them into actions. newInstance packs a Facility
 * into the fragment arguments, onCreate unpacks it into mFacility, and onCreateView binds the
 * views with ButterKnife, fills them from mFacility and hides each row whose source data is empty
 * or has no map URL. A single onClick, registered on the wired views, toggles the favorite through
 * the DAO singleton, opens a call dialog, dials the care-now number, pushes the directions map
 * fragment, or asks for confirmation before opening the website or a map outside the app.
 * mFacility and mContext, both set in onCreate, are read by every later callback.
 */
package com.pririza.android.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.dao.NovantMobileDAO;
import com.pririza.android.main.dialogs.CallPhoneDialog;
import com.pririza.android.model.Facility;
import com.pririza.android.web.NovantMobileService;
import com.squareup.picasso.Picasso;

/**
 * Implements View.OnClickListener itself so one switch on view IDs serves the back button and
 * every row; a view reaches onClick only if onCreateView registered this fragment as its listener.
 */
public class LocationDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag used when an intent for dialing, a website or a map finds no activity to handle it.
     */
    private static final String TAG = "FindALocnDetlFragment";

    @BindView(R.id.title_back_button)
    ImageView mBackButton;

    @BindView(R.id.title_text)
    TextView mTitleText;

    @BindView(R.id.location_details_facility_imageview)
    ImageView mFacilityImageView;

    @BindView(R.id.location_details_favorites_textview)
    TextView mLocDetailsFavoritesTextView;

    @BindView(R.id.location_details_wait_times_textview)
    TextView mLocDetailsWaitTimesTextView;

    @BindView(R.id.location_details_call_textview)
    TextView mLocDetailsCallTextView;

    @BindView(R.id.location_details_get_directions_textview)
    TextView mLocDetailsGetDirectionsTextView;

    @BindView(R.id.location_details_hold_place_textview)
    TextView mLocDetailsHolPlaceTextView;

    @BindView(R.id.location_details_facility_name_textview)
    TextView mLocDetailsNameTextView;

    @BindView(R.id.location_details_facility_address_line1_textview)
    TextView mLocDetailsAddressLine1TextView;

    @BindView(R.id.location_details_facility_address_line2_textview)
    TextView mLocDetailsAddressLine2TextView;

    @BindView(R.id.location_details_care_now_textview)
    TextView mLocDetailsCareNowTextView;

    @BindView(R.id.location_details_hours_textview)
    TextView mLocDetailsHoursTextview;

    @BindView(R.id.location_details_website_textview)
    TextView mLocDetailsWebsiteTextView;

    @BindView(R.id.location_details_who_we_are_textview)
    TextView mLocDetailsWhoWeAreTextView;

    @BindView(R.id.location_details_facility_map_textview)
    TextView mFacilityMapTextView;

    @BindView(R.id.location_details_campus_map_textview)
    TextView mCampusMapTextView;

    @BindView(R.id.location_details_phone_button)
    Button mLocDetailsPhoneButton;

    @BindView(R.id.location_detail_who_we_are_layout)
    LinearLayout mWhoWeAreLayout;


    /**
     * Null until onCreate reads the arguments; onCreateView and onClick dereference it without
     * checks, so the fragment must be created through newInstance with a non-null facility.
     */
    private Facility mFacility = null;
    /**
     * The hosting activity, captured in onCreate and used as the context for toasts and
     * confirmation dialogs.
     */
    private Context mContext;

    /**
     * Argument key shared by newInstance, which writes the facility, and onCreate, which reads it
     * back.
     */
    private static final String ARG_FACILITY = "facility";


    /**
     * The framework recreates fragments through this no-argument constructor and restores their
     * arguments, so the facility must travel in the arguments Bundle rather than a constructor
     * parameter.
     */
    public LocationDetailFragment() {
    }

    /**
     * Stores the facility as a Parcelable argument so it is still available after the fragment is
     * recreated, for example on rotation.
     */
    public static LocationDetailFragment newInstance(Facility facility) {
        LocationDetailFragment fragment = new LocationDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FACILITY, facility);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constructed DAO object is not kept; all later DAO access in this class goes through
        // NovantMobileDAO.getInstance().
        new NovantMobileDAO(this.getActivity());
        // getArguments() is null when the fragment was made without newInstance; mFacility then
        // stays null.
        if (getArguments() != null) {
            mFacility = getArguments().getParcelable(ARG_FACILITY);
        }

        mContext = this.getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location_detail,
                container, false);

        // Must run before any bound field is used; it fills every @BindView field from the
        // inflated layout v.
        ButterKnife.bind(this, v);

        mTitleText.setText("Location details");
        mBackButton.setOnClickListener(this);

        // The wait-time row appears only for a non-null, non-empty wait-time code; tapping it
        // shows getWaitTime(), not the code.
        if (mFacility.getWaitTimeCode() != null && mFacility.getWaitTimeCode().length() > 0) {
            mLocDetailsWaitTimesTextView.setVisibility(View.VISIBLE);
            mLocDetailsWaitTimesTextView.setOnClickListener(this);
        } else {
            mLocDetailsWaitTimesTextView.setVisibility(View.GONE);
        }

        // Favorites button
        mLocDetailsFavoritesTextView.setOnClickListener(this);

        // A result above zero means the facility is already saved; the label and icon chosen here
        // match that state, and onClick flips both whenever it changes the favorite.
        int faves = NovantMobileDAO.getInstance().favoriteExists(mFacility);
        if (faves > 0) {
            mLocDetailsFavoritesTextView.setText("Remove from favorites");
            mLocDetailsFavoritesTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.android_favorite_icon_filled, 0, 0, 0);
        } else {
            mLocDetailsFavoritesTextView.setText("Add to favorites");
            mLocDetailsFavoritesTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.android_favorite_icon, 0, 0, 0);
        }

        mLocDetailsGetDirectionsTextView.setOnClickListener(this);
        mLocDetailsCallTextView.setOnClickListener(this);


        // MAPS
        String campusMapUrl = Constants.CAMPUS_MAPS_HASHMAP.get(mFacility.getLocationID());
        String facMapUrl = Constants.FAC_MAPS_HASHMAP.get(mFacility.getLocationID());

        // Both maps are keyed by the facility's location ID; a null lookup means there is no map,
        // so the row is hidden and gets no listener, and the map cases in onClick then never see a
        // null URL from this screen.
        if (campusMapUrl == null) {
            mCampusMapTextView.setVisibility(View.GONE);
        } else {
            mCampusMapTextView.setOnClickListener(this);
        }

        if (facMapUrl == null) {
            mFacilityMapTextView.setVisibility(View.GONE);
        } else {
            mFacilityMapTextView.setOnClickListener(this);
        }

        // The hold-place row is hidden for every facility regardless of its data.
        mLocDetailsHolPlaceTextView.setVisibility(View.GONE);


        // name and address
        mLocDetailsNameTextView.setText(mFacility.getName());
        mLocDetailsAddressLine1TextView.setText(mFacility.getPrimaryOfficeAddressLine1());
        mLocDetailsAddressLine2TextView.setText(mFacility.getCityStateZip());


        // The care-now row is shown and made clickable only when a non-empty care-now number
        // exists.
        if (mFacility.getCareNowNumber() != null && mFacility.getCareNowNumber().length() > 0) {
            mLocDetailsCareNowTextView.setVisibility(View.VISIBLE);
            mLocDetailsCareNowTextView.setOnClickListener(this);
        } else {
            mLocDetailsCareNowTextView.setVisibility(View.GONE);
        }

        // Hours
        if (mFacility.getHours() != null && mFacility.getHours().length() > 0) {
            // The whole hours layout is toggled, not just the text view, so its label disappears
            // along with the value.
            v.findViewById(R.id.location_detail_hours_layout).setVisibility(View.VISIBLE);
            // Hours come in 1 line; break them into one line per day range
            String hours = mFacility.getHours().replaceAll("pmSat", "pm\nSat");
            // Splits the single-line hours at day boundaries, e.g. "Mon-Fri 8am-5pmSat 9am-1pmSun
            // closed" becomes "Mon-Fri 8am-5pm", "Sat 9am-1pm" and "Sun closed" on three lines.
            hours = hours.replaceAll("pmSun", "pm\nSun");
            // Adds a line break after each "p.m.", e.g. "8 a.m.-5 p.m.Sat 9 a.m.-1 p.m." becomes
            // two lines ending in "p.m.", with a trailing newline after the last.
            hours = hours.replaceAll("p.m.", "p.m.\n");
            mLocDetailsHoursTextview.setText(hours);
        } else {
            v.findViewById(R.id.location_detail_hours_layout).setVisibility(View.GONE);
        }

        // Who we are
        if (mFacility.getWhoWeAre() != null && mFacility.getWhoWeAre().length() > 0) {
            mWhoWeAreLayout.setVisibility(View.VISIBLE);
            mLocDetailsWhoWeAreTextView.setText(mFacility.getWhoWeAre());

        } else {
            mWhoWeAreLayout.setVisibility(View.GONE);
        }

        // Website
        if (mFacility.getWebsite() != null && mFacility.getWebsite().length() != 0) {
            mLocDetailsWebsiteTextView.setVisibility(View.VISIBLE);
            mLocDetailsWebsiteTextView.setOnClickListener(this);
        } else {
            mLocDetailsWebsiteTextView.setVisibility(View.GONE);
        }

        // Phone
        if (mFacility.getPhone() != null) {
            // Only null hides the button; an empty phone string still shows an empty, clickable
            // button.
            mLocDetailsPhoneButton.setText(mFacility.getPhone());
            mLocDetailsPhoneButton.setVisibility(View.VISIBLE);
            mLocDetailsPhoneButton.setOnClickListener(this);
        } else {
            mLocDetailsPhoneButton.setVisibility(View.GONE);
        }

        // Runs last, after every bound view has been filled.
        loadImage(mFacility.getImageID());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Casts the application context, so this throws ClassCastException if the app's
        // Application class is not AnalyticsApplication.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplicationContext();
        application.sendTrackerInfo("LocationDetailFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction ft;
        // Cases match the IDs of the views given this listener in onCreateView; any other ID falls
        // through the switch and does nothing.
        switch (v.getId()) {
            case R.id.title_back_button:
                onBackPressed();
                break;

            // Shows the current wait time, or "No wait time" when it is null or empty.
            case R.id.location_details_wait_times_textview:
                String message = "No wait time";
                if (mFacility.getWaitTime() != null && mFacility.getWaitTime().length() > 0) {
                    message = "Current wait time is " + mFacility.getWaitTime();
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                break;

            // The favorite state is read from the DAO again on each tap rather than trusted from
            // the label, so the toggle follows the stored data.
            case R.id.location_details_favorites_textview:
                NovantMobileDAO dao = NovantMobileDAO.getInstance();
                if (dao.favoriteExists(mFacility) > 0) {
                    int removed = dao.removeFavorite(mFacility);
                    // The label and icon flip only if the DAO reports at least one removed row;
                    // otherwise the screen still says "Remove from favorites".
                    if (removed > 0) {
                        Toast.makeText(mContext, mFacility.getName() + " removed from Favorites.", Toast.LENGTH_LONG).show();
                        mLocDetailsFavoritesTextView.setText("Add to favorites");
                        mLocDetailsFavoritesTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.android_favorite_icon, 0, 0, 0);
                    }
                } else {
                    // The result of addFavorite is not checked, so the toast and label change
                    // whenever this branch runs.
                    dao.addFavorite(mFacility);
                    Toast.makeText(mContext, mFacility.getName() + " added to Favorites.", Toast.LENGTH_LONG).show();
                    mLocDetailsFavoritesTextView.setText("Remove from favorites");
                    mLocDetailsFavoritesTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.android_favorite_icon_filled, 0, 0, 0);
                }
                break;

            // Both the call row and the phone button open the same dialog with the facility's name
            // and phone number; it is shown on the child fragment manager under the tag
            // "callDialog".
            case R.id.location_details_call_textview:
            case R.id.location_details_phone_button:
                String phoneString = mFacility.getPhone();
                String nameString = mFacility.getName();

                new CallPhoneDialog();
                CallPhoneDialog.newInstance(nameString, phoneString).show(getChildFragmentManager(), "callDialog");
                break;

            case R.id.location_details_get_directions_textview:
                // Adds the map fragment on top of this one in fragment_container and records the
                // step on the back stack, so pressing back removes the map and returns here.
                ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, LocationDetailMapFragment.newInstance(mFacility, false), "LocationMap");
                ft.addToBackStack(null);
                ft.commit();
                break;

            // Same add-and-back-stack pattern as directions, with no tag on the new fragment.
            case R.id.location_details_hold_place_textview:
                ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, HoldMyPlaceFragment.newInstance(mFacility));
                ft.addToBackStack(null);
                ft.commit();
                break;

            // Opens the dialer with the number prefilled rather than placing the call, so no call
            // permission is needed.
            case R.id.location_details_care_now_textview:
                String careNowPhoneString = mFacility.getCareNowNumber();
                if (careNowPhoneString != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // Strips dashes and parentheses before building the tel: URI, e.g. "(704)
                        // 555-0100" becomes "704 5550100"; spaces are left in place.
                        careNowPhoneString = careNowPhoneString.replace("-", "");
                        careNowPhoneString = careNowPhoneString.replace("(", "");
                        careNowPhoneString = careNowPhoneString.replace(")", "");
                        intent.setData(Uri.parse("tel:" + careNowPhoneString));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Thrown when no installed app handles ACTION_DIAL; the tap is then only
                        // logged.
                        Log.e(TAG, "Could not call given phone number", e);
                    }
                } else {
                    // show a toast if there's no phone number
                    Toast.makeText(mContext, "The selected Doctor does not currently have a phone number.", Toast.LENGTH_LONG).show();
                }
                break;
            // Asks for confirmation before leaving the app; setCancelable(false) means back or an
            // outside touch cannot dismiss the dialog, only OK or Cancel.
            case R.id.location_details_website_textview:

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                // set title
                alertDialogBuilder.setTitle("Are You Sure?");
                StringBuffer sb = new StringBuffer();
                sb.append("Are you sure you want to leave the Novant Health mobile app?");
                // set dialog message
                alertDialogBuilder
                        .setMessage(sb.toString())
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // The website string is parsed as is when OK is pressed; a value
                                // the system cannot open ends in the ActivityNotFoundException
                                // branch below.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFacility.getWebsite()));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG, "Could not open facility website", e);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();

                            }
                        }
                );

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                break;
            // Same confirmation flow as the website, but the URL is looked up again in
            // FAC_MAPS_HASHMAP when OK is pressed.
            case R.id.location_details_facility_map_textview:
                alertDialogBuilder = new AlertDialog.Builder(mContext);

                // set title
                alertDialogBuilder.setTitle("Are You Sure?");
                sb = new StringBuffer();
                sb.append("Are you sure you want to leave the Novant Health mobile app?");
                // set dialog message
                alertDialogBuilder
                        .setMessage(sb.toString())
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.FAC_MAPS_HASHMAP.get(mFacility.getLocationID())));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG, "Could not open map", e);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();

                            }
                        }
                );

                // create alert dialog
                alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                break;
            // Same confirmation flow, using the campus map URL from CAMPUS_MAPS_HASHMAP looked up
            // when OK is pressed.
            case R.id.location_details_campus_map_textview:
                alertDialogBuilder = new AlertDialog.Builder(mContext);

                // set title
                alertDialogBuilder.setTitle("Are You Sure?");
                sb = new StringBuffer();
                sb.append("Are you sure you want to leave the Novant Health mobile app?");
                // set dialog message
                alertDialogBuilder
                        .setMessage(sb.toString())
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.CAMPUS_MAPS_HASHMAP.get(mFacility.getLocationID())));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG, "Could not open map", e);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();

                            }
                        }
                );

                // create alert dialog
                alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                break;
        }
    }

    /**
     * Hands the title bar's back button to the host activity's back handling, as if the system
     * back key had been pressed.
     */
    void onBackPressed() {
        getActivity().onBackPressed();
    }

    /**
     * Picasso loads the image for imageID at the URL built by getImageUrl with the size argument
     * "150", and places it into the facility image view.
     */
    public void loadImage(String imageID) {
        NovantMobileService service = new NovantMobileService();
        Picasso.with(this.getActivity()).load(service.getImageUrl(imageID, "150")).into(mFacilityImageView);

        // Checked immediately after into() returns: if the view holds no drawable at that moment,
        // the no-image resource is set.
        if (mFacilityImageView.getDrawable() == null)
            mFacilityImageView.setImageResource(R.drawable.android_no_image_location);
    }
}
