/*
 * Shows one patient's medications as a plain text list, switching between loading, empty and error
 * views. onCreateView works out the patient index, binds an adapter to the shared mMedications
 * list and starts the request. The reply's items then replace that list in place, so the adapter
 * sees them. The same index goes to the detail screen on a tap, so the list and its details stay
 * on one patient.
 */
package epic.mychart.android.library.medications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The medication list of a patient, the current one unless one is given, read from the server's
 * medications service. Used when medications are not shown as a web page. A tap opens the
 * medication's details.
 */
public class DefaultMedicationsFragment extends Fragment
{
    private static final String ARG_PATIENT_INDEX = "epic.mychart.android.library.medications.DefaultMedicationsFragment#patientIndex";

    /**
     * Shared with the adapter and only changed in place, never reassigned, so the adapter and the
     * click handler always see the same items.
     */
    private final List<Medication> mMedications = new ArrayList<>();
    private ArrayAdapter<Medication> mAdapter;
    private View mLoadingView;
    private TextView mEmptyView;
    private TextView mErrorView;
    private int mPatientIndex;

    /**
     * Returns a new medication list.
     */
    public static DefaultMedicationsFragment newInstance()
    {
        return new DefaultMedicationsFragment();
    }

    /**
     * Returns a new medication list of the patient at the index.
     */
    public static DefaultMedicationsFragment newInstance(int patientIndex)
    {
        DefaultMedicationsFragment fragment = new DefaultMedicationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PATIENT_INDEX, patientIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_med_default_fragment, container, false);
        // newInstance() sets no arguments, so that path falls back to the session's local user
        // index.
        mPatientIndex = getArguments() == null ? SessionStore.getLocalUserIndex() : getArguments().getInt(ARG_PATIENT_INDEX);
        ListView listView = view.findViewById(R.id.wp_medications_list);
        mLoadingView = view.findViewById(R.id.wp_medications_loading);
        mEmptyView = view.findViewById(R.id.wp_medications_empty);
        mErrorView = view.findViewById(R.id.wp_medications_error);

        // The adapter wraps mMedications itself and shows each item's toString() in a one-line
        // row.
        mAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, mMedications);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                // The position indexes mMedications directly, which holds because the adapter
                // shows that very list.
                startActivity(MedicationBodyActivity.makeIntent(getContext(), mMedications.get(position), mPatientIndex));
            }
        });

        // This must run after mPatientIndex and the views are set, because loadMedications reads
        // both.
        loadMedications();
        return view;
    }

    private void loadMedications()
    {
        mLoadingView.setVisibility(View.VISIBLE);
        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onResponse(String reply)
            {
                // The parser reads elements named "Medication" from the reply into a paged result.
                PagedResult<Medication> result = XmlUtils.parsePagedResult(reply, "Medication", Medication.class);
                // Clearing before adding makes a reload replace the entries instead of appending
                // duplicates.
                mMedications.clear();
                mMedications.addAll(result.getItems());
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                    mLoadingView.setVisibility(View.GONE);
                    // The empty view appears only when the reply had zero items; otherwise the
                    // list rows show.
                    mEmptyView.setVisibility(mMedications.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onError(ServiceResponse response)
            {
                if (mAdapter != null)
                {
                    // On failure the list keeps whatever it held and only the error text appears.
                    mLoadingView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The request is sent for the patient index worked out in onCreateView.
        request.execute("medications", mPatientIndex, null);
    }
}
