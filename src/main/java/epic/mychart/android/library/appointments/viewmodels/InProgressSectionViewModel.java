package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customobjects.ResourceTextProvider;
import epic.mychart.android.library.shared.display.SelectionModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * View model for the in progress section
 */
public class InProgressSectionViewModel extends AppointmentViewModel4.FullAppointmentListViewModel
    implements AppointmentDetails.DetailsListener {
    @Nullable
    private UpcomingAppointmentsPresenter.UpcomingAppointmentsListener delegate;

    private final int titleResId = R.string.wp_appointments_list_in_progress_section_title;

    /**
     * Default constructor
     */
    public InProgressSectionViewModel() {
        loadState.setValue(
                new SelectionModel(new ResourceTextProvider(titleResId))
        );
    }

    /**
     * Applies the delegate to the generic delegate
     * @param newDelegate Delegate object
     * @param <DelegateType> Type of delegate interface
     */
    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType newDelegate) {
        // Delegates of other types are ignored, and any earlier delegate is kept.
        if (newDelegate instanceof UpcomingAppointmentsPresenter.UpcomingAppointmentsListener) {
            delegate = (UpcomingAppointmentsPresenter.UpcomingAppointmentsListener) newDelegate;
        }
    }

    @Override
    public boolean isEnabled() {
        // Uses the same feature gate as the future section.
        return SessionStore.hasFeature("APPTREVIEW");
    }

    /**
     * Updates the header, then fills the items from the given offers, or clears them if there are none
     * @param pastAppointments Past appointments
     * @param futureAppointments Future appointments
     * @param entries Wait list entries
     * @param organizations Organizations that failed to load
     * @param offers Appointments shown in this section
     */
    @Override
    public void onLoaded(@NonNull List<Appointment> pastAppointments, @NonNull List<Appointment> futureAppointments,
                         @NonNull List<WaitListEntry> entries, @NonNull List<OrganizationInfo> organizations,
                         @NonNull List<Appointment> offers) {

        // Update the organization list
        ResourceTextProvider errorMessage = new ResourceTextProvider(titleResId);
        ResourceTextProvider errorHeader = new ResourceTextProvider(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        // The header is updated even when there are no offers.
        loadState.setValue(new SelectionModel(errorMessage, organizations, errorHeader));

        // Populate the items with the given appointments
        if (offers.size() == 0) {
            // With no offers, the list is emptied and nothing else is built.
            items.removeAll();
            return;
        }

        List<AppointmentViewModel3> viewModelItems = new ArrayList<>();
        for (Appointment offer: offers) {
            // One details item per appointment, with this as its listener.
            viewModelItems.add(new AppointmentDetails(offer, this));
        }
        items.setList(viewModelItems);
    }

    // region AppointmentDetails.DetailsListener
    @Override
    public void onAppointmentTapped(@NonNull Appointment appointment) {
        // Without a delegate these events are dropped.
        if (delegate == null) { return; }

        // Delegated event
        delegate.onAppointmentClick(appointment);
    }

    @Override
    public void onCheckIn(@NonNull Appointment appointment, @NonNull AppointmentRequests.ContactMethod action) {
        if (delegate == null) { return; }

        // Delegated event
        delegate.onAppointmentAction(appointment, action);
    }

    @Override
    public void onEvisit(@NonNull Appointment appointment) {
        if (delegate == null) { return; }

        // Delegated event
        delegate.onAppointmentCancel(appointment);
    }

    @Override
    public void onDirections(@NonNull Appointment appointment) {
        if (delegate == null) { return; }

        // Delegated event
        delegate.onAppointmentReschedule(appointment);
    }
    // endregion
}
