package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.ResourceTextProvider;
import epic.mychart.android.library.shared.display.SelectionModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * View model for the future section
 */
public class FutureSectionViewModel extends AppointmentViewModel4.FullAppointmentListViewModel
        implements AppointmentCardViewModel.AppointmentCardListener, WaitListOfferTrigger.Listener {
    /**
     * Simple delegate interface for section events
     */
    public interface FutureSectionDelegate extends SectionDelegate {
        /**
         * Called when the appointment card is tapped
         * @param appointment Appointment that was tapped
         */
        void onAppointmentTapped(Appointment appointment);

        /**
         * Called when the appointment card is opened
         * @param appointment Appointment that was opened
         */
        void onAppointmentOpened(Appointment appointment);
    }

    /**
     * Appointments held back until the trigger item fires. Emptied by clearItems, reset, onLoaded
     * and the trigger.
     */
    @NonNull
    private final List<Appointment> appointments = new ArrayList<>();

    @Nullable
    private FutureSectionDelegate delegate;

    private final int sectionIndex = 4;
    private final int titleResId = R.string.wp_appointments_list_future_section_title;


    /**
     * Default constructor
     */
    public FutureSectionViewModel() {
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
        if (newDelegate instanceof FutureSectionDelegate) {
            delegate = (FutureSectionDelegate)newDelegate;
        }
    }

    /**
     * Shows the loading placeholder and clears the held appointments
     */
    @Override
    public void clearItems() {
        items.setList(new ArrayList<AppointmentViewModel3>() {{
            // The list becomes a single placeholder item.
            add(new AppointmentItemViewModel());
        }});
        appointments.clear();
    }

    /**
     * Shows the error state and clears the held appointments
     */
    @Override
    public void reset() {
        items.setList(new ArrayList<AppointmentViewModel3>() {{
            // The list becomes a single error banner.
            add(new ExternalBannerText(new ResourceTextProvider(R.string.wp_generic_data_cannot_be_loaded_message)));
        }});
        appointments.clear();
    }

    /**
     * @return True if the user has the required feature to display the future section
     */
    @Override
    public boolean isEnabled() {
        // The section is shown only when the session has this feature.
        return SessionStore.hasFeature("APPTREVIEW");
    }

    /**
     * Sets up the list of appointments
     */
    @Override
    public void onLoaded(@NonNull List<Appointment> pastAppointments, @NonNull List<Appointment> futureAppointments,
                         @NonNull List<WaitListEntry> entries, @NonNull List<OrganizationInfo> organizations,
                         @NonNull List<Appointment> offers) {

        // Update the organization list
        ResourceTextProvider errorMessage = new ResourceTextProvider(titleResId);
        ResourceTextProvider errorHeader = new ResourceTextProvider(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        // The header carries the organizations that failed to load.
        loadState.setValue(new SelectionModel(errorMessage, organizations, errorHeader));

        // Cleared first so appointments held back by an earlier load are not shown again.
        appointments.clear();
        List<AppointmentViewModel3> immediateAppointments = new ArrayList<>();
        if (futureAppointments.size() > 0) {
            // Example: 3 appointments give 3 cards. 4 give 4 cards and no trigger, since holding
            // back a single card is skipped. 6 give 3 cards, a trigger and 3 held back.
            for (int i = 0; i < futureAppointments.size(); i++) {
                // Loop through all of our future appointments
                if (i >= 3 && !(i == 3 && futureAppointments.size() == 4)) {
                    // Hold back the remaining appointments so they can be shown once the trigger item fires
                    appointments.add(futureAppointments.get(i));
                } else {
                    // Only display the first three (or the fourth, if it is the last one)
                    immediateAppointments.add(new AppointmentCardViewModel(futureAppointments.get(i), this));
                }
            }
            // The trigger is added only when something was held back.
            if (appointments.size() > 0) {
                // Add the trigger item that shows the held back appointments
                immediateAppointments.add(new WaitListOfferTrigger(this));
            }
        } else if (pastAppointments.size() == 0) {
            // The banner appears only when both lists are empty; with past appointments but no
            // future ones, the list is left empty.
            immediateAppointments.add(new ExternalBannerText(new ResourceTextProvider(R.string.wp_appointments_list_future_list_no_appointments_message)));
        }

        items.setList(immediateAppointments);
    }

    /**
     * Adds the held back appointments to the list, used once the trigger item fires.
     */
    private void refreshAppointmentItems() {
        List<AppointmentViewModel3> appointmentViews = new ArrayList<>();

        // Cycle through the remaining appointments we wanted, and add a card view
        for (Appointment appointment : appointments) {
            appointmentViews.add(new AppointmentCardViewModel(appointment, this));
        }

        // Replace the trigger in the items list with the new appointments -- or add to the end, if the trigger is not currently there
        if (items.last() instanceof WaitListOfferTrigger) {
            // The range starts at the last index with length 1, so only the trigger is replaced.
            PEIndexRange range = new PEIndexRange(items.size() - 1, 1);
            items.replaceRange(range, appointmentViews);
        } else {
            // The held-back cards go at the end when the last item is not the trigger.
            items.appendList(appointmentViews);
        }

        // Clear out our cache of remaining appointments
        appointments.clear();
    }

    // region AppointmentCardViewModel.AppointmentCardListener
    @Override
    public void onActionRequested(AppointmentViewModel3 item, Appointment appointment) {
        // Without a delegate the event is dropped.
        if (delegate == null) { return; }

        // Forward the event back with the appointment
        delegate.onAppointmentTapped(appointment);
    }

    @Override
    public void onDetailsRequested(Appointment appointment) {
        if (delegate == null) { return; }

        // Forward the event back with an appointment
        delegate.onAppointmentOpened(appointment);
    }
    // endregion

    // region WaitListOfferTrigger.Listener
    @Override
    public void onTrigger(WaitListOfferTrigger trigger) {
        // Trigger item fired, show the rest of the appointments
        refreshAppointmentItems();
    }
    // endregion
}
