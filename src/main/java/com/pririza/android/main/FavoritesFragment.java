/*
 * Shows the user's saved favorite doctors and facilities in one list, lets them mark rows with a
 * check box and delete the marked ones, and opens detail, map or call screens from a row. loadData
 * starts LoadFavoriteDoctorsTask, whose result clears the adapter and adds the doctors, and which
 * then starts LoadFavoriteFacilitiesTask to append facilities, so after a load the doctors come
 * before the facilities. Selection lives on each Entity's selected flag: the check box listeners
 * set it and getSelectedFavorites reads it back through the adapter. Deleting removes entries
 * through the shared NovantMobileDAO instance and calls loadData again to rebuild the list from
 * storage.
 */
package com.pririza.android.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.pririza.android.R;
import com.pririza.android.dao.NovantMobileDAO;
import com.pririza.android.main.dialogs.CallPhoneDialog;
import com.pririza.android.main.findadoctor.FindADoctorDetailFragment;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Entity;
import com.pririza.android.model.Facility;
import com.pririza.android.web.NovantMobileService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends ListFragment implements View.OnClickListener {
    private final static String TAG = "FavoritesFrag";

    private Context mContext;


    /**
     * Per-row state stored as the check box's tag. getView makes a fresh one on every bind, with
     * isSelected taken from the Entity's selected flag. Deletion reads the Entity's own selected
     * flag, not this one.
     */
    class RowViewHolder
    {
        public boolean isSelected;
        public int position;
        /**
         * The check box image this holder is attached to as a tag; the doctor toggle listener
         * changes this view's image.
         */
        public ImageView mSelectAction;

        public RowViewHolder()
        {
            isSelected = false;
            position = -1;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        NovantMobileDAO dao = new NovantMobileDAO(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_favorites, container, false);

        TextView titleText = (TextView) layoutView.findViewById(R.id.title_text);
        titleText.setText("Favorites");

        ImageView titlePersonButton = (ImageView) layoutView.findViewById(R.id.title_back_button);
        titlePersonButton.setOnClickListener(this);

        ImageView titleFavoriteButton = (ImageView) layoutView.findViewById(R.id.TitleFavoriteButton);
        // The title bar's favorite button serves as the delete action here, so it gets the delete
        // image and is routed to onClick.
        titleFavoriteButton.setImageResource(R.drawable.android_btn_favorites_delete_unselected);
        titleFavoriteButton.setOnClickListener(this);

        // The adapter is set before loadData so the tasks' onPostExecute can reach a
        // SummaryEntityAdapter through getListAdapter; its list stays null, and getCount returns
        // 0, until the doctors task clears it.
        setListAdapter(new SummaryEntityAdapter());

        loadData();

        return layoutView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The application context is cast to AnalyticsApplication, and "Favorites" is passed to
        // sendTrackerInfo on every start, so each return to this screen reports again.
        final AnalyticsApplication application = (AnalyticsApplication)getActivity().getApplicationContext();
        application.sendTrackerInfo("Favorites");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    public void loadData() {
        // doInBackground ignores the empty string argument; this one call reloads both doctors and
        // facilities through the task chain.
        new LoadFavoriteDoctorsTask().execute("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_button:
                getActivity().onBackPressed();
                break;

            case R.id.TitleFavoriteButton:
                // Read when the delete button is tapped, before any dialog opens, so a confirm
                // deletes the rows that were marked at that moment.
                final List<Entity> favsToDelete = getSelectedFavorites();
                // With nothing marked, only an information dialog is shown and nothing is deleted.
                if(favsToDelete.size() == 0)
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Nothing Selected")
                            .setMessage("No favorites are selected to delete.  Please select a favorite using the check box on the left side and try again.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
                else
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Are You Sure?")
                            .setMessage("Are you sure you want to delete these favorites?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // This listener is registered only as the positive button, so
                                    // BUTTON_POSITIVE is the case that runs; the negative button
                                    // has its own empty listener.
                                    switch (whichButton){
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            deleteFavorites(favsToDelete);
                                        } break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        {

                                        } break;
                                    }                               }
                                }
                            ).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                }

                break;
        }
    }

    /**
     * Walks every adapter row and collects the entities whose selected flag is set, doctors and
     * facilities alike. It returns an empty list, not null, when none are marked, which onClick
     * checks with size() == 0.
     */
    private List<Entity> getSelectedFavorites()
    {
        List<Entity> locations = new ArrayList<Entity>();
        ListAdapter adapter = getListAdapter();
        int itemCount = adapter.getCount();
        for(int itemIndex = 0; itemIndex < itemCount; ++itemIndex)
        {
            Entity obj = (Entity)adapter.getItem(itemIndex);
            if(obj.isSelected())
            {
                locations.add(obj);
            }
            Log.d(TAG, "Got object " + obj.toString());
        }

        return locations;
    }

    /**
     * Runs on the UI thread from the confirm dialog. Each entity is removed only when
     * favoriteExists returns a positive count, so entries already gone from storage are skipped.
     * The adapter is not edited directly; loadData rebuilds it from storage afterwards.
     */
    void deleteFavorites(List<Entity> selectedFavorites)
    {
        Log.d(TAG, "Deleting " + selectedFavorites.size() + " favorites");

        NovantMobileDAO dao = NovantMobileDAO.getInstance();
        for(Entity favorite : selectedFavorites)
        {
            int hasFavorite = dao.favoriteExists(favorite);

            if(hasFavorite > 0)
                dao.removeFavorite(favorite);
        }

        // Reload favorites
        loadData();
    }

    /**
     * The tapped row is disabled at once and re-enabled 1000 ms later, so a quick double tap
     * cannot stack two detail fragments for one row.
     */
    @Override
    public void onListItemClick(ListView l, final View v, int position, long id) {
        v.setEnabled(false);

        Log.d(TAG, "Doctor item clicked!");

        Entity e = (Entity)l.getAdapter().getItem(position);

        Fragment detailFragment = null;

        // The view type decides the cast: only TYPE_DOCTOR rows build a detail fragment here,
        // while facility rows set their own click listener in getView.
        int entityType = l.getAdapter().getItemViewType(position);

        if(entityType == SummaryEntityAdapter.TYPE_DOCTOR)
        {
            Doctor doctor = (Doctor)e;

            if(doctor.getLocationId() != null)
                detailFragment = FindADoctorDetailFragment.newInstance(doctor.getDoctorId(), doctor.getLocationId());
            else
                detailFragment = FindADoctorDetailFragment.newInstance(doctor.getDoctorId(), null);
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // add rather than replace keeps this list fragment in the container under the detail
        // screen, and the back stack entry lets the back button remove the detail and show the
        // list again.
        fragmentTransaction.add(R.id.fragment_container, detailFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        v.postDelayed(new Runnable(){
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Called from a facility row's click listener. Unlike onListItemClick, this replaces the
     * container's fragment and tags it "LocationDetails"; the back stack entry lets back bring
     * this list back.
     */
    private void openDetailsFragment(Facility facility)
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        getFragmentManager().findFragmentByTag("LocationDetails");

        Fragment browseFragment = LocationDetailFragment.newInstance(facility);

        fragmentTransaction.replace(R.id.fragment_container, browseFragment, "LocationDetails");
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    /**
     * Same replace-and-back-stack pattern with the tag "LocationMap"; useCurrentLocation goes
     * straight to LocationDetailMapFragment.newInstance, and the row's map action passes false.
     */
    private void openMapFragment(Facility facility, boolean useCurrentLocation)
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        getFragmentManager().findFragmentByTag("LocationMap");

        Fragment browseFragment = LocationDetailMapFragment.newInstance(facility, useCurrentLocation);

        fragmentTransaction.replace(R.id.fragment_container, browseFragment, "LocationMap");
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    /**
     * Same replace-and-back-stack pattern for HoldMyPlaceFragment, but the fragment gets no tag.
     */
    private void openHoldMyPlaceFragment(Facility facility)
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment browseFragment = HoldMyPlaceFragment.newInstance(facility);

        fragmentTransaction.replace(R.id.fragment_container, browseFragment);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    /**
     * Toggles a doctor row's selection. The clicked view is the check box, so its parent is used
     * to find the row position; a negative position means the view is not in the list and the tap
     * is ignored.
     */
    private final View.OnClickListener mOnDoctorSelectActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getListView().getPositionForView((View) v.getParent());
            Log.v(TAG, "Favorite checkbox clicked, row " + position);
            if (position < 0) {
                return;
            }

            final ListAdapter f = getListView().getAdapter();
            final Doctor e = (Doctor)f.getItem(position);

            // The holder was set as the check box's tag in getView. Flipping its flag and the
            // Doctor's flag together keeps the image and the deletion state in step until the next
            // bind rebuilds the holder from the Entity.
            RowViewHolder holder = (RowViewHolder)v.getTag();
            if(holder == null)
                return;
            holder.isSelected = !holder.isSelected;
            final ImageView checkBox = holder.mSelectAction;
            if(holder.isSelected) {
                checkBox.setImageResource(R.drawable.android_btn_favorites_checkbox_selected);
                e.setSelected(true);
            } else {
                checkBox.setImageResource(R.drawable.android_btn_favorites_checkbox_unselected);
                e.setSelected(false);
            }
        }
    };

    /**
     * Facility version of the toggle; here the image is set on the clicked view itself, which
     * getView makes the same check box as holder.mSelectAction.
     */
    private final View.OnClickListener mOnFacilitySelectActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getListView().getPositionForView((View) v.getParent());
            Log.v(TAG, "Favorite checkbox clicked, row " + position);

            if (position < 0) {
                return;
            }

            final Facility e = (Facility)getListAdapter().getItem(position);

            RowViewHolder holder = (RowViewHolder)v.getTag();
            if(holder == null)
                return;
            holder.isSelected = !holder.isSelected;
            final ImageView checkBox = (ImageView)v;
            if(holder.isSelected) {
                checkBox.setImageResource(R.drawable.android_btn_favorites_checkbox_selected);
                e.setSelected(true);
            } else {
                checkBox.setImageResource(R.drawable.android_btn_favorites_checkbox_unselected);
                e.setSelected(false);
            }
        }
    };

    /**
     * Opens the call dialog for a doctor row's phone button, passing the doctor's name and phone.
     */
    private final View.OnClickListener mOnContactSelectActionClickListenerPhone1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getListView().getPositionForView((View) v.getParent());
            Log.v(TAG, "Contact phone1 clicked, row " + position);

            if (position < 0) {
                return;
            }

            // Can assume that this is a Doctor and not a Facility
            Doctor doctor = (Doctor)getListAdapter().getItem(position);

            CallPhoneDialog newFragment = new CallPhoneDialog().newInstance(doctor.getName(), doctor.getPhone());

            newFragment.show(getActivity().getSupportFragmentManager(), "callDialog");
        }
    };

    /**
     * Facility counterpart of the phone listener, set on the call image of facility rows; it opens
     * the same dialog with the facility's name and phone.
     */
    private final View.OnClickListener mOnCallActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getListView().getPositionForView((View) v.getParent());
            Log.v(TAG, "Contact phone1 clicked, row " + position);

            if (position < 0) {
                return;
            }

            Facility facility = (Facility)getListAdapter().getItem(position);

            CallPhoneDialog newFragment = new CallPhoneDialog().newInstance(facility.getName(), facility.getPhone());

            newFragment.show(getActivity().getSupportFragmentManager(), "callDialog");
        }
    };


    /**
     * Second step of the load chain, started only from LoadFavoriteDoctorsTask once the list has
     * been cleared. It appends rather than clears, so the doctors added just before stay in the
     * list.
     */
    public class LoadFavoriteFacilitiesTask extends AsyncTask<String, Void, ArrayList<Facility>> {
        private AsyncProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts, and dismissed in onPostExecute
            // whether or not data arrived.
            dialog = AsyncProgressDialog.show(getActivity(), "", "");
        }

        @Override
        protected ArrayList<Facility> doInBackground(String... params) {
            NovantMobileDAO dao = NovantMobileDAO.getInstance();
            // Runs on a background thread, so the storage read does not block the UI.
            ArrayList<Facility> facilities = dao.loadFacilities();

            return facilities;
        }

        @Override
        protected void onPostExecute(ArrayList<Facility> facilities) {
            if(dialog != null && dialog.isShowing())
                dialog.dismiss();

            // Only a null result shows the toast; an empty list adds no rows and shows no message.
            if(facilities == null) {
                Toast.makeText(getActivity(), "You have no facility favorites.", Toast.LENGTH_LONG).show();
            }
            else {
                ((SummaryEntityAdapter)getListAdapter()).addAll(facilities);
            }
        }
    }

    /**
     * First step of the load chain, started by loadData both on view creation and after a delete.
     */
    public class LoadFavoriteDoctorsTask extends AsyncTask<String, Void, ArrayList<Doctor>> {
        private AsyncProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = AsyncProgressDialog.show(getActivity(), "", "");
        }

        @Override
        protected ArrayList<Doctor> doInBackground(String... params) {
            NovantMobileDAO dao = NovantMobileDAO.getInstance();
            ArrayList<Doctor> doctors = dao.loadDoctors();

            return doctors;
        }

        @Override
        protected void onPostExecute(ArrayList<Doctor> doctors) {
            if(dialog != null && dialog.isShowing())
                dialog.dismiss();

            // On null the list is left as it was and the facilities task is not started, so the
            // previous rows stay and no facilities are loaded.
            if(doctors == null) {
                return;
            }
            else {
                // Clear the favorites list first in case a previous favorite was removed from the list.
                SummaryEntityAdapter adapter = ((SummaryEntityAdapter)getListAdapter());
                // This also creates the list object that addAll appends to, so it must run before
                // the first addAll.
                adapter.clearItemList();

                adapter.addAll(doctors);
                // Started only after the doctors are in place, so facilities are appended after
                // them.
                new LoadFavoriteFacilitiesTask().execute("");
            }
        }
    }

    /**
     * Holds doctors and facilities in one list and draws each with its own row layout, chosen by
     * getItemViewType.
     */
    private class SummaryEntityAdapter extends BaseAdapter{
        private final static int TYPE_DOCTOR = 0;
        private final static int TYPE_FACILITY = 1;
        /**
         * Two view types: ListView keeps a separate recycle pool per type, so a convertView handed
         * to getView already has the layout of that row's type.
         */
        private final static int TYPE_MAX_COUNT = TYPE_FACILITY + 1;

        /**
         * Null until clearItemList runs; getCount and getItem treat null as an empty list.
         */
        private List<Entity> entityList = null;

        public SummaryEntityAdapter() {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entity e = (Entity)getItem(position);

            // A new holder on every bind, seeded from the Entity's flag, so a recycled view never
            // carries the selection of the row it showed before.
            RowViewHolder holder = new RowViewHolder();
            holder.position = position;
            holder.isSelected = e.isSelected();

            int t = getItemViewType(position);

            View view = convertView;

            // Inflation happens only when no recycled view is given; otherwise the recycled view
            // is filled again below.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch(t) {
                    case TYPE_DOCTOR:
                        view = vi.inflate(R.layout.row_favorite_doctor, null);
                        break;

                    case TYPE_FACILITY:
                        view = vi.inflate(R.layout.row_favorite_location, null);
                        break;
                }
            }

            // Alternating stripes: odd positions get light grey (238, 238, 238) and even ones
            // white, so position 3 gives 3 % 2 == 1 and turns grey. Both branches set a color, so
            // a recycled row never keeps its old stripe.
            if(position % 2 == 1) {
                view.setBackgroundColor(Color.rgb(238, 238, 238));
            } else {
                view.setBackgroundColor(Color.rgb(255, 255, 255));
            }

            switch(t) {
                case TYPE_DOCTOR:

                    final Doctor doctor = (Doctor)e;

                    ImageView doctorCheckBox = (ImageView)view.findViewById(R.id.favorite_doctor_checkbox_image);
                    // The check box image follows the Entity's selected flag on every bind,
                    // together with the new holder.
                    doctorCheckBox.setImageResource(holder.isSelected ? R.drawable.android_btn_favorites_checkbox_selected : R.drawable.android_btn_favorites_checkbox_unselected);
                    holder.mSelectAction = doctorCheckBox;
                    holder.mSelectAction.setOnClickListener(mOnDoctorSelectActionClickListener);
                    doctorCheckBox.setTag(holder);

                    ImageView doctorPhoto = (ImageView)view.findViewById(R.id.favorite_doctor_icon);
                    NovantMobileService service = new NovantMobileService();
                    // The URL comes from getImageUrl with the doctor's image name and "150";
                    // Picasso loads it into the photo view without blocking the bind.
                    Picasso.with(getActivity()).load(service.getImageUrl(doctor.getImageName(), "150")).into(doctorPhoto);

                    TextView doctorName = (TextView)view.findViewById(R.id.favorite_doctor_name_text);
                    doctorName.setText(doctor.getReverseName());

                    TextView doctorPractice = (TextView)view.findViewById(R.id.favorite_doctor_practice_text);
                    doctorPractice.setText(doctor.getPrimaryOfficeGroupName1());

                    TextView doctorSpecialties = ((TextView)view.findViewById(R.id.favorite_doctor_specialties_text));
                    doctorSpecialties.setText(doctor.getPrimarySpecialtyDescription());

                    final TextView lblDoctorSpecialties = ((TextView)view.findViewById(R.id.favorite_doctor_specialties_label));
                    // INVISIBLE rather than GONE keeps the label's space in the layout when the
                    // doctor has no specialty text.
                    if(doctor.getPrimarySpecialtyDescription().isEmpty())
                        lblDoctorSpecialties.setVisibility(View.INVISIBLE);
                    else
                        lblDoctorSpecialties.setVisibility(View.VISIBLE);

                    Button phoneButton = (Button)view.findViewById(R.id.favorite_doctor_phone_button);
                    phoneButton.setText(doctor.getPhone());
                    phoneButton.setOnClickListener(mOnContactSelectActionClickListenerPhone1);

                    View novantMDGIcon = view.findViewById(R.id.favorite_doctor_novant_icon);
                    // Only the exact string "0" hides the icon; any other value shows it.
                    if(doctor.getIsNMG().equals("0")) {
                        novantMDGIcon.setVisibility(View.GONE);
                    } else {
                        novantMDGIcon.setVisibility(View.VISIBLE);
                    }

                    break;

                case TYPE_FACILITY:
                    final Facility f = (Facility)e;

                    // Facility rows take their own click listener that opens location details; a
                    // recycled facility view gets a new listener bound to the current Facility on
                    // each bind.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openDetailsFragment(f);
                        }
                    });

                    final ImageView locationCheckBox = (ImageView)view.findViewById(R.id.favorite_location_checkbox_image);
                    locationCheckBox.setImageResource(holder.isSelected ? R.drawable.android_btn_favorites_checkbox_selected : R.drawable.android_btn_favorites_checkbox_unselected);
                    holder.mSelectAction = locationCheckBox;
                    holder.mSelectAction.setOnClickListener(mOnFacilitySelectActionClickListener);
                    locationCheckBox.setTag(holder);

                    TextView hospitalName = (TextView)view.findViewById(R.id.favorite_location_name_text);
                    hospitalName.setText(f.getName());

                    TextView hospitalAddress = (TextView)view.findViewById(R.id.favorite_location_address_text);
                    hospitalAddress.setText(f.getPrimaryOfficeAddressLine1() + ", " + f.getCity());

                    ImageView mapAction = (ImageView)view.findViewById(R.id.favorite_location_map_action);
                    mapAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Disabled for 1000 ms after the tap, as in onListItemClick, so a
                            // quick second tap cannot open a second map screen.
                            v.setEnabled(false);
                            openMapFragment(f, false);

                            v.postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                }
                            }, 1000);
                        }
                    });

                    ImageView phoneAction = (ImageView)view.findViewById(R.id.favorite_location_call_action);
                    phoneAction.setOnClickListener(mOnCallActionClickListener);
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            if(entityList == null)
                return 0;

            return entityList.size();
        }

        @Override
        public Object getItem(int position) {
            if(entityList == null)
                return null;

            return entityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids follow list order and change whenever rows are
            // added or removed.
            return position;
        }

        /**
         * Appends and asks the ListView to redraw; entityList must already exist, which the
         * doctors task ensures by calling clearItemList first.
         */
        public void addAll(ArrayList<? extends Entity> list) {
            this.entityList.addAll(list);
            notifyDataSetChanged();
        }

        public void clearItemList() {
            // Swaps in a new empty list rather than clearing in place, then redraws so the old
            // rows vanish.
            this.entityList = new ArrayList<>();
            notifyDataSetChanged();
        }

        /**
         * Only asks the ListView to rebind its visible rows, which reruns getView and so loads
         * each doctor photo again.
         */
        public void updateImages() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Any entity that is not a Doctor is treated as a facility.
            Entity item = (Entity)getItem(position);
            if(item instanceof  Doctor) {
                return TYPE_DOCTOR;
            } else {
                return TYPE_FACILITY;
            }
        }


    }
}
