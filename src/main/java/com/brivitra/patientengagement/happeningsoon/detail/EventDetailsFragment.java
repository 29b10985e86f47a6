/*
 * Shows the detail screen for one scheduled event. newInstance packs the encounter context and
 * event into the fragment arguments, and onViewCreated unpacks them, binds the header and starts a
 * web-service request for the event's notes. The request's listeners switch the screen between a
 * loading indicator, the plain-text instructions body and an error label, and the host gets the
 * first chance to handle a failure. The host activity must implement IComponentHost, because
 * onAttach casts it and all title updates and failure handling go through it. The views are looked
 * up in onViewCreated before loadEventDetails runs, and the show and hide helpers depend on that
 * order.
 */
package com.brivitra.patientengagement.happeningsoon.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonWebServiceFactory;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderView;
import com.brivitra.patientengagement.happeningsoon.model.AppointmentEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.model.HappeningSoonEvent;
import com.brivitra.patientengagement.happeningsoon.model.TaskNote;

public class EventDetailsFragment
    extends Fragment
{

    /**
     * Read from the arguments. Its id selects which details are fetched, and the same object is
     * bound into the header.
     */
    private HappeningSoonEvent event;
    private EncounterContext encounterContext;
    private IComponentHost componentHost;
    private EventDetailsHeaderView headerView;
    /**
     * Set only when a response arrives with details, and read by bindBodyText, so bindBodyText
     * must not run before a successful load.
     */
    private TaskNote eventDetails;
    private TextView bodyText;
    private View loadingIndicator;
    private TextView errorLabel;

    /**
     * The keys written here must match the keys read in onViewCreated. Both objects travel as
     * Parcelables in the arguments, so they are still there when the fragment is recreated.
     */
    public static Fragment newInstance(EncounterContext context, HappeningSoonEvent event ){
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(".happeningSoon.UserEventDetailsFragment#EncounterContext", context);
        bundle.putParcelable(".happeningSoon.UserEventDetailsFragment#Event", event);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * The loading indicator is shown first. If the encounter or the event is missing, no request
     * is made and the indicator stays visible.
     */
    private void loadEventDetails(){
        showLoading();
        if (encounterContext.getEncounter() != null && event != null) {
            String encounterId = encounterContext.getEncounter().getIdentifier();
            // The request sends the encounter's identifier and its universal identifier together
            // with the event id.
            String csn = encounterContext.getEncounter().getUniversalIdentifier();

            HappeningSoonWebServiceFactory.getInstance()
                    .getInpatientUserEventDetails(encounterContext, encounterId, csn, event.getEventId())
                    .setCompleteListener(new OnWebServiceCompleteListener<AppointmentEventDetailsResponse>() {
                        public void onWebServiceComplete(AppointmentEventDetailsResponse result) {
                            // A null response, or a response without details, is treated the same
                            // as a failed call. The getContext check skips UI work once the
                            // fragment is no longer attached.
                            if (result == null || result.getEventDetails() == null) {
                                if (getContext() != null) {
                                    showLoadError();
                                }
                            } else {
                                // Stored before showContent runs, so bindBodyText reads the new
                                // details.
                                eventDetails = result.getEventDetails();
                                if (getContext() != null) {
                                    showContent();
                                }
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                        public void onWebServiceError(WebServiceFailedException ex ) {
                            showLoadError();
                        }
                    }).run();

        }
    }

    private void showContent(){
            hideLoading();
            hideErrorLabel();
            bindBodyText();
    }

    private void showLoadError(){
        hideLoading();
        // Passes null in place of an exception. The fragment shows its own error label only when
        // the host returns false, meaning the host did not handle the failure.
        if (!componentHost.handleWebServiceTaskFailed(null)) {
            showErrorLabel();
        }
    }

    private void bindBodyText() {
        // Blank or whitespace-only instructions hide the body, so no empty white box is drawn.
        if (StringUtils.isNullOrWhiteSpace(eventDetails.getInstructionsPlainText())) {
            bodyText.setVisibility(View.GONE);
        } else {
            bodyText.setText(eventDetails.getInstructionsPlainText());
            bodyText.setBackgroundColor(getResources().getColor(R.color.wp_White));
            bodyText.setVisibility(View.VISIBLE);
        }
    }

    private void hideErrorLabel(){
        errorLabel.setVisibility(View.GONE);
    }

    private void showErrorLabel(){
        errorLabel.setVisibility(View.VISIBLE);
        // The label is made visible even without a context, but its text is set only while the
        // fragment is attached.
        if (getContext() != null) {
            errorLabel.setText(getContext().getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
        }
    }

    private void hideLoading(){
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showLoading(){
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement IComponentHost fails here, before any title or error
        // call could reach it.
        if(context instanceof IComponentHost)
            componentHost = (IComponentHost)context;
        else
            throw new IllegalStateException("UserEventDetailsFragment requires a component host");
        componentHost.setComponentTitle(context.getString(R.string.wp_happening_soon_details_view_title));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_user_event_details_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title again each time the fragment returns to the foreground.
        if(componentHost != null && getContext() != null)
            componentHost.setComponentTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            // These reads use the same keys as newInstance. The next line assumes the encounter
            // context is present whenever the arguments exist.
            encounterContext = args.getParcelable(".happeningSoon.UserEventDetailsFragment#EncounterContext");
            event = args.getParcelable(".happeningSoon.UserEventDetailsFragment#Event");
            if (encounterContext.getOrganization() != null) {
                // The page background takes the organization theme's background color when an
                // organization is set.
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBackgroundColor());
            }

        }

        // The header is built in code. removeAllViews clears the container first, so a recreated
        // view does not end up with two headers.
        headerView = new EventDetailsHeaderView(getContext());
        LinearLayout headerContainer = view.findViewById(R.id.event_details_user_event_details_header);
        headerContainer.removeAllViews();
        headerContainer.addView(headerView);
        headerView.bind(event);
        bodyText = view.findViewById(R.id.event_details_user_event_body_text);
        loadingIndicator = view.findViewById(R.id.timeline_event_details_loading_indicator);
        errorLabel = view.findViewById(R.id.timeline_event_details_error_label);
        // Called last, after every view the listeners touch has been looked up.
        loadEventDetails();
    }

}
