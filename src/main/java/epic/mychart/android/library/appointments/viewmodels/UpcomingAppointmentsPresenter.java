/*
 * Builds the upcoming-appointments section from a full appointments load. The header goes into
 * loadState together with any failed organizations, and each upcoming appointment becomes an
 * AppointmentDetails row. Of the loaded lists, only upcoming and failed are used. Rows report user
 * actions back through the DetailsListener callbacks, which forward them to the
 * UpcomingAppointmentsListener set by setDelegate.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.display.SelectionModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * View model for an upcoming appointments section displayed on the appointments list page
 */
public class UpcomingAppointmentsPresenter extends AppointmentViewModel4.FullAppointmentListViewModel implements AppointmentDetails.DetailsListener {
    private final int sectionTitleId = R.string.wp_appointments_list_upcoming_section_title;
    @Nullable
    private UpcomingAppointmentsListener listener;

    public UpcomingAppointmentsPresenter() {
        // Before the first load the header has only the section title.
        loadState.setValue(new SelectionModel(new TextProvider.ResourceTextProvider(sectionTitleId)));
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof UpcomingAppointmentsListener) {
            listener = (UpcomingAppointmentsListener) delegate;
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when the session has that feature.
        return SessionStore.hasFeature("APPTREVIEW");
    }

    @Override
    public void onLoaded(@NonNull List<Appointment> upcoming, @NonNull List<Appointment> past, @NonNull List<WaitListEntry> wait, @NonNull List<OrganizationInfo> failed, @NonNull List<Appointment> offers) {
        TextProvider sectionTitleProvider = new TextProvider.ResourceTextProvider(sectionTitleId);
        TextProvider erroredOrganizationsModalTitleProvider = new TextProvider.ResourceTextProvider(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        SelectionModel selectionModel = new SelectionModel(sectionTitleProvider, failed, erroredOrganizationsModalTitleProvider);
        loadState.setValue(selectionModel);

        // With no upcoming appointments the rows are cleared, leaving no placeholder or message
        // row.
        if (upcoming.size() == 0) {
            items.removeAll();
        } else {
            final List<AppointmentViewModel3> rows = new ArrayList<>();

            for (final Appointment appointment : upcoming) {
                // this is passed so each row's taps and check-ins come back to the callbacks
                // below.
                rows.add(new AppointmentDetails(appointment, this));
            }

            items.setList(rows);
        }
    }

    /**
     * Each callback checks the listener at the moment of the event; without a matching delegate
     * the event is dropped.
     */
    @Override
    public void onCheckIn(@NonNull Appointment appointment, @NonNull AppointmentRequests.ContactMethod contactMethod) {
        if (listener == null) {
            return;
        }
        // The contact method chosen for check-in is passed through unchanged.
        listener.onAppointmentAction(appointment, contactMethod);
    }

    @Override
    public void onAppointmentTapped(@NonNull Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentClick(appointment);
    }

    @Override
    public void onEvisit(@NonNull Appointment appointment) {
        if (listener == null) {
            return;
        }
        // Forwards to onAppointmentCancel.
        listener.onAppointmentCancel(appointment);
    }

    @Override
    public void onDirections(@NonNull Appointment appointment) {
        if (listener == null) {
            return;
        }
        // Forwards to onAppointmentReschedule.
        listener.onAppointmentReschedule(appointment);
    }

    /**
     * A listener interface for user interactions in this view model.
     */
    public interface UpcomingAppointmentsListener {
        void onAppointmentClick(Appointment appointment);

        void onAppointmentAction(Appointment appointment, AppointmentRequests.ContactMethod contactMethod);

        void onAppointmentCancel(Appointment appointment);

        void onAppointmentReschedule(Appointment appointment);
    }
}
