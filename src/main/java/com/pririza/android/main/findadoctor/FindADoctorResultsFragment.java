/*
 * Shows doctor search results in a list and pages in more results 25 at a time. newInstance packs
 * the first page, the search arguments and a distance flag into the arguments, and onCreate
 * unpacks them. mCurrentStart holds the 1-based start of the next page, or -1 when no pages
 * remain, and the adapter adds a trailing "more" row only while it is positive. Tapping that row
 * runs loadMoreDoctors, which waits for a location fix; onLocationFetchedFinished then requests
 * the next page, and DoctorSearchResultsFetched appends it, rebuilds the adapter and restores the
 * scroll position. The static sListView is captured by the adapter and reset when the view goes
 * away.
 */
package com.pririza.android.main.findadoctor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.pririza.android.R;
import com.pririza.android.listener.DoctorSearchResultsListener;
import com.pririza.android.listener.LocationFinishedListener;
import com.pririza.android.main.AnalyticsApplication;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.main.Constants;
import com.pririza.android.main.LocationDetailMapFragment;
import com.pririza.android.main.ScheduleDoctorAppointmentActivity;
import com.pririza.android.main.dialogs.CallPhoneDialog;
import com.pririza.android.maps.LocationClient;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Entity;
import com.pririza.android.util.NetWorkUtil;
import com.pririza.android.web.DataManager;
import com.pririza.android.web.NovantMobileService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FindADoctorResultsFragment extends ListFragment implements OnClickListener, DoctorSearchResultsListener, LocationFinishedListener {
	Context mContext = null;
	
	private DataManager mDataManager;
	
	private static final String TAG = "FindADoctorResultsFragm";
	private static final String ARG_DOCTOR_LIST = "mDoctorList";
	private static final String ARG_DOCTOR_ARGS = "mDoctorArgs";
	private static final String ARG_SHOWDISTANCE = "ARG_SHOWDISTANCE";
	
	private AsyncProgressDialog mAsyncProgressDialog;
	/**
	 * Static, so it is shared by every instance; it is set from the adapter's parent on the first
	 * getView and cleared in newInstance, onDestroyView and on back. Row clicks, map clicks and
	 * the scroll restore after a page load all use it.
	 */
	private static ListView sListView;
	private LocationClient mLocationClient;
	private boolean mShowDistance;

	/**
	 * 1-based index of the first result of the next page to request; -1 means there are no further
	 * pages and hides the "more" row. Example: a first page of 25 doctors gives 26.
	 */
	private int mCurrentStart = 1;
	/**
	 * Passed through to fetchDoctorSearchResults, which reads indexes 0, 1 and 2, so the array
	 * must hold at least three entries before more results are loaded.
	 */
	private String[] mDoctorArgs = null;

	
	
	private ArrayList<Doctor> mDoctorList = null;

	public static FindADoctorResultsFragment newInstance(ArrayList<Doctor> doctorList,
            String[] doctorArgs, boolean showDistance) {
        FindADoctorResultsFragment fragment = new FindADoctorResultsFragment();
        // Arguments are only set when a list is given; with null, onCreate leaves mDoctorList
        // null.
        if (doctorList != null) {
            Bundle args = new Bundle();
            args.putParcelableArrayList(ARG_DOCTOR_LIST, doctorList);
            args.putStringArray(ARG_DOCTOR_ARGS, doctorArgs);
            args.putBoolean(ARG_SHOWDISTANCE, showDistance);
            fragment.setArguments(args);
        }
        // Clearing the static list view here makes the next getView capture this fragment's list
        // rather than one from an earlier instance.
        sListView = null;
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mDoctorList = getArguments().getParcelableArrayList(
					ARG_DOCTOR_LIST);
			mDoctorArgs = getArguments().getStringArray(ARG_DOCTOR_ARGS);
			mShowDistance = getArguments().getBoolean(ARG_SHOWDISTANCE);
			// A full first page (25 or more) means more results may exist, so the next request
			// starts after the last shown result; a shorter page means the search is exhausted.
			// Example: 25 doctors give a start of 26, and 12 doctors give -1.
			if (mDoctorList != null && mDoctorList.size() >= 25) {
				mCurrentStart = mDoctorList.size() + 1;
			} else {
				mCurrentStart = -1;
			}
		}
		
		mContext = this.getActivity();
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_find_a_doctor_results, container, false);
		final TextView title = (TextView) v.findViewById(R.id.title_text);
		title.setText("Find a Doctor");
		ImageView backButton = (ImageView) v.findViewById(R.id.title_back_button);
		backButton.setOnClickListener(this);
		
		// The adapter holds the same list object as mDoctorList, so later appends are visible
		// through it.
		CustomArrayAdapter docAdapter = new CustomArrayAdapter(mDoctorList);
		this.setListAdapter(docAdapter);
		
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		((AnalyticsApplication) getActivity().getApplicationContext()).sendTrackerInfo("FindADoctorResults");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		sListView = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		
		//check to see if there's internet connection, bail if not (because we can't show anything without that)
		if (NetWorkUtil.checkInternetConnection(this.getActivity()) == false) {
			Toast.makeText(getActivity(),"Please check internet connection.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Positions below the list size are doctor rows; the only position past them is the "more"
		// row that getCount adds.
		if (position < mDoctorList.size()) {
			
			FindADoctorDetailFragment fragment = FindADoctorDetailFragment.newInstance(mDoctorList.get(position).getDoctorId(),mDoctorList.get(position).getLocationId());
			
			// The detail fragment is added over this one in fragment_container rather than
			// replacing it, and the back stack entry lets back return to these results.
			FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();

		} else {
			// Clicked "More"
			Log.v(TAG," onLIstItemCLicked");
			loadMoreDoctors();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.title_back_button:
			
			//reset the static list  view so that it can be created again
			sListView = null;
			getActivity().onBackPressed();
			break;
		}
	}

	/** Click listener for the Phone numbers */
	private final OnClickListener mOnContactSelectActionClickListenerPhone1 = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ListView listView = getListView();			
			// The button sits inside the row, so the row is found from its parent;
			// getPositionForView returns a negative value when that view is not in the list, and
			// the guard below ignores that case.
			int position = listView.getPositionForView((View) v.getParent());
			Log.v(TAG, "Contact phone1 clicked, row " + position);

			if (position < 0) {
				return;
			}

			Doctor doc = (Doctor) getListAdapter().getItem(position);
			String phoneNumber = doc.getPhone();
			String name = doc.getPrimaryOfficeGroupName1();
            new CallPhoneDialog();
            // Opens the call dialog with the row's office group name and phone number.
            CallPhoneDialog.newInstance(name,phoneNumber).show(getActivity().getSupportFragmentManager(),"callDialog");
		}
	};
	
	
	/**
	 * Lists the doctors followed by one "View more" row while mCurrentStart is positive. Two view
	 * types keep doctor rows and the "more" row from being recycled into each other.
	 */
	private class CustomArrayAdapter extends BaseAdapter {

		private List<Doctor> mDocList = null;
		
		private static final int TYPE_DOCTOR = 0;
		private static final int TYPE_VIEW_MORE = 1;
		
		public CustomArrayAdapter(ArrayList<Doctor> docList) {
			mDocList = docList;
		}

		class RowViewHolder
		{
			public ImageView mMapAction;
		}
		
		@Override
		public int getCount() {
			// Example: 25 doctors with mCurrentStart 26 give 26 rows; with mCurrentStart -1 the
			// count is 25.
			int size = mDocList.size();
			if (mCurrentStart > 0) {
				size++;
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			if (position < mDocList.size()) {
				return mDocList.get(position);
			} else {
				// The "more" row has no doctor, so it maps to null.
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			if (position < mDoctorList.size()) {
				return TYPE_DOCTOR;
			} else {
				return TYPE_VIEW_MORE;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// The list is captured only when the field is null, so it stays the same until
			// newInstance, onDestroyView or the back button clears it.
			if (sListView == null) {
				sListView = (ListView) parent;
			}
			
			int type = getItemViewType(position);
			
			if (view == null) {
				
				switch (type) {
				
				case TYPE_DOCTOR:
					view = View.inflate(parent.getContext(), R.layout.row_find_a_doctor_result, null);
					break;
				case TYPE_VIEW_MORE:
					view = View.inflate(parent.getContext(), R.layout.row_find_a_location_result_view_more, null);
					break;
				}
			}
			
			if (type == TYPE_DOCTOR) {
				// A new holder is built and every view is looked up on each bind, so recycled rows
				// are fully rebound each time.
				RowViewHolder holder = new RowViewHolder();
				
				if (position >= 0 && position < getCount()) {
					// Bind data to views
					final Doctor d = (Doctor) getItem(position);
					
					Log.v("Doc position created = ",""+position);
					
					TextView displayName = (TextView) view.findViewById(R.id.find_a_doctor_result_name_text);
					displayName.setText(d.getReverseName()); 

					Button phoneButton1 = (Button) view.findViewById(R.id.find_a_doctor_result_phone_button);
					phoneButton1.setText(d.getPhone());
					phoneButton1.setOnClickListener(mOnContactSelectActionClickListenerPhone1);
					
					TextView scheduleAppointmentButton = (TextView)view.findViewById(R.id.find_a_doctor_schedule_appointment_button);
					// The scheduling link appears only when the doctor has a schedule URL, and it
					// passes the doctor as a parcelable extra. Setting GONE otherwise matters
					// because a recycled row may still show the link.
					if(d.getOpenScheduleURL() != null)
					{
						scheduleAppointmentButton.setVisibility(View.VISIBLE);
						scheduleAppointmentButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(),ScheduleDoctorAppointmentActivity.class);
								Bundle b = new Bundle();
								b.putParcelable("doctorDetails", d);
								intent.putExtras(b);
								startActivity(intent);
								
							} 
						});
					}
					else
					{
						scheduleAppointmentButton.setVisibility(View.GONE);
					}
					
					
					TextView location = (TextView) view.findViewById(R.id.find_a_doctor_result_practice_text);
					location.setText(d.getPrimaryOfficeGroupName1());
					
					// Each extra is appended only when it is longer than one character, joined
					// with ", ". Example: "Cardiology" with extras "Pediatrics" and null gives
					// "Cardiology, Pediatrics".
					String speciality = d.getPrimarySpecialtyDescription();
					if(d.getSpecialtyExtra1()!=null){
						if(d.getSpecialtyExtra1().length()>1){
							speciality = speciality.concat(", "+d.getSpecialtyExtra1());
						}
					}
					
					if(d.getSpecialtyExtra2()!=null){
						if(d.getSpecialtyExtra2().length()>1){
							speciality = speciality.concat(", "+d.getSpecialtyExtra2());
						}
					}
					
					 TextView specialtyLabelText = (TextView) view.findViewById(R.id.find_a_doctor_result_specialties_label);
					 // The specialties label is blanked when the specialty text is empty, so the
					 // row shows no label without a value.
					 specialtyLabelText.setText( speciality.isEmpty() ? "" : getString(R.string.SpecialtiesColon) );
					 
					 TextView specialties = (TextView) view.findViewById(R.id.find_a_doctor_result_specialties_text);
					 specialties.setText(speciality);
					
					TextView distance = (TextView) view.findViewById(R.id.find_a_doctor_result_distance_text);
					// Distance is shown only when it is positive and the distance flag is on; that
					// flag follows location availability once more results are loaded.
					if (d.getDistance() > 0 && mShowDistance) {
						distance.setText(Constants.distanceFormat.format(d.getDistance()));
					} else {
						distance.setText("");
					}
					
					ImageView mappedImage = (ImageView) view.findViewById(R.id.find_a_doctor_result_icon);
					NovantMobileService mobileService = new NovantMobileService();
					// The image URL is built for size "90" and loaded by Picasso. The placeholder
					// check below runs right after the request is made, so it applies only when
					// the view holds no drawable at that moment, and the load can still replace
					// the image later.
					Picasso.with(getActivity()).load(mobileService.getImageUrl(d.getImageName(), "90")).into(mappedImage);
				
					if(mappedImage.getDrawable()==null)	{
						mappedImage.setImageResource(R.drawable.android_no_image_doctor);
						}
					
						ImageView novantImage = (ImageView) view.findViewById(R.id.find_a_doctor_novant_icon);
						ImageView myChartImage = (ImageView) view.findViewById(R.id.find_a_doctor_my_chart_icon);
						// A value of "1" shows both icons and any other value hides them; GONE
						// also clears icons left on recycled rows.
						if (d.getIsNMG().equals("1")) {
							novantImage.setVisibility(View.VISIBLE);
							myChartImage.setVisibility(View.VISIBLE);
						} else {
							novantImage.setVisibility(View.GONE);
							myChartImage.setVisibility(View.GONE);
						}
										
						// On API 16 and above, the whole row gets its own click listener that
						// forwards to onListItemClick with this position and the captured list
						// view.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								view.setOnClickListener(new OnClickListener() {						
							  @Override
							  public void onClick(View v) {
								onListItemClick(sListView, v,position, v.getId());								
								}							
							});
						}        

				}
				
				holder.mMapAction = (ImageView) view.findViewById(R.id.find_a_doctor_result_map_action);
				holder.mMapAction.setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								
								Log.v(TAG, "Map clicked, row " + position);

								if (position < 0) {
									return;
								}

								// The row's adapter item is passed as an Entity to the map
								// fragment, which is added on top under the tag "LocationMap" with
								// a back stack entry.
								Entity entry = (Entity) sListView.getAdapter().getItem(position);
								FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
								transaction.add(R.id.fragment_container, LocationDetailMapFragment.newInstance(entry,false),"LocationMap");
								transaction.addToBackStack(null);
								transaction.commit();
									
								}
								});
				
				view.setTag(holder);
				
				

			} else {
				// The "more" row runs the same paging whether it is tapped through this listener
				// or as a list item.
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Log.v(TAG, "View more clicked");
						
						loadMoreDoctors();
					}
				});
			}

			//Style the list
			if (position % 2 == 1) {
			      view.setBackgroundColor(Color.rgb(238, 238, 238));
			} else
			{
			      view.setBackgroundColor(Color.rgb(255, 255, 255));
			}		
			return view;
		}
		
	}

	/**
	 * Creates the location client and data manager on first use, shows a progress dialog and
	 * registers this fragment as the listener of both. The fetch itself runs only after
	 * determineLocation reports back through onLocationFetchedFinished.
	 */
	void loadMoreDoctors() {
		
		if(mLocationClient == null)
		{
			mLocationClient = new LocationClient(getActivity());
		}
		
		if(mDataManager==null)
			mDataManager = DataManager.get(getActivity());
		
		//create the progress dialog
		mAsyncProgressDialog = AsyncProgressDialog.show(getActivity(),"", "");
		
		//set the listeners
		mDataManager.setDoctorSearchResultsListener(this);
		mLocationClient.setLocationListener(this);
		
		//now kick off the request, but will only continue when the location has been retrieved
		mLocationClient.determineLocation();
	}

	@Override
	public void DoctorSearchResultsFetched() {
		
		//check for errors
		ArrayList<Doctor> appendList = mDataManager.getDoctors();
		// A null list counts as a failed request: the dialog closes and nothing is appended, so
		// mCurrentStart is unchanged and the "more" row stays for a retry.
		if(appendList==null)
		{
			if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing()) {
				mAsyncProgressDialog.dismiss();
			}
			Toast.makeText(mContext, "Error getting doctors. Please try again.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mDoctorList.addAll(appendList);
		// Example: with a start of 26, a full page of 25 moves it to 51 and the row stays; a page
		// of 10 sets it to -1 and the row goes away.
		if (appendList.size() < 25) {
			mCurrentStart = -1;	// Nothing left. Remove "more" element
		} else {
			mCurrentStart += 25;
		}

		// Setting a new adapter resets the list to the top, so the first visible position is saved
		// before the reset and reapplied after it.
		int pos = sListView.getFirstVisiblePosition();		
		setListAdapter(new CustomArrayAdapter(mDoctorList));
		sListView.setSelection(pos);

		if (mAsyncProgressDialog != null && mAsyncProgressDialog.isShowing()) {
			mAsyncProgressDialog.dismiss();
		}
		
	}
	
	@Override
	public void onLocationFetchedFinished() {
		
		mShowDistance = mLocationClient.locationReady();
		
		// The location connection is closed only in current-location mode once a fix is ready.
		if(LocationClient.usingCurrentLocation(getActivity()) && mLocationClient!=null && mLocationClient.locationReady())
			mLocationClient.destroyConnection();
		
		// The search arguments go in the order 0, 2, 1, followed by the start index and a page
		// size of 25. That size must match the 25 used for paging in onCreate and
		// DoctorSearchResultsFetched.
		mDataManager.fetchDoctorSearchResults("physicianSearch",
			String.valueOf(mLocationClient.getLatitudeCoordinate()),
			String.valueOf(mLocationClient.getLongitudeCordinate()), 
			mDoctorArgs[0],
			mDoctorArgs[2],
			mDoctorArgs[1],
			String.valueOf(mCurrentStart), 
			String.valueOf(25) );  //page size
		
	}	
	
	
}
