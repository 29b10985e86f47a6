/*
 * Shows the list of education titles for either an encounter or a patient, whichever context came
 * in the arguments. onCreateView builds the RecyclerView and adapter, shows the loading view and
 * calls loadTitles. loadTitles gets the activity-scoped view model's LiveData and observes it.
 * Each ElementList delivered, through onChanged or read straight from the LiveData, goes to
 * showTitles, which fills the adapter and swaps the loading, empty and list views. Tapping a title
 * opens a BookFragment through the host activity, which must implement IComponentHost.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.book.BookFragment;
import com.brivitra.patientengagement.education.d.EducationTitle;
import com.brivitra.patientengagement.education.d.ElementList;

public class EducationTitlesFragment extends Fragment implements Observer, EducationTitlesAdapter.OnTitleClickListener, EducationTitlesViewModel.ErrorListener {

    /**
     * Argument keys. Each newInstance factory sets exactly one of them, so the other context reads
     * back as null in onCreate.
     */
    private static final String KEY_PATIENT_CONTEXT = "EducationTitlesFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = "EducationTitlesFragment.KEY_ENCOUNTER_CONTEXT";

    @Nullable
    private PatientContext patientContext;

    @Nullable
    private EncounterContext encounterContext;

    private RecyclerView recyclerView;
    private EducationTitlesAdapter adapter;
    private TextView emptyListView;
    private View loadingView;

    private IComponentHost host;


    /**
     * Returns null when there is no organization context or no organization. The caller then skips
     * the background color and passes null to the adapter.
     */
    @Nullable
    private IPETheme getTheme() {
        OrganizationContext organizationContext = ContextProvider.get().getContext();
        if (organizationContext != null && organizationContext.getOrganization() != null) {
            return organizationContext.getOrganization().getTheme();
        }
        return null;
    }

    public static EducationTitlesFragment newInstance(EncounterContext encounterContext) {
        EducationTitlesFragment fragment = new EducationTitlesFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(args);
        return fragment;
    }

    public static EducationTitlesFragment newInstance(PatientContext patientContext) {
        EducationTitlesFragment fragment = new EducationTitlesFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing before the fragment is attached to an activity.
     */
    private void loadTitles() {
        if (getActivity() == null) {
            return;
        }
        // The view model is scoped to the activity. Its cached LiveData outlives this fragment's
        // view, so a recreated view reuses already fetched titles instead of fetching again.
        EducationTitlesViewModel model = ViewModelProviders.of(getActivity()).get(EducationTitlesViewModel.class);
        model.setErrorListener(this);

        LiveData<ElementList> liveData = null;
        // The encounter context takes precedence. If neither context is set, nothing is observed
        // and the loading view stays visible.
        if (encounterContext != null) {
            liveData = model.getTitlesForEncounter(encounterContext);
        }
        else if (patientContext != null) {
            liveData = model.getTitlesForPatient(patientContext);
        }

        if (liveData != null) {
            liveData.observe(this, this);
            // When data is already cached, it is shown right away rather than waiting for the
            // observer callback.
            if (liveData.getValue() != null) {
                showTitles(liveData.getValue());
            }
        }
    }

    private void showTitles(@NonNull ElementList elementList) {
        if (adapter != null) {
            // Encounter titles are split into in-progress and complete sections
            boolean groupedTitles = encounterContext != null;
            adapter.setTitles(elementList.getChildElements(), groupedTitles);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // The empty-text view and the list are swapped so that exactly one is visible. A null or
        // zero-size child list counts as empty.
        if (emptyListView != null && recyclerView != null) {
            if (elementList.getChildElements() == null || elementList.getChildElements().size() == 0) {
                emptyListView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            else {
                emptyListView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onError(WebServiceFailedException error) {
        // The host gets the first chance to handle the failure. The generic toast appears only if
        // the host is absent or declines, and only while an activity exists. error can be null
        // when the view model finds no LiveData for a finished request.
        if ((host == null || !host.handleWebServiceTaskFailed(error)) && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTitleClick(EducationTitle title) {
        BookFragment bookFragment = null;
        // As in loadTitles, the encounter context is checked before the patient context.
        if(encounterContext !=null){
            bookFragment = BookFragment.newEncounterInstance(title, encounterContext);
        }else if(patientContext != null){
            bookFragment = BookFragment.newPatientInstance(title, patientContext);
        }

        if (bookFragment != null) {
            host.launchComponentFragment(bookFragment, NavigationType.DRILLDOWN);
        }
    }

    /**
     * Null values are ignored, so the loading view stays up until a real list arrives.
     */
    public void onTitlesChanged(@Nullable ElementList elementList) {
        if (elementList != null) {
            showTitles(elementList);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is required. Attaching to a context that is not an IComponentHost fails
        // immediately rather than later, when a click or error needs the host.
        if (context instanceof IComponentHost) {
            host = (IComponentHost) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onChanged(@Nullable Object object) {
        // The LiveData here carries ElementList values, so this unchecked cast holds for the data
        // the view model posts.
        onTitlesChanged((ElementList) object);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only one of the two keys is present, so exactly one context ends up non-null when the
        // fragment came from a factory.
        if (getArguments() != null) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_education_titles_fragment, container, false);

        IPETheme theme = getTheme();

        if (theme != null) {
            v.setBackgroundColor(theme.getBackgroundColor());
        }

        recyclerView = v.findViewById(R.id.wp_education_titles_recyclerview);
        adapter = new EducationTitlesAdapter(this, theme);
        recyclerView.setAdapter(adapter);
        // The list starts hidden and the loading view visible. showTitles later decides which of
        // the list or empty view to reveal.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        emptyListView = v.findViewById(R.id.wp_education_titles_emptylist_textview);
        loadingView = v.findViewById(R.id.wp_education_titles_loading);
        loadingView.setVisibility(View.VISIBLE);
        loadTitles();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing host after detach makes onError and onStart skip it.
        host = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (host != null) {
            host.setComponentTitle(getString(R.string.wp_education_titles_activity_title));
        }
    }
}
