/*
 * Shows one doctor's details. onCreate takes the doctor and location ids from the arguments. While
 * no doctor is held, onStart registers this fragment as the DataManager's detail listener,
 * requests the detail and shows a progress dialog. doctorDetailFetched then stores the result and
 * fills the views through setDoctorDetails, or toasts and goes back if nothing came. The root view
 * stays invisible until data is shown. onClick sends taps on the title and detail views to a call
 * dialog, the browser, a map fragment, the favorites store or the scheduling screen. mDoctor is
 * kept across onStop and onStart, so a later start redraws without fetching again.
 */
package com.pririza.android.main.findadoctor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.dao.NovantMobileDAO;
import com.pririza.android.listener.DoctorDetailListener;
import com.pririza.android.main.AnalyticsApplication;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.main.Constants;
import com.pririza.android.main.LocationDetailMapFragment;
import com.pririza.android.main.ScheduleDoctorAppointmentActivity;
import com.pririza.android.main.dialogs.CallPhoneDialog;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.OtherLocation;
import com.pririza.android.web.DataManager;
import com.pririza.android.web.NovantMobileService;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FindADoctorDetailFragment extends Fragment implements View.OnClickListener, DoctorDetailListener {
    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    private static final String ARG_DOCTORID = "ARG_DOCTORID";
    private static final String ARG_LOCATIONID = "ARG_LOCATIONID";
    private static final String ARG_DOCTOR = "mDoctor";
    /**
     * Extra key read from the result intent in onActivityResult when the request code is
     * REQUEST_DOCTOR.
     */
    private static final String RESULT_DOCTOR = "RESULT_DOCTOR";
    private static final int REQUEST_DOCTOR = 0;
    /**
     * Set from mDoctor in loadRightSideDetails; getLocation searches it when an other-location
     * phone button is tapped.
     */
    List<OtherLocation> mOtherLocations;
    @BindView(R.id.title_back_button)
    ImageView mBackButton;
    @BindView(R.id.title_text)
    TextView mTitleText;

    @BindView(R.id.doctor_details_name_text_view)
    TextView mDoctorAppointmentNameTextView;
    @BindView(R.id.doctor_details_appointment_request_text_view)
    TextView mAppointmentRequestTextView;
    @BindView(R.id.doctor_details_office_text_view)
    TextView mofficeTextView;
    @BindView(R.id.doctor_details_call_text_view)
    TextView mCallTextView;
    @BindView(R.id.doctor_details_photo_image_view)
    ImageView mDoctorPhotoImageView;
    @BindView(R.id.doctor_details_my_chart_image_view)
    ImageView mMyChartImageView;
    @BindView(R.id.doctor_details_novant_icon)
    ImageView mNovantIcon;
    @BindView(R.id.doctor_details_address_textview)
    TextView mAddressTextView;

    @BindView(R.id.doctor_details_get_directions_text_view)
    TextView mGetDirectionsTextView;
    @BindView(R.id.doctor_details_website_text_view)
    TextView mWebSiteTextView;
    @BindView(R.id.doctor_details_facebook_text_view)
    TextView mFaceBookTextView;
    @BindView(R.id.doctor_details_videos_text_view)
    TextView mVideosTextView;
    @BindView(R.id.doctor_details_favorites_text_view)
    TextView mFavoritesTextView;

    @BindView(R.id.doctor_details_specialties_text_view)
    TextView mSpecialtiesTextView;
    @BindView(R.id.doctor_details_staff1_text_view)
    TextView mStaff1TextView;
    @BindView(R.id.doctor_details_active_staff_linear_layout)
    LinearLayout mActiveStaffLinearLayout;
    @BindView(R.id.doctor_details_other_locations_linear_layout)
    LinearLayout mOtherLocationsLinearLayout;
    @BindView(R.id.doctor_details_other_locations_layout)
    RelativeLayout mOtherLocationsLayout;
    @BindView(R.id.doctor_details_education_layout)
    LinearLayout mEducationLayout;
    @BindView(R.id.doctor_details_residency_layout)
    LinearLayout mResdiencyLayout;
    @BindView(R.id.doctor_details_education_textview)
    TextView mEducationTextView;
    @BindView(R.id.doctor_details_residency_textview)
    TextView mResidencyTextView;


    /**
     * Null until a fetch delivers a doctor; onStart uses this to choose between fetching and
     * redrawing.
     */
    private Doctor mDoctor = null;
    private String mDoctorID;
    private String mLocationID;
    private static final String TAG = "FindADoctorDetail";
    /**
     * Root view that is kept invisible while loading and made visible once details are set.
     */
    private View mDetailView;
    /**
     * Obtained on the first onStart and reused after that.
     */
    private DataManager mDataManager;

    /**
     * Shown while a fetch is pending and dismissed either when the result arrives or in onStop.
     */
    private AsyncProgressDialog mAsyncProgressDialog;

    public FindADoctorDetailFragment() {
        mDetailView = null;
    }

    /**
     * Both ids may be null; onCreate reads them only when the doctor id key is present.
     */
    public static FindADoctorDetailFragment newInstance(String doctorID, String locationId) {
        FindADoctorDetailFragment fragment = new FindADoctorDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOCTORID, doctorID);
        args.putString(ARG_LOCATIONID, locationId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check to see if a doctor id has been passed in
        if (getArguments() != null && getArguments().containsKey(ARG_DOCTORID)) {
            mDoctorID = getArguments().getString(ARG_DOCTORID);
            mLocationID = getArguments().getString(ARG_LOCATIONID);
        }
        NovantMobileDAO novantMobileDAO = new NovantMobileDAO(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_a_doctor_detail, container, false);
        // Binding has to happen before any view field is used below.
        ButterKnife.bind(this, view);
        mDetailView = view;

        mTitleText.setText("Doctor Details");
        mBackButton.setOnClickListener(this);
        mFavoritesTextView.setOnClickListener(this);
        mGetDirectionsTextView.setOnClickListener(this);
        mCallTextView.setOnClickListener(this);
        // The appointment request view gets its listener later, in loadLeftSideDetails, and only
        // when a schedule URL exists.
        mWebSiteTextView.setOnClickListener(this);

        // hide detail view until doctor info is loaded
        mDetailView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A doctor already held, for example after onStop then onStart, is redrawn without another
        // request.
        if (mDoctor == null) {
            // get doctor
            if(mDataManager == null) {
                mDataManager = DataManager.get(getActivity());
            }


            // set doctor detail listener
            mDataManager.setDoctorDetailListener(this);
            mDataManager.fetchDoctorDetail("physicianDetail", mDoctorID, mLocationID);

            // The progress dialog has an empty title and message; it stays until the result
            // arrives or the fragment stops.
            mAsyncProgressDialog = AsyncProgressDialog.show(getActivity(), "", "");
        } else {
            mDetailView.setVisibility(View.VISIBLE);
            setDoctorDetails();
        }

        ((AnalyticsApplication) getActivity().getApplicationContext()).sendTrackerInfo(TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A fetch still pending is dropped here; onStart requests it again while mDoctor is null.
        if (mDataManager != null) {
            mDataManager.resetDoctorDetailListener();
        }
        // Dismissed here as well, so the dialog does not stay up after the fragment stops.
        if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing())
            mAsyncProgressDialog.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        // Each case id must match a view given this listener in onCreateView, or, for the
        // appointment request view, in loadLeftSideDetails.
        switch (v.getId()) {
            case R.id.title_back_button:
                onBackPressed();
                break;
            case R.id.doctor_details_appointment_request_text_view:
                intent = new Intent(getActivity(), ScheduleDoctorAppointmentActivity.class);
                Bundle bundle = new Bundle();
                // The whole Doctor is passed as a Parcelable under "doctorDetails" to the
                // scheduling screen.
                bundle.putParcelable("doctorDetails", mDoctor);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.doctor_details_website_text_view:
                intent = new Intent(Intent.ACTION_VIEW);
                // The website view is visible only when the website is non-empty, as set in
                // loadLeftSideDetails; the string is parsed as-is, with no scheme added.
                intent.setData(Uri.parse(mDoctor.getWebsite()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Could not open doctor website", e);
                }
                break;
            case R.id.doctor_details_call_text_view:
                DialogFragment dialog = new CallPhoneDialog();
                // The call dialog gets the primary office group name as its display name, along
                // with the doctor's phone.
                dialog = CallPhoneDialog.newInstance(mDoctor.getPrimaryOfficeGroupName1(), mDoctor.getPhone());
                dialog.show(getActivity().getSupportFragmentManager(), "callDialog");
                break;
            case R.id.doctor_details_get_directions_text_view:
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // The map is added on top of fragment_container rather than replacing it; the
                // back-stack entry lets Back remove the map and show this fragment again.
                ft.add(R.id.fragment_container, LocationDetailMapFragment.newInstance(mDoctor, false), "LocationMap");
                // Apply the changes
                ft.addToBackStack(null);
                ft.commit();
                break;
            case R.id.doctor_details_favorites_text_view:
                NovantMobileDAO novantMobileDAO = NovantMobileDAO.getInstance();
                // A count above zero means the doctor is already saved, so the tap removes it. The
                // label and icon change only if removeFavorite reports at least one row removed.
                if (novantMobileDAO.favoriteExists(mDoctor) > 0) {
                    if (novantMobileDAO.removeFavorite(mDoctor) > 0) {
                        Toast.makeText(getActivity(), "Doctor " + mDoctor.getName() + " removed from Favorites.", Toast.LENGTH_LONG).show();
                        mFavoritesTextView.setText("Add to favorites");
                        mFavoritesTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.android_favorite_icon, 0, 0, 0);
                    }
                } else {
                    // The add result is not checked; the label and icon switch to the saved state
                    // after the call.
                    novantMobileDAO.addFavorite(mDoctor);

                    Toast.makeText(getActivity(), "Doctor " + mDoctor.getName() + " added to Favorites.", Toast.LENGTH_LONG).show();
                    mFavoritesTextView.setText("Remove from favorites");
                    mFavoritesTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.android_favorite_icon_filled, 0, 0, 0);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_DOCTOR) {
            // The returned doctor is saved as a favorite, and the favorites view switches to its
            // saved state.
            Doctor doctor = (Doctor) result.getParcelableExtra(RESULT_DOCTOR);

            NovantMobileDAO novantMobileDAO = NovantMobileDAO.getInstance();
            novantMobileDAO.addFavorite(doctor);

            Toast.makeText(getActivity(), "Doctor " + doctor.getName() + " added to Favorites.", Toast.LENGTH_LONG).show();
            mFavoritesTextView.setText("Remove from favorites");
            mFavoritesTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.android_favorite_icon_filled, 0, 0, 0);
        }
    }

    @Override
    public void doctorDetailFetched() {
        // The result is read from the DataManager; the callback itself carries no data.
        mDoctor = mDataManager.getDoctorDetail();

        if (mDoctor == null) {
            Toast.makeText(getActivity(), "Unable to load Doctor information, please try again.", Toast.LENGTH_LONG).show();
            // No doctor means nothing to show, so the user is told and sent back through the host
            // activity.
            this.onBackPressed();
        } else {
            // show the detail view
            mDetailView.setVisibility(View.VISIBLE);

            //todo animation?
            setDoctorDetails();
        }

        // The progress dialog is closed in both the success and the failure branch.
        if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing())
            mAsyncProgressDialog.dismiss();

        // Unregistering here stops later detail deliveries from reaching this fragment.
        mDataManager.resetDoctorDetailListener();
    }


    void onBackPressed() {
        // Delegates to the host activity's back handling.
        getActivity().onBackPressed();
    }

    /**
     * Requires mDoctor to be non-null and the views to be bound; it is called only from onStart
     * and doctorDetailFetched after those hold.
     */
    private void setDoctorDetails() {
        loadLeftSideDetails();
        loadRightSideDetails();
    }

    private void loadLeftSideDetails() {
        // A bitmap already on the Doctor is used directly; otherwise the image URL is built at a
        // pixel width and loaded with Picasso.
        if (mDoctor.getIcon() != null) {
            mDoctorPhotoImageView.setImageBitmap(mDoctor.getIcon());
        } else {
            float dpi = getResources().getDisplayMetrics().density;
            // Converts the dp width to pixels, rounding to the nearest value. Example: if the
            // constant were 100 on a 2.0-density screen, 100 * 2.0 + 0.5 = 200.5, which truncates
            // to 200.
            int thumbnailWidth = (int) ((Constants.DOCTOR_DETAIL_IMAGE_WIDTH * dpi) + 0.5f);

            NovantMobileService novantMobileService = new NovantMobileService();
            String imageUrl = novantMobileService.getImageUrl(mDoctor.getImageName(), String.valueOf(thumbnailWidth));
            Picasso.with(getActivity()).load(imageUrl).into(mDoctorPhotoImageView);

            // Picasso fills the view right away only on a memory-cache hit; otherwise the view is
            // empty at this point, so the no-image drawable shows until the load completes.
            if (mDoctorPhotoImageView.getDrawable() == null) {
                mDoctorPhotoImageView.setImageResource(R.drawable.android_no_image_doctor);
            }
        }
        // Both icons show only when getIsNMG is exactly the string "1"; null or any other value
        // hides them.
        if (mDoctor.getIsNMG() != null && mDoctor.getIsNMG().equals("1")) {
            mMyChartImageView.setVisibility(View.VISIBLE);
            mNovantIcon.setVisibility(View.VISIBLE);
        } else {
            mMyChartImageView.setVisibility(View.GONE);
            mNovantIcon.setVisibility(View.GONE);
        }

        NovantMobileDAO novantMobileDAO = NovantMobileDAO.getInstance();
        // The favorites label starts in the state that matches what the store already holds, which
        // onClick then toggles.
        if (novantMobileDAO.favoriteExists(mDoctor) > 0) {
            mFavoritesTextView.setText("Remove from favorites");
            mFavoritesTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.android_favorite_icon_filled, 0, 0, 0);
        } else {
            mFavoritesTextView.setText("Add to favorites");
            mFavoritesTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.android_favorite_icon, 0, 0, 0);
        }

        if (mDoctor.getWebsite() == null || mDoctor.getWebsite().length() == 0) {
            mWebSiteTextView.setVisibility(View.GONE);
        } else {
            mWebSiteTextView.setVisibility(View.VISIBLE);
        }

        // The appointment link is visible, and only then clickable, when a schedule URL is
        // present.
        if (mDoctor.getOpenScheduleURL() != null) {
            mAppointmentRequestTextView.setVisibility(View.VISIBLE);
            mAppointmentRequestTextView.setOnClickListener(this);
        } else {
            mAppointmentRequestTextView.setVisibility(View.GONE);
        }

        //FIXME FACEBOOK VIEW AND VIDEOS VIEW NOT ACTIVATED
        mFaceBookTextView.setVisibility(View.GONE);
        mVideosTextView.setVisibility(View.GONE);
    }

    private void loadRightSideDetails() {
        mDoctorAppointmentNameTextView.setText(mDoctor.getName());
        mofficeTextView.setText(mDoctor.getPrimaryOfficeGroupName1());
        if (mDoctor.getAddress() != null)
            mAddressTextView.setText(mDoctor.getAddress());

        String specialties = mDoctor.getPrimarySpecialtyDescription();
        // Extras are appended only if longer than one character, so empty and one-character values
        // are skipped. Example: "Cardiology" with extra1 "Pediatrics" and extra2 "" gives
        // "Cardiology, Pediatrics".
        if (mDoctor.getSpecialtyExtra1() != null && mDoctor.getSpecialtyExtra1().length() > 1) {
            specialties = specialties.concat(", " + mDoctor.getSpecialtyExtra1());
        }
        if (mDoctor.getSpecialtyExtra2() != null && mDoctor.getSpecialtyExtra2().length() > 1) {
            specialties = specialties.concat(", " + mDoctor.getSpecialtyExtra2());
        }
        mSpecialtiesTextView.setText(specialties);

        List<String> locs = mDoctor.getStaffLocations();
        String staff = "";
        if (locs != null && locs.size() != 0) {
            mActiveStaffLinearLayout.setVisibility(View.VISIBLE);
            for (String loc : locs) {
                // Each location is followed by a newline, and the substring drops the last one.
                // Example: ["A", "B"] builds "A\nB\n" and shows "A\nB".
                staff = staff + loc + "\n";
            }
            mStaff1TextView.setText(staff.substring(0, staff.length() - 1));
        } else {
            mActiveStaffLinearLayout.setVisibility(View.GONE);
        }

        mOtherLocations = mDoctor.getOtherLocations();
        if (mOtherLocations != null && mOtherLocations.size() != 0) {
            mOtherLocationsLayout.setVisibility(View.VISIBLE);
            // Old rows are cleared so that redrawing from the kept mDoctor in onStart does not
            // duplicate them.
            mOtherLocationsLinearLayout.removeAllViews();
            for (int i = 0; i < mOtherLocations.size(); i++) {
                OtherLocation otherLoc = mOtherLocations.get(i);

                // Each row layout is expected to hold, in order, a name TextView, an address
                // TextView and a phone Button at child indices 0, 1 and 2.
                LinearLayout otherLocLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_doctor_details_other_locations_linear_layout, null);
                TextView locName = (TextView) otherLocLayout.getChildAt(0);
                TextView locAddress = (TextView) otherLocLayout.getChildAt(1);

                locName.setText(otherLoc.getLocationName());
                locAddress.setText(otherLoc.getFullAddress());

                Button phoneNum = (Button) otherLocLayout.getChildAt(2);
                // The phone button shows only for a non-empty number; otherwise it is hidden.
                if (otherLoc.getPhone() != null && otherLoc.getPhone().length() > 0) {
                    phoneNum.setText(otherLoc.getPhone());
                    phoneNum.setVisibility(View.VISIBLE);
                    phoneNum.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The location is looked up again by the button's text, so when
                            // several locations share a number, the last one in the list supplies
                            // the dialog's name.
                            String phone = ((Button) view).getText().toString();
                            OtherLocation otherLoc = getLocation(phone);

                            DialogFragment dialog;
                            dialog = new CallPhoneDialog();
                            dialog = CallPhoneDialog.newInstance(otherLoc.getLocationName(), otherLoc.getPhone());
                            dialog.show(getActivity().getSupportFragmentManager(), "callDialog");
                        }
                    });
                } else {
                    phoneNum.setVisibility(View.GONE);
                }

                mOtherLocationsLinearLayout.addView(otherLocLayout);
            }
        } else
            mOtherLocationsLayout.setVisibility(View.GONE);

        // The education section is hidden when the medical school is null or empty.
        if (mDoctor.getMedSchool() == null || mDoctor.getMedSchool().length() == 0) {
            mEducationLayout.setVisibility(View.GONE);
        } else {
            mEducationLayout.setVisibility(View.VISIBLE);
            mEducationTextView.setText(mDoctor.getMedSchool());
        }

        // The residency section is hidden when the residency is null or empty.
        if (mDoctor.getResidency() == null || mDoctor.getResidency().length() == 0) {
            mResdiencyLayout.setVisibility(View.GONE);
        } else {
            mResdiencyLayout.setVisibility(View.VISIBLE);
            mResidencyTextView.setText(mDoctor.getResidency());
        }
    }

    /**
     * Scans the whole list without stopping early, so the last location whose phone equals the
     * given number wins; returns null when none match.
     */
    private OtherLocation getLocation(String phoneNumber) {
        OtherLocation loc = null;

        for (int i = 0; i < mOtherLocations.size(); i++) {
            if (phoneNumber.equals(mOtherLocations.get(i).getPhone())) {
                loc = mOtherLocations.get(i);
            }
        }

        return loc;
    }

}
