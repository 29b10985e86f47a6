/*
 * Shows the details popover for appointment-like events. It takes an encounter context and event
 * from its arguments, sets up a loading indicator, an error label and a list backed by
 * AppointmentDetailsAdapter, then fetches details from the web service. onAttach must run first,
 * because the attaching Context becomes the component host that later receives titles, failures
 * and navigation. onViewCreated reads the arguments, builds the adapter and starts loadDetails;
 * the service callbacks pass their result to the adapter through setDetails or setSummary and
 * clear the status views. Provider taps return through onProviderSelected and open a provider bio
 * popover from the care team component.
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
import com.brivitra.patientengagement.happeningsoon.model.AppointmentEventDetails;
import com.brivitra.patientengagement.happeningsoon.model.EventProvider;
import com.brivitra.patientengagement.happeningsoon.model.HappeningSoonEvent;
import com.brivitra.patientengagement.happeningsoon.model.NursingEventDetailsResponse;

/**
 * Acts as its own ProviderSelectionListener, so the adapter's provider rows call back into this
 * fragment.
 */
public class AppointmentDetailsFragment extends Fragment implements ProviderSelectionListener {

    private EncounterContext encounterContext;
    private HappeningSoonEvent event;

    /**
     * Set in onAttach from the attaching Context; used for the screen title, failure handling and
     * launching the provider bio.
     */
    private IComponentHost host;

    private View loadingIndicator;
    private TextView errorLabel;
    private RecyclerView recyclerView;

    /**
     * Bundle keys shared by newInstance and onViewCreated; changing one without the other leaves
     * the fields null.
     */
    private static final String _extArgTimelineEventEncounterContext = ".happeningSoon.AppointmentDetailsFragment#EncounterContext";
    private static final String _extArgTimelineEvent = ".happeningSoon.AppointmentDetailsFragment#Event";

    /**
     * Both values travel as Parcelables in the arguments bundle, so they are available again when
     * the fragment is recreated.
     */
    public static Fragment newInstance(EncounterContext ec, HappeningSoonEvent event) {
        Fragment fragment = new AppointmentDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(_extArgTimelineEventEncounterContext, ec);
        bundle.putParcelable(_extArgTimelineEvent, event);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Appointments and surgeries are fetched from different services using the encounter's
     * identifier, its universal identifier and the event id. HOV appointments make no request, so
     * only the header row is shown.
     */
    private void loadDetails() {
        showLoading();

        if (encounterContext.getEncounter() != null && event != null) {
            String csn = encounterContext.getEncounter().getIdentifier();
            String pat = encounterContext.getEncounter().getUniversalIdentifier();
            switch (event.getType()) {

                case APPOINTMENT:
                    HappeningSoonWebServiceFactory.getInstance()
                            .getInpatientAppointmentEventDetails(encounterContext, csn, pat, event.getEventId())
                            .setCompleteListener(new OnWebServiceCompleteListener<AppointmentEventDetails>() {
                                @Override
                                public void onWebServiceComplete(AppointmentEventDetails details) {
                                    // An empty response is treated like a failure.
                                    if (details != null && details.getDetails() != null) {
                                        showAppointmentDetails(details);
                                    } else {

                                        // only show the error while the fragment is still attached
                                        if(getContext()!=null) {
                                            showLoadError();
                                        }
                                    }
                                }
                            }).setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            // Transport errors report the failure through showLoadError, which
                            // also hides the loading indicator.
                            showLoadError();
                        }
                    }).run();
                    break;
                case SURGERY:
                    HappeningSoonWebServiceFactory.getInstance()
                            .getInpatientSurgeryEventDetails(encounterContext, csn, pat, event.getEventId())
                            .setCompleteListener(new OnWebServiceCompleteListener<NursingEventDetailsResponse>() {
                                @Override
                                public void onWebServiceComplete(NursingEventDetailsResponse response) {
                                    if (response != null && response.getEventDetails() != null) {
                                        // Surgery responses go to the adapter's summary path
                                        // rather than its details path.
                                        showSurgeryDetails(response);
                                    } else {

                                        // only show the error while the fragment is still attached
                                        if(getContext()!=null) {
                                            showLoadError();
                                        }
                                    }
                                }
                            }).setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            showLoadError();
                        }
                    }).run();
                    break;
                case HOV_APPOINTMENT:
                    showHovDetails();
                    break;
            }
        }

    }

    /**
     * The adapter check tolerates a missing or different adapter; the status views are hidden
     * either way.
     */
    private void showAppointmentDetails(AppointmentEventDetails details) {
        if(recyclerView.getAdapter()!=null) {
            if (recyclerView.getAdapter() instanceof AppointmentDetailsAdapter)
                ((AppointmentDetailsAdapter) recyclerView.getAdapter()).setDetails(details.getDetails());
        }
        hideStatusViews();
    }

    private void showSurgeryDetails(NursingEventDetailsResponse response) {
        if(recyclerView.getAdapter()!=null) {
            if (recyclerView.getAdapter() instanceof AppointmentDetailsAdapter)
                ((AppointmentDetailsAdapter) recyclerView.getAdapter()).setSummary(response.getEventDetails());
        }
        hideStatusViews();
    }

    private void showHovDetails() {
        hideStatusViews();
    }

    /**
     * Does nothing when no care team component API is registered; otherwise the bio opens through
     * the host as an information popover.
     */
    private void openProviderBio(EventProvider provider) {
        ICareTeamComponentAPI careTeamApi = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
        if(careTeamApi != null) {
            Fragment providerBio = careTeamApi.getProviderBioFragment(encounterContext, provider.getProviderID());
            host.launchComponentFragment(providerBio, NavigationType.INFORMATION_POPOVER);
        }
    }

    private void hideStatusViews() {
        hideLoading();
        hideErrorLabel();
    }

    /**
     * The host gets the first chance to handle the failure; the inline error label appears only
     * when it returns false.
     */
    private void showLoadError() {
        hideLoading();
        if(!host.handleWebServiceTaskFailed(null)) {
            showErrorLabel();
        }
    }

    /**
     * R here is the core module's resource class, so the generic server error text comes from
     * core, while this module's own resources are written fully qualified.
     */
    private void showErrorLabel() {
        errorLabel.setVisibility(View.VISIBLE);
        if(getContext()!=null) {
            errorLabel.setText(getContext().getString(R.string.wp_generic_servererror));
        }
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Throws unless the attaching Context implements IComponentHost, so the fragment cannot be
     * attached without a host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof IComponentHost) {
            host = (IComponentHost)context;
        } else {
            throw new IllegalStateException("AppointmentDetailsFragment requires a component host");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivitra.patientengagement.happeningsoon.R.layout.timeline_appointment_details_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the title on every resume, rather than once, restores it whenever this fragment
        // becomes active again.
        if(host!=null && getContext()!=null) {
            host.setComponentTitle(getContext().getString(com.brivitra.patientengagement.happeningsoon.R.string.wp_happening_soon_details_view_title));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            encounterContext = arguments.getParcelable(_extArgTimelineEventEncounterContext);
            event = arguments.getParcelable(_extArgTimelineEvent);
            // The background follows the organization theme only when an organization is present;
            // encounterContext itself is dereferenced whenever arguments exist.
            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBackgroundColor());
            }
        }

        // All views are looked up before loadDetails, because showLoading and the service
        // callbacks use them directly.
        loadingIndicator = view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.timeline_event_details_loading_indicator);
        errorLabel = (TextView)view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.timeline_event_details_error_label);

        recyclerView = (RecyclerView)view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.wp_appointment_details_recyclerview);
        // getContext() is non-null here, so the adapter builds its header row at once, before any
        // details arrive.
        AppointmentDetailsAdapter adapter = new AppointmentDetailsAdapter(encounterContext, getContext(), event, this, host, this);
        recyclerView.setAdapter(adapter);

        loadDetails();
    }

    @Override
    public void onProviderSelected(EventProvider provider) {
        openProviderBio(provider);
    }
}
