/*
 * Fragment that shows a Facility's detail layout. newInstance stores the Facility in the arguments
 * bundle, and onCreate reads it back into mFacility and keeps the hosting activity as the context.
 * onCreateView then inflates the layout and binds its views with ButterKnife.
 */
package com.pririza.android.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.dao.NovantMobileDAO;
import com.pririza.android.model.Facility;

public class NewLocationDetailFragment extends Fragment {

    private static final String ARG_FACILITY = "ARG_FACILITY";

    private Facility mFacility = null;


    private Context mContext;

    /**
     * Passing the Facility through setArguments rather than a constructor lets it survive when the
     * framework recreates the fragment with the empty constructor.
     */
    public static NewLocationDetailFragment newInstance(Facility facility) {
        NewLocationDetailFragment fragment = new NewLocationDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FACILITY, facility);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewLocationDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final NovantMobileDAO appDAO = new NovantMobileDAO(getActivity());

        // Arguments are absent when the fragment is created without newInstance, and in that case
        // mFacility stays null.
        if (getArguments() != null) {
            mFacility = getArguments().getParcelable(ARG_FACILITY);

        }

        mContext= getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        final View mView = inflater.inflate(R.layout.test_fragment_location_detail, container, false);
        ButterKnife.bind(this, mView);

        return mView;
    }
}
