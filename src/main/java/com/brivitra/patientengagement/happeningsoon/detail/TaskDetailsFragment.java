/*
 * Shows task details for one event. newInstance packs the encounter context and event into
 * arguments; onViewCreated reads them, finds the views, installs a TaskDetailsAdapter and starts
 * loadDetails. The load requests task event details through HappeningSoonWebServiceFactory, and
 * the response arrives as a SurgeryEventDetailsResponse whose event details are a Task, which goes
 * to the adapter through setTask. On an error or an empty response, the spinner is hidden and an
 * error label appears unless the component host handles the failure. Provider taps from the status
 * row open a care team bio fragment.
 */
package com.brivitra.patientengagement.happeningsoon.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonWebServiceFactory;
import com.brivitra.patientengagement.happeningsoon.listener.ProviderSelectionListener;
import com.brivitra.patientengagement.happeningsoon.model.EventProvider;
import com.brivitra.patientengagement.happeningsoon.model.HappeningSoonEvent;
import com.brivitra.patientengagement.happeningsoon.model.SurgeryEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.model.Task;

public class TaskDetailsFragment extends Fragment implements ProviderSelectionListener {
    /**
     * Bundle keys written by newInstance and read back in onViewCreated.
     */
    private static final String ARG_ENCOUNTER_CONTEXT = ".happeningSoon.TaskDetailsFragment#EncounterContext";
    private static final String ARG_EVENT = ".happeningSoon.TaskDetailsFragment#Event";

    /**
     * Assigned in onAttach; onLoadFailed and openProviderBio call it without a null check.
     */
    private IComponentHost componentHost;

    private EncounterContext encounterContext;
    private HappeningSoonEvent event;

    private View loadingIndicator;
    private RecyclerView recyclerView;
    private TextView errorLabel;

    public TaskDetailsFragment() {
    }

    public static TaskDetailsFragment newInstance(EncounterContext context, HappeningSoonEvent event) {
        TaskDetailsFragment fragment = new TaskDetailsFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_ENCOUNTER_CONTEXT, context);
        arguments.putParcelable(ARG_EVENT, event);

        fragment.setArguments(arguments);

        return fragment;
    }

    //region Load Details

    private void loadDetails() {
        // Shown before the guard, so a missing context, event or encounter leaves the spinner
        // visible and sends no request.
        showLoading();

        if (encounterContext == null || event == null || encounterContext.getEncounter() == null) {
            return;
        }

        // csn and dcsn are the encounter's identifier and universal identifier, sent with the
        // event id.
        String csn = encounterContext.getEncounter().getIdentifier();
        String dcsn = encounterContext.getEncounter().getUniversalIdentifier();

        HappeningSoonWebServiceFactory.getInstance().getInpatientTaskEventDetails(
                encounterContext,
                csn,
                dcsn,
                event.getEventId()
        ).setCompleteListener(new OnWebServiceCompleteListener() {
            public void onDetailsComplete(SurgeryEventDetailsResponse surgeryEventDetailsResponse) {
                // A null response or null event details is a failure, reported only while a
                // context exists; otherwise the result is dropped.
                if (surgeryEventDetailsResponse == null || surgeryEventDetailsResponse.getEventDetails() == null) {
                    if (getContext() != null) {
                        onLoadFailed();
                    }
                } else {
                    showDetails(surgeryEventDetailsResponse);
                }
            }

            @Override
            public void onWebServiceComplete(Object result) {
                // The listener receives an untyped result, which is cast to
                // SurgeryEventDetailsResponse.
                onDetailsComplete((SurgeryEventDetailsResponse) result);
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // Errors go to onLoadFailed without the context check used for empty responses.
                onLoadFailed();
            }
        }).run();
    }

    //endregion

    //region UI

    private void showDetails(SurgeryEventDetailsResponse surgeryEventDetailsResponse) {
        // onDetailsComplete calls this only after checking the response and its event details, so
        // getEventDetails is non-null here.
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof TaskDetailsAdapter) {
            Task task = surgeryEventDetailsResponse.getEventDetails();
            ((TaskDetailsAdapter) recyclerView.getAdapter()).setTask(task);
        }
        hideLoading();
        hideErrorLabel();
    }

    private void onLoadFailed() {
        hideLoading();
        // The host receives no exception; when it returns true the error label stays hidden.
        if (!componentHost.handleWebServiceTaskFailed(null)) {
            showErrorLabel();
        }
    }

    // Tap handler
    private void openProviderBio(EventProvider provider) {
        // A missing care team API makes the tap a no-op.
        ICareTeamComponentAPI careTeamComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
        if (careTeamComponentAPI != null) {
            Fragment providerBioFragment = careTeamComponentAPI.getProviderBioFragment(encounterContext, provider.getProviderID());
            componentHost.launchComponentFragment(providerBioFragment, NavigationType.INFORMATION_POPOVER);
        }
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    private void showErrorLabel() {
        errorLabel.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            // Text is set only with a context; the label is already visible either way.
            errorLabel.setText(getContext().getString(R.string.wp_generic_servererror));
        }
    }

    private void hideLoading() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    //endregion

    //region ProviderSelectionListener

    @Override
    public void onProviderSelected(EventProvider provider) {
        // Called by TaskStatusViewHolder through the callback the adapter passes it.
        openProviderBio(provider);
    }


    //endregion

    //region fragment lifecycle

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A host that is not an IComponentHost throws here, so componentHost is always set once
        // attached.
        if (!(context instanceof IComponentHost)) {
            throw new IllegalStateException("TaskDetailsFragment requires a component host");
        }

        this.componentHost = (IComponentHost)context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivitra.patientengagement.happeningsoon.R.layout.timeline_task_details_fragment, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (componentHost != null && getContext() != null) {
            // Reapplied on every resume so the title is restored when returning to this screen.
            componentHost.setComponentTitle(getContext().getString(com.brivitra.patientengagement.happeningsoon.R.string.wp_happening_soon_details_view_title));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // encounterContext is dereferenced just below, so the arguments are expected to
            // contain it.
            encounterContext = arguments.getParcelable(ARG_ENCOUNTER_CONTEXT);
            event = arguments.getParcelable(ARG_EVENT);

            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBackgroundColor());
            }
        }

        loadingIndicator = view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.timeline_event_details_loading_indicator);
        recyclerView = view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.timeline_event_details_recyclerview);
        errorLabel = view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.timeline_event_details_error_label);

        // Until setTask runs, the adapter shows only the event header row; this fragment is its
        // ProviderSelectionListener.
        TaskDetailsAdapter adapter = new TaskDetailsAdapter(
                encounterContext,
                getContext(),
                event,
                this);

        recyclerView.setAdapter(adapter);

        // Called last because loadDetails and its callbacks use the views and adapter set up
        // above.
        loadDetails();
    }

    //endregion

}
