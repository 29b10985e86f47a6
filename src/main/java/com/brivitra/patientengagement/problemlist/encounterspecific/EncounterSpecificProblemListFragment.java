/*
 * Shows the problem list for one encounter. onCreate reads the encounter context from the
 * arguments, onCreateView builds a hidden recycler with an empty adapter, and onViewCreated shows
 * a loading view and starts the fetch. On success the loading view is hidden and either the
 * empty-message view or the filled recycler is shown. On error the hosting activity may handle the
 * failure before a generic toast is shown. The callbacks use views found in onCreateView, so they
 * rely on that method having run first.
 */
package com.brivitra.patientengagement.problemlist.encounterspecific;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.ProblemListWebService;
import com.brivitra.patientengagement.problemlist.ProblemListWebServiceProvider;
import com.brivitra.patientengagement.problemlist.adapter.ProblemListAdapter;
import com.brivitra.patientengagement.problemlist.model.ProblemItem;
import com.brivitra.patientengagement.problemlist.model.ProblemListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Displays encounter context problem list.
 */
public class EncounterSpecificProblemListFragment extends Fragment {

    /**
     * The key under which newInstance stores the context and readEncounterContext reads it back.
     */
    private final static String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.problemlist.encounterspecific.EncounterSpecificProblemListFragment.KEY_ENCOUNTER_CONTEXT";

    private ProblemListAdapter adapter;
    private EncounterContext encounterContext;
    private RecyclerView recyclerView;
    private View loadingView;
    private View emptyListView;

    /**
     * Factory method for creates instance of EncounterSpecificProblemListFragment
     *
     * @param encounterContext the current encounter context
     * @return new instance of EncounterSpecificProblemListFragment
     */
    public static EncounterSpecificProblemListFragment newInstance(EncounterContext encounterContext) {
        EncounterSpecificProblemListFragment fragment = new EncounterSpecificProblemListFragment();
        Bundle args = new Bundle();
        // Keeping the context in the arguments lets the fragment read it again after the system
        // recreates it.
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(args);
        return fragment;
    }

    public void loadProblemList(EncounterContext encounterContext, OnWebServiceCompleteListener<ProblemListResponse> listener, OnWebServiceErrorListener errorListener) {
        // With no encounter the method returns before any request, so neither listener is called.
        if (encounterContext == null || encounterContext.getEncounter() == null) return;
        ProblemListWebService service = ProblemListWebServiceProvider.getInstance();
        IWebService<ProblemListResponse> webService = service.getEncounterSpecificProblemList(encounterContext);
        // The provider sets only the URL, headers and processors. The encounter identifiers are
        // added here as request parameters before run.
        webService.addParameter("NowEncounterCSN", encounterContext.getEncounter().getIdentifier());
        webService.addParameter("NowEncounterUCI", encounterContext.getEncounter().getUniversalIdentifier());
        // Both listeners must be attached before run so that either outcome reaches this fragment.
        webService.setCompleteListener(listener).setErrorListener(errorListener).run();
    }


    private void showServerError() {
        // No toast is shown once the fragment is detached and has no context.
        if (getContext() == null) return;
        Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    private void setupRecyclerView(IPETheme theme) {
        // recycler
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // adapter
        adapter = new ProblemListAdapter(getContext(), encounterContext, new ArrayList<ProblemItem>(),theme, getComponentHost(), EncounterSpecificProblemListFragment.this);
        // The adapter starts with an empty list. setAdapterProblems fills it once the response
        // arrives.
        recyclerView.setAdapter(adapter);

        if (theme != null) {
            recyclerView.setBackgroundColor(theme.getBackgroundColor());
        }

    }


    private void showProblems(@Nullable List<ProblemItem> problemItems) {
        // A response that arrives after detach is ignored.
        if (getContext() == null) return;

        // A null list and an empty list are both treated as empty. The empty view is shown and the
        // recycler stays hidden, as onCreateView left it.
        if (problemItems == null || problemItems.isEmpty()) {
            // emptyListView was itself found by this same id, and View.findViewById checks the
            // view itself first, so this lookup returns that same view.
            TextView emptyTextView = (TextView) emptyListView.findViewById(R.id.wp_problemlist_emptylist_textview);
            emptyTextView.setText(getString(R.string.wp_problem_list_no_problems_show_message));
            emptyListView.setVisibility(View.VISIBLE);
        } else {
            emptyListView.setVisibility(View.GONE);
            setAdapterProblems(problemItems);
        }

    }

    @Nullable
    private EncounterContext readEncounterContext() {
        Bundle args = getArguments();
        if (args == null || !args.containsKey(KEY_ENCOUNTER_CONTEXT)) return null;
        return args.getParcelable(KEY_ENCOUNTER_CONTEXT);
    }


    private void setAdapterProblems(@NonNull List<ProblemItem> problemItems) {
        // The recycler is made visible even if the adapter is missing.
        if (adapter != null) {
            adapter.setProblems(getContext(), problemItems);
            adapter.notifyDataSetChanged();
        }
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Gets IComponentHost implementation that hosts the current instance of EncounterSpecificProblemListFragment.
     *
     * @return the implementation of IComponentHost
     */
    private IComponentHost getComponentHost() {
        // first check if the parent fragment implements IComponentHost
        Fragment parentFragment = getParentFragment();
        IComponentHost componentHost;
        // A parent fragment that is a host is preferred over the activity. Null is returned when
        // neither is a host.
        if (parentFragment instanceof IComponentHost) {
            componentHost = (IComponentHost) parentFragment;
        } else if (getContext() instanceof IComponentHost) {
            // if not host is the parent activity
            componentHost = (IComponentHost) getContext();
        } else {
            // parent activity does not implement IComponentHost
            return null;
        }

        return componentHost;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here. onCreateView, setupRecyclerView and the fetch all use this field.
        encounterContext = readEncounterContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.wp_problemlist_encounterspecificproblem_fragment, container, false);

        IPETheme theme = null;
        // A theme is used only when an organization is present. Otherwise null goes to
        // setupRecyclerView and the recycler keeps its default background.
        if (encounterContext != null && encounterContext.getOrganization() != null) {
            theme = encounterContext.getOrganization().getTheme();
            rootView.setBackgroundColor(theme.getBackgroundColor());
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.wp_problemlist_recyclerview);
        // Kept hidden until setAdapterProblems shows it with data.
        recyclerView.setVisibility(View.GONE);
        setupRecyclerView(theme);

        emptyListView = rootView.findViewById(R.id.wp_problemlist_emptylist_textview);
        loadingView = rootView.findViewById(R.id.wp_problemlist_encounterspecific_loading);

        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Shown before the request starts and hidden again in both the success and the error
        // callback.
        loadingView.setVisibility(View.VISIBLE);
        loadProblemList(encounterContext, new OnWebServiceCompleteListener<ProblemListResponse>() {
            @Override
            public void onWebServiceComplete(ProblemListResponse result) {
                handleResponse(result);
            }

            private void handleResponse(ProblemListResponse problemListResponse) {
                loadingView.setVisibility(View.GONE);
                showProblems(Arrays.asList(problemListResponse.getProblems()));
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                loadingView.setVisibility(View.GONE);

                IComponentHost componentHost = null;
                // Unlike getComponentHost, the error path asks only the activity, never the parent
                // fragment.
                if (getContext() instanceof IComponentHost) {
                    componentHost = (IComponentHost) getContext();
                }

                // The failure counts as handled only when a host exists and returns true.
                // Otherwise the generic toast is shown.
                boolean handled = componentHost != null && componentHost.handleWebServiceTaskFailed(e);

                if (!handled) {
                    showServerError();
                }
            }
        });
    }
}
