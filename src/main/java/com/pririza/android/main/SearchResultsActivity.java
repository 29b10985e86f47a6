/*
 * Opens a results screen that carries five lists of search results: doctors, practices, hospitals,
 * urgent cares and pharmacies. newIntent packs each list as a Parcelable array list extra under
 * its own key. createFragment unpacks the same five keys and passes the lists to
 * SearchResultsFragment.newInstance.
 */
package com.pririza.android.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pririza.android.model.Doctor;
import com.pririza.android.model.Hospital;
import com.pririza.android.model.Pharmacy;
import com.pririza.android.model.Practice;
import com.pririza.android.model.UrgentCare;

import java.util.ArrayList;

public class SearchResultsActivity extends SingleFragmentActivity{

    /**
     * Each key is shared by newIntent and createFragment; renaming it on only one side makes that
     * list arrive as null.
     */
    private static final String EXTRA_SEARCH_DOCTORS = "EXTRA_SEARCH_DOCTORS";
    private static final String EXTRA_SEARCH_PRACTICES = "EXTRA_SEARCH_PRACTICES";
    private static final String EXTRA_SEARCH_HOSPITALS = "EXTRA_SEARCH_HOSPITALS";
    private static final String EXTRA_SEARCH_URGENT_CARES = "EXTRA_SEARCH_URGENT_CARES";
    private static final String EXTRA_SEARCH_PHARMACIES = "EXTRA_SEARCH_PHARMACIES";

    public static Intent newIntent(Context packageContext, ArrayList<Doctor> searchDoctors,
                                   ArrayList<Practice> searchPractices, ArrayList<Hospital> searchHospitals, ArrayList<UrgentCare> searchUrgentCare, ArrayList<Pharmacy> searchPharmacy) {
        Intent i = new Intent(packageContext, SearchResultsActivity.class);
        // Any list may be null. A null list is stored as null, and getParcelableArrayList then
        // returns null for it.
        i.putParcelableArrayListExtra(EXTRA_SEARCH_DOCTORS, searchDoctors);
        i.putParcelableArrayListExtra(EXTRA_SEARCH_PRACTICES, searchPractices);
        i.putParcelableArrayListExtra(EXTRA_SEARCH_HOSPITALS, searchHospitals);
        i.putParcelableArrayListExtra(EXTRA_SEARCH_URGENT_CARES, searchUrgentCare);
        i.putParcelableArrayListExtra(EXTRA_SEARCH_PHARMACIES, searchPharmacy);
        return i;
    }

    @Override
    protected Fragment createFragment() {

        Bundle args = getIntent().getExtras();

        // Without extras, no fragment is built and null is returned to SingleFragmentActivity.
        if (args!=null) {

            ArrayList<Doctor> searchDoctors = args.getParcelableArrayList(EXTRA_SEARCH_DOCTORS);
            ArrayList<Practice> searchPractices = args.getParcelableArrayList(EXTRA_SEARCH_PRACTICES);
            ArrayList<Hospital> searchHospitals = args.getParcelableArrayList(EXTRA_SEARCH_HOSPITALS);
            ArrayList<UrgentCare> searchUrgentCare = args.getParcelableArrayList(EXTRA_SEARCH_URGENT_CARES);
            ArrayList<Pharmacy> searchPharmacy = args.getParcelableArrayList(EXTRA_SEARCH_PHARMACIES);

            // The argument order must match newInstance: doctors, practices, hospitals, urgent
            // cares, then pharmacies.
            return SearchResultsFragment.newInstance(searchDoctors, searchPractices, searchHospitals, searchUrgentCare, searchPharmacy);

        }
        return null;

    }
}
