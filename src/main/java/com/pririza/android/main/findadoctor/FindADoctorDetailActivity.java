/*
 * Opens the doctor detail screen. newIntent puts a doctor id and a location id into intent extras,
 * and createFragment reads them back and passes them to FindADoctorDetailFragment.newInstance,
 * which stores them as fragment arguments. When the intent carries no extras, createFragment
 * returns null.
 */
package com.pririza.android.main.findadoctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pririza.android.main.SingleFragmentActivity;

public class FindADoctorDetailActivity extends SingleFragmentActivity {
    /**
     * Intent extra keys. These are separate from the fragment's own argument keys, although
     * ARG_LOCATIONID uses the same string in both classes.
     */
    private static final String DOCTOR_ID = "DOCTOR_ID";
    private static final String ARG_LOCATIONID = "ARG_LOCATIONID";

    public static Intent newIntent(Context packageContext, String doctorId, String locID) {
        Intent intent = new Intent(packageContext, FindADoctorDetailActivity.class);
        intent.putExtra(DOCTOR_ID, doctorId);
        intent.putExtra(ARG_LOCATIONID, locID);

        return intent;
    }

    @Override
    protected Fragment createFragment() {
        String ID;
        String locID;

        //get ID
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // Either id may be null if the intent lacks that extra; the fragment passes them on to
            // the fetch as they are.
            ID = extras.getString(DOCTOR_ID);
            locID = extras.getString(ARG_LOCATIONID);

            // create doc
            FindADoctorDetailFragment findADoctorDetailFragment = new FindADoctorDetailFragment();
            Fragment frag = findADoctorDetailFragment.newInstance(ID, locID);

            return frag;

        } else{
            return null;
        }
    }


}
