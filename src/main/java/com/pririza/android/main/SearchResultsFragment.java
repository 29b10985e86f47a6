/*
 * Shows one scrollable list that mixes doctors, practices, hospitals, urgent cares and pharmacies,
 * built from five lists passed in through newInstance. onCreate reads the lists back out of the
 * fragment arguments. onCreateView then flattens them into one list in which a marker string comes
 * before each non-empty group, and hands that list to the inner adapter. The adapter picks a row
 * layout for each element type, fills it and wires taps: phone buttons open a call dialog through
 * one shared listener, and row taps put a detail fragment into the activity's fragment_container
 * with a back-stack entry. The title bar's back button is routed to the fragment's own onClick.
 */
package com.pririza.android.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pririza.android.R;
import com.pririza.android.main.dialogs.CallPhoneDialog;
import com.pririza.android.main.findadoctor.FindADoctorDetailFragment;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Hospital;
import com.pririza.android.model.Pharmacy;
import com.pririza.android.model.Practice;
import com.pririza.android.model.UrgentCare;
import com.pririza.android.util.NetWorkUtil;
import com.pririza.android.web.NovantMobileService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchResultsFragment extends Fragment implements OnClickListener {

	private static final String TAG = "SearchResultsFragment";

	/**
	 * Set in onCreateView. The phone listener uses this and mAdapter to map a tapped button back
	 * to its list item, so it can only work once the view exists.
	 */
	private ListView mListView;

	private CustomAdapter mAdapter;

	/**
	 * These five lists are filled in onCreate from the arguments. Each must be non-null by
	 * onCreateView, because the for-each loops there dereference them.
	 */
	private ArrayList<Doctor> mDoctors;

	private ArrayList<Practice> mPractices;

	private ArrayList<Hospital> mHospitals;

	private ArrayList<UrgentCare> mUrgentCares;
	
	private ArrayList<Pharmacy> mPharmacies;

	private Context mContext;

	/**
	 * Marker strings placed in the adapter's list ahead of each group. They are final fields with
	 * constant initializers, which makes them constant variables; that is what lets getView use
	 * them as case labels in its string switch.
	 */
	private final String DOCTOR_HEADER = "DOCTOR_HEADER";

	private final String HOSPITAL_HEADER = "HOSPITAL_HEADER";

	private final String PRACTICE_HEADER = "PRACTICE_HEADER";

	private final String URGENT_CARE_HEADER = "URGENT_CARE_HEADER";
	
	private final String PHARMACY_HEADER = "PHARMACY_HEADER";

	/**
	 * Shared by the phone buttons of doctor, practice and pharmacy rows. The button's parent is
	 * taken to be the row view, so getPositionForView can find its list position. A negative
	 * result means the view is not in the list, and the tap ends there. Rows of any other type,
	 * including header strings, also end without a dialog.
	 */
	private final OnClickListener mOnContactSelectActionClickListenerPhone1 = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = mListView.getPositionForView((View) v.getParent());
			Log.v("SearchResultsFragment", "Contact phone1 clicked, row " + position);

			if (position < 0) {
				return;
			}

			Object selectedValue = mAdapter.getItem(position);
			String name = null;
			String phoneNumber = null;
			if (selectedValue instanceof Practice) {
				Practice practice = (Practice) selectedValue;
				phoneNumber = practice.getPhone();
				name = practice.getLocationName();
			} else if (selectedValue instanceof Pharmacy) {
				Pharmacy pharmacy = (Pharmacy) selectedValue;
				phoneNumber = pharmacy.getPhone();
				name = pharmacy.getLocationName();
			} else if (selectedValue instanceof Doctor) {
				Doctor doctor = (Doctor) selectedValue;
				phoneNumber = doctor.getPhone();
				name = doctor.getName();
			}else {
				return;
			}

			// The dialog gets the name and number to call. For a doctor the name comes from
			// getName, while the row itself shows getReverseName.
			CallPhoneDialog.newInstance(name, phoneNumber)
					.show(getActivity().getSupportFragmentManager(), "callDialog");
		}
	};

	// Only to use this to initiate and populate the information for this
	// fragment
	public static SearchResultsFragment newInstance(ArrayList<Doctor> doctors, ArrayList<Practice> practices,
			ArrayList<Hospital> hospitals, ArrayList<UrgentCare> urgentCares,ArrayList<Pharmacy> pharmacies) {
		// The five lists travel as parcelable array lists under fixed keys, the same keys onCreate
		// reads back. The fragment must be created this way, because onCreate calls getArguments
		// without a null check.
		SearchResultsFragment fragment = new SearchResultsFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("EXTRA_SEARCH_DOCTORS", doctors);
		args.putParcelableArrayList("EXTRA_SEARCH_PRACTICES", practices);
		args.putParcelableArrayList("EXTRA_SEARCH_HOSPITALS", hospitals);
		args.putParcelableArrayList("EXTRA_SEARCH_URGENT_CARES", urgentCares);
		args.putParcelableArrayList("EXTRA_SEARCH_PHARMACIES", pharmacies);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hosting activity is kept here and later passed to the adapter, which uses it to
		// inflate rows.
		mContext = getActivity();

		mDoctors = getArguments().getParcelableArrayList("EXTRA_SEARCH_DOCTORS");

		mPractices = getArguments().getParcelableArrayList("EXTRA_SEARCH_PRACTICES");

		mHospitals = getArguments().getParcelableArrayList("EXTRA_SEARCH_HOSPITALS");

		mUrgentCares = getArguments().getParcelableArrayList("EXTRA_SEARCH_URGENT_CARES");
		
		mPharmacies = getArguments().getParcelableArrayList("EXTRA_SEARCH_PHARMACIES");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search_results, container, false);

		initTitle(v);

		// seperate records whether the current group's header has been added. Resetting it before
		// each loop gives each non-empty group exactly one header and an empty group none.
		// Example: two doctors, no practices and one hospital yield DOCTOR_HEADER, doctor, doctor,
		// HOSPITAL_HEADER, hospital. The order of the loops fixes the display order.
		boolean seperate = false;

		ArrayList<Object> objects = new ArrayList<Object>();
		for (Doctor doctor : mDoctors) {
			if (!seperate) {
				objects.add(DOCTOR_HEADER);
				seperate = true;
			}
			objects.add(doctor);
		}

		seperate = false;
		for (Practice practice : mPractices) {
			if (!seperate) {
				objects.add(PRACTICE_HEADER);
				seperate = true;
			}
			objects.add(practice);
		}

		seperate = false;
		for (Hospital hospital : mHospitals) {
			if (!seperate) {
				objects.add(HOSPITAL_HEADER);
				seperate = true;
			}
			objects.add(hospital);
		}

		seperate = false;
		for (UrgentCare urgentCare : mUrgentCares) {
			if (!seperate) {
				objects.add(URGENT_CARE_HEADER);
				seperate = true;
			}
			objects.add(urgentCare);
		}
		
		seperate = false;
		for(Pharmacy pharmacy : mPharmacies) {
			if(!seperate) {
				objects.add(PHARMACY_HEADER);
				seperate = true;
			}
			objects.add(pharmacy);
		}

		// The adapter is built over this exact list, so list positions index straight into it; the
		// phone listener depends on that.
		mListView = (ListView) v.findViewById(R.id.results_container);
		mAdapter = new CustomAdapter(mContext, objects);
		mListView.setAdapter(mAdapter);

		return v;
	}

	/**
	 * Hooks the back arrow to this fragment's onClick and sets the fixed title text.
	 */
	private void initTitle(View v) {
		((ImageView) v.findViewById(R.id.title_back_button)).setOnClickListener(this);

		TextView titleText = (TextView) v.findViewById(R.id.title_text);
		titleText.setText("Search results");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Only the title back button is registered with this listener. It hands off to the activity's
	 * back handling, which pops any entry a detail fragment added.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_back_button) {
			getActivity().onBackPressed();
		}
	}

	/**
	 * Replaces whatever is in fragment_container and records the change on the back stack, so back
	 * returns to these results. Practice, hospital, urgent care and pharmacy row taps all go
	 * through here.
	 */
	public void startFragment(Fragment fragment) {
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.fragment_container, fragment);
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Works like startFragment but tags the new fragment "LocationMap", so it can be looked up by
	 * that tag later.
	 */
	public void startFragmentMap(Fragment fragment) {
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		getActivity().getSupportFragmentManager().findFragmentByTag("LocationMap");

		trans.replace(R.id.fragment_container, fragment, "LocationMap");
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Adapter over the mixed list. It is an inner class so its row listeners can reach the
	 * fragment's activity, startFragment and the shared phone listener.
	 */
	public class CustomAdapter extends ArrayAdapter<Object> {

		ArrayList<Object> objects;
		Context context;

		public CustomAdapter(Context context, ArrayList<Object> objects) {
			super(context, R.layout.search_results_custom_header, objects);
			this.context = context;
			this.objects = objects;
		}

		/**
		 * Maps each element to a type number: 0 for header strings, and 1 to 5 for doctor,
		 * practice, hospital, urgent care and pharmacy. The ListView only passes back a recycled
		 * view of the same type, which is why getView can reuse convertView without checking its
		 * layout. Every value returned here must stay below the count from getViewTypeCount.
		 */
		@Override
		public int getItemViewType(int position) {
			if (objects.get(position) instanceof String) {
				return 0;
			} else if (objects.get(position) instanceof Doctor) {
				return 1;
			} else if (objects.get(position) instanceof Practice) {
				return 2;
			} else if (objects.get(position) instanceof Hospital) {
				return 3;
			} else if (objects.get(position) instanceof UrgentCare) {
				return 4;
			} else if (objects.get(position) instanceof Pharmacy) {
				return 5;
			}
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Six types, 0 through 5, matching getItemViewType.
			return 6;
		}

		/**
		 * When convertView is null, a layout matching the element's type is inflated; otherwise
		 * the recycled row of that same type is refilled. Each branch sets its fields, visibility
		 * and listeners again, because a recycled row still holds the previous item's state.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Object obj = objects.get(pos);

			if (convertView == null) {
				if (obj instanceof String) {
					convertView = LayoutInflater.from(context).inflate(R.layout.search_results_custom_header, null);
				} else if (obj instanceof Doctor) {
					convertView = LayoutInflater.from(context).inflate(R.layout.row_search_result_doctor, null);
				} else if (obj instanceof Practice) {
					convertView = LayoutInflater.from(context).inflate(R.layout.row_search_result_practice, null);
				} else if (obj instanceof Hospital) {
					convertView = LayoutInflater.from(context).inflate(R.layout.row_search_result_hospital, null);
				} else if (obj instanceof UrgentCare) {
					convertView = LayoutInflater.from(context).inflate(R.layout.row_search_result_urgent_care, null);
				} else if (obj instanceof Pharmacy) {
					convertView = LayoutInflater.from(context).inflate(R.layout.row_search_result_pharmacy, null);
				}
			}

			if (obj instanceof String) {
				ImageView image = (ImageView) convertView.findViewById(R.id.search_custom_header);

				// The header string is first mapped to a status number, then the number to a label
				// drawable. An unknown string leaves status at -1 and the image unchanged.
				String headerType = obj.toString();
				int status = -1;
				switch (headerType) {
				case DOCTOR_HEADER:
					status = 0;
					break;
				case HOSPITAL_HEADER:
					status = 2;
					break;
				case PRACTICE_HEADER:
					status = 1;
					break;
				case URGENT_CARE_HEADER:
					status = 3;
					break;
				case PHARMACY_HEADER:
					status = 4;
					break;
				}
				switch (status) {
				case 0:
					image.setImageResource(R.drawable.search_results_doctor_label);
					break;
				case 1:
					image.setImageResource(R.drawable.search_results_practice_label);
					break;
				case 2:
					image.setImageResource(R.drawable.search_results_hospital_label);
					break;
				case 3:
					image.setImageResource(R.drawable.search_results_urgent_care_label);
					break;
				case 4:
					image.setImageResource(R.drawable.search_results_pharmacy_label);
					break;
				}
			} else if (obj instanceof Doctor) {
				final Doctor doctor = (Doctor) obj;

				TextView name = (TextView) convertView.findViewById(R.id.search_results_name_text);
				name.setText(doctor.getReverseName());

				Button phoneButton = (Button) convertView.findViewById(R.id.search_results_phone_button);
				phoneButton.setText(doctor.getPhone());
				phoneButton.setOnClickListener(mOnContactSelectActionClickListenerPhone1);

				// Extras are appended only when longer than one character. For example,
				// "Cardiology" with the extra "Internal Medicine" gives "Cardiology, Internal
				// Medicine". getSpecialty must be non-null whenever an extra is appended, since
				// concat is called on it.
				String speciality = doctor.getSpecialty();
				if (doctor.getSpecialtyExtra1() != null && doctor.getSpecialtyExtra1().length() > 1) {
					speciality = speciality.concat(", " + doctor.getSpecialtyExtra1());
				}

				if (doctor.getSpecialtyExtra2() != null && doctor.getSpecialtyExtra2().length() > 1) {
					speciality = speciality.concat(", " + doctor.getSpecialtyExtra2());
				}

				TextView specialityText = (TextView) convertView.findViewById(R.id.search_results_specialties_text);
				specialityText.setText(speciality);

				TextView distanceText = (TextView) convertView.findViewById(R.id.search_results_distance_text);
				// Doctor distance is numeric. Zero or less shows empty text, so a recycled row
				// does not keep the previous value.
				if (doctor.getDistance() > 0.0) {
					distanceText.setText(Constants.distanceFormat.format(doctor.getDistance()));
				} else {
					distanceText.setText("");
				}

				ImageView icon = (ImageView) convertView.findViewById(R.id.search_results_icon);
				NovantMobileService service = new NovantMobileService();

				// Picasso loads the 150-size image from the service URL into the icon. The check
				// that follows puts the no-image doctor drawable in place if the icon holds no
				// drawable at that point.
				Picasso.with(getActivity()).load(service.getImageUrl(doctor.getImageName(), "150")).into(icon);
				if (icon.getDrawable() == null) {
					icon.setImageResource(R.drawable.android_no_image_doctor);
				}

				// A connection is required before doctor detail opens. This path uses add rather
				// than startFragment's replace, so this fragment stays in the container underneath
				// the detail view.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!NetWorkUtil.checkInternetConnection(getContext())) {
							Toast.makeText(getContext(), "Please check internet connection.", Toast.LENGTH_LONG).show();
							return;
						}
						FindADoctorDetailFragment fragment = FindADoctorDetailFragment.newInstance(
								doctor.getDoctorId(), doctor.getLocationId());

						FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
						trans.add(R.id.fragment_container, fragment);
						trans.addToBackStack(null);
						trans.commit();
					}
				});
			} else if (obj instanceof Practice) {
				final Practice practice = (Practice) obj;
				TextView nameText = (TextView) convertView.findViewById(R.id.search_results_name_text);
				nameText.setText(practice.getLocationName());

				// Non-empty specialties are joined with commas; for example, "Family Medicine" and
				// "Pediatrics" give "Family Medicine, Pediatrics". When none is set, the whole
				// layout is hidden with INVISIBLE, which keeps its space in the row.
				String specialty = "";
				if (practice.getSpecialty1() != null && !practice.getSpecialty1().equals("")) {
					specialty += practice.getSpecialty1();
				}
				if (practice.getSpecialty2() != null && !practice.getSpecialty2().equals("")) {
					specialty += ", " + practice.getSpecialty2();
				}
				if (practice.getSpecialty3() != null && !practice.getSpecialty3().equals("")) {
					specialty += ", " + practice.getSpecialty3();
				}

				if (specialty.equals("")) {
					convertView.findViewById(R.id.search_results_specialties_layout).setVisibility(View.INVISIBLE);
				} else {
					convertView.findViewById(R.id.search_results_specialties_layout).setVisibility(View.VISIBLE);
					TextView specialtyText = (TextView) convertView.findViewById(R.id.search_results_specialties_text);
					specialtyText.setText(specialty);
				}

				TextView distanceText = (TextView) convertView.findViewById(R.id.search_results_distance_text);
				// Distance arrives as text. Null or empty counts as 0.0 and leaves the field
				// blank, while "3.2" is parsed and formatted. Non-numeric text makes
				// Double.valueOf throw NumberFormatException.
				double distance = 0.0;
				if (practice.getDistance() != null && practice.getDistance().length() > 0) {
					distance = Double.valueOf(practice.getDistance());
				}
				if (distance > 0.0) {
					distanceText.setText(Constants.distanceFormat.format(distance));
				} else {
					distanceText.setText("");
				}

				Button phoneButton = (Button) convertView.findViewById(R.id.search_results_phone_button);
				phoneButton.setText(practice.getPhone());
				phoneButton.setOnClickListener(mOnContactSelectActionClickListenerPhone1);

				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LocationDetailFragment fragment = LocationDetailFragment.newInstance(practice.toFacility());
						startFragment(fragment);
					}
				});
			} else if (obj instanceof Hospital) {
				final Hospital hospital = (Hospital) obj;
				TextView nameText = (TextView) convertView.findViewById(R.id.search_results_name_text);
				nameText.setText(hospital.getLocationName());

				TextView addressText = (TextView) convertView.findViewById(R.id.search_results_address_text);
				addressText.setText(hospital.getAddress() + ", " + hospital.getCity());

				TextView distanceText = (TextView) convertView.findViewById(R.id.search_results_distance_text);
				double distance = 0.0;
				if (hospital.getDistance() != null && hospital.getDistance().length() > 0) {
					distance = Double.valueOf(hospital.getDistance());
				}
				if (distance > 0.0) {
					distanceText.setText(Constants.distanceFormat.format(distance));
				} else {
					distanceText.setText("");
				}

				TextView hoursText = (TextView) convertView.findViewById(R.id.search_results_hours_text);
				TextView minsText = (TextView) convertView.findViewById(R.id.search_results_minutes_text);
				TextView seperatorLabel = (TextView) convertView.findViewById(R.id.search_results_seperator_label);

				if (hospital.getWaitTime() != null && hospital.getWaitTime().length() > 0) {
					// If row has a wait time value, then setup custom label
					// adjustments
					View waitTimeLayout = convertView.findViewById(R.id.search_results_wait_time_layout);
					waitTimeLayout.setVisibility(View.VISIBLE);

					// While a wait time is shown, the hours field is forced to one line at 40dip.
					hoursText.setSingleLine(true);
					hoursText.setMaxLines(1);
					hoursText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40.0f);
					// The wait time is expected as hours and minutes separated by a colon; for
					// example, "1:25" gives hours "1" and minutes "25". A value without a colon
					// has no second element, and reading time[1] then throws.
					String[] time = hospital.getWaitTime().split(":");

					// Set hours value
					hoursText.setText(time[0]);
					seperatorLabel.setVisibility(View.VISIBLE);
					minsText.setVisibility(View.VISIBLE);

					// Set minutes value
					minsText.setText(time[1]);

					TextView hourLabel = (TextView) convertView.findViewById(R.id.search_results_hours_label);
					hourLabel.setVisibility(View.VISIBLE);

					TextView minLabel = (TextView) convertView.findViewById(R.id.search_results_mins_label);
					minLabel.setVisibility(View.VISIBLE);
				} else {
					// If no wait time is found then just set the label to
					// invisible
					View waitTimeLayout = convertView.findViewById(R.id.search_results_wait_time_layout);
					waitTimeLayout.setVisibility(View.INVISIBLE);
				}

				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The hospital is converted to a facility for the detail fragment, which
						// is opened with replace through startFragment.
						LocationDetailFragment fragment = LocationDetailFragment.newInstance(hospital.toFacility());

						startFragment(fragment);
					}
				});
			} else if (obj instanceof UrgentCare) {
				final UrgentCare urgentCare = (UrgentCare) obj;
				TextView nameText = (TextView) convertView.findViewById(R.id.search_results_name_text);
				nameText.setText(urgentCare.getLocationName());

				TextView addressText = (TextView) convertView.findViewById(R.id.search_results_address_text);
				addressText.setText(urgentCare.getAddress() + ", " + urgentCare.getCity());

				TextView distanceText = (TextView) convertView.findViewById(R.id.search_results_distance_text);
				double distance = 0.0;
				if (urgentCare.getDistance() != null && urgentCare.getDistance().length() > 0) {
					distance = Double.valueOf(urgentCare.getDistance());
				}
				if (distance > 0.0) {
					distanceText.setText(Constants.distanceFormat.format(distance));
				} else {
					distanceText.setText("");
				}
				TextView hoursText = (TextView) convertView.findViewById(R.id.search_results_hours_text);
				TextView minsText = (TextView) convertView.findViewById(R.id.search_results_minutes_text);
				TextView seperatorLabel = (TextView) convertView.findViewById(R.id.search_results_seperator_label);

				if (urgentCare.getWaitTime() != null && urgentCare.getWaitTime().length() > 0) {
					// If row has a wait time value, then setup custom label
					// adjustments
					View waitTimeLayout = convertView.findViewById(R.id.search_result_wait_time_layout);
					waitTimeLayout.setVisibility(View.VISIBLE);

					hoursText.setSingleLine(true);
					hoursText.setMaxLines(1);
					hoursText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40.0f);
					// Uses the same colon-separated hours and minutes format as the hospital wait
					// time.
					String[] time = urgentCare.getWaitTime().split(":");

					// Set hours value
					hoursText.setText(time[0]);
					seperatorLabel.setVisibility(View.VISIBLE);

					// Set minutes value
					minsText.setText(time[1]);

					TextView hourLabel = (TextView) convertView.findViewById(R.id.search_results_hours_label);
					hourLabel.setVisibility(View.VISIBLE);

					TextView minLabel = (TextView) convertView.findViewById(R.id.search_results_mins_label);
					minLabel.setVisibility(View.VISIBLE);
				} else {
					// If no wait time is found then just set the label to
					// invisible
					View waitTimeLayout = convertView.findViewById(R.id.search_result_wait_time_layout);
					waitTimeLayout.setVisibility(View.INVISIBLE);
				}

				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Disable the row briefly to prevent repeated taps
						v.setEnabled(false);

						LocationDetailFragment fragment = LocationDetailFragment.newInstance(urgentCare.toFacility());
						startFragment(fragment);

						// The posted runnable runs on the UI thread after 1000 ms and re-enables
						// the row, whether or not the detail fragment is still on screen.
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								v.setEnabled(true);
							}
						}, 1000);

					}
				});
			} else if(obj instanceof Pharmacy) {
				final Pharmacy pharmacy = (Pharmacy) obj;
				
				TextView nameText = (TextView) convertView.findViewById(R.id.search_results_name_text);
				nameText.setText(pharmacy.getLocationName());
				
				TextView addressText = (TextView) convertView.findViewById(R.id.search_results_address_text);
				addressText.setText(pharmacy.getAddress() + ", " + pharmacy.getCity());

				TextView distanceText = (TextView) convertView.findViewById(R.id.search_results_distance_text);
				double distance = 0.0;
				if (pharmacy.getDistance() != null && pharmacy.getDistance().length() > 0) {
					distance = Double.valueOf(pharmacy.getDistance());
				}
				if (distance > 0.0) {
					distanceText.setText(Constants.distanceFormat.format(distance));
				} else {
					distanceText.setText("");
				}

				// Pharmacy rows share the phone listener, which reads the phone number and
				// location name from the Pharmacy instance.
				Button phoneButton = (Button) convertView.findViewById(R.id.search_results_phone_button);
				phoneButton.setText(pharmacy.getPhone());
				phoneButton.setOnClickListener(mOnContactSelectActionClickListenerPhone1);

				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LocationDetailFragment fragment = LocationDetailFragment.newInstance(pharmacy.toFacility());
						startFragment(fragment);
					}
				});				
			}

			// Returns either the newly inflated or the recycled row, now filled for this position.
			return convertView;
		}
	}
}
