/*
 * Drives the past-appointments section of the appointments list. The section header lives in
 * loadState and the visible rows in items, and both are rebuilt when appointments arrive; offers
 * are patched in afterwards. Each row is an AppointmentActionsViewModel created with this
 * presenter as its listener, so row actions come back through the callbacks here and go on to the
 * PastAppointmentsListener set by setDelegate. A trailing AppointmentItemViewModel marks that more
 * data is still to come.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.display.SelectionModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * View model for past appointments
 */
public class PastAppointmentsPresenter extends AppointmentViewModel4.SimpleAppointmentListViewModel implements AppointmentActionsViewModel.ActionListener {
    private final int sectionTitleId = R.string.wp_appointments_list_past_section_title;
    @Nullable
    private PastAppointmentsListener listener;

    public PastAppointmentsPresenter() {
        // Until onAppointmentsLoaded runs, the header carries only the section title and no failed
        // organizations.
        loadState.setValue(new SelectionModel(new TextProvider.ResourceTextProvider(sectionTitleId)));
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof PastAppointmentsListener) {
            listener = (PastAppointmentsListener) delegate;
        }
    }

    @Override
    public void clearItems() {
        // Leaves exactly one AppointmentItemViewModel, the same row type that onAppointmentsLoaded
        // appends when loading is incomplete.
        items.setList(new ArrayList<AppointmentViewModel3>() {{
            add(new AppointmentItemViewModel());
        }});
    }

    @Override
    public void reset() {
        items.setList(new ArrayList<AppointmentViewModel3>() {{
            // Replaces every row with a single banner saying the data cannot be loaded.
            add(new ExternalBannerText(new TextProvider.ResourceTextProvider(R.string.wp_generic_data_cannot_be_loaded_message)));
        }});
    }

    @Override
    public boolean isEnabled() {
        // The section is on when either feature is present; both are not required.
        return SessionStore.hasFeature("RECENTAPPTS") || SessionStore.hasFeature("RECENTVISITS");
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> appointments, boolean allLoaded, @NonNull List<OrganizationInfo> failed) {
        TextProvider sectionTitleProvider = new TextProvider.ResourceTextProvider(sectionTitleId);
        TextProvider erroredOrganizationsModalTitleProvider = new TextProvider.ResourceTextProvider(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        // The header is rebuilt with the failed organizations and a popup title alongside the
        // section title.
        SelectionModel selectionModel = new SelectionModel(sectionTitleProvider, failed, erroredOrganizationsModalTitleProvider);
        loadState.setValue(selectionModel);

        // An empty result shows only the no-past-appointments banner, with no trailing row even
        // when allLoaded is false.
        if (appointments.size() == 0) {
            items.setList(new ArrayList<AppointmentViewModel3>() {{
                add(new ExternalBannerText(new TextProvider.ResourceTextProvider(R.string.wp_appointments_list_no_past_appointments_message)));
            }});
        } else {
            // Convert appointments to appointment rows
            final List<AppointmentViewModel3> rows = createRows(appointments);

            // Example: three appointments with allLoaded false give four rows, the last being the
            // AppointmentItemViewModel that onOffersLoaded later replaces.
            if (!allLoaded) {
                rows.add(new AppointmentItemViewModel());
            }

            items.setList(rows);
        }
    }

    @Override
    public void onOffersLoaded(List<Appointment> offers, boolean allLoaded, @NonNull List<OrganizationInfo> failed) {
        // loadState is left unchanged here; only the rows change.
        List<AppointmentViewModel3> rows = new ArrayList<>(createRows(offers));

        if (!allLoaded) {
            rows.add(new AppointmentItemViewModel());
        }

        // Replace the trailing loading row if there is one, otherwise append
        if (items.last() instanceof AppointmentItemViewModel) {
            // The range starts at the last index and spans one item, so items [A, B, placeholder]
            // plus one offer O with allLoaded true become [A, B, O]. With no trailing placeholder,
            // such as after the empty banner, the offers are appended after whatever is there.
            PEIndexRange editRange = new PEIndexRange(items.size() - 1, 1);
            items.replaceRange(editRange, rows);
        } else {
            items.appendList(rows);
        }
    }

    public void reload() {
        if (listener == null) {
            return;
        }
        // Does nothing until a PastAppointmentsListener delegate has been set.
        listener.onRefresh();
    }

    @NonNull
    private List<AppointmentViewModel3> createRows(List<Appointment> appointments) {
        final List<AppointmentViewModel3> rows = new ArrayList<>();

        for (final Appointment appointment : appointments) {
            // Passing this makes each row report its actions to the callbacks below.
            rows.add(new AppointmentActionsViewModel(appointment, this));
        }

        return rows;
    }

    /**
     * Each callback checks the listener when the event fires, so events raised before a matching
     * delegate is set are dropped rather than queued.
     */
    @Override
    public void onVisitSummary(Appointment appointment) {
        if (listener == null) {
            return;
        }
        // Opens the visit's summary (the list's cancelEvent).
        listener.onAppointmentCancel2(appointment);
    }

    @Override
    public void onSurvey(Appointment appointment) {
        if (listener == null) {
            return;
        }
        // The row's external-data icon: shows the visit's data sources (the list's viewEvent).
        listener.onAppointmentClick2(appointment);
    }

    @Override
    public void onNotes(Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onAppointmentReschedule2(appointment);
    }

    @Override
    public void onActionStarted() {
        if (listener == null) {
            return;
        }
        listener.onRetry();
    }

    public interface PastAppointmentsListener {
        void onAppointmentClick2(Appointment appointment);

        void onRefresh();

        void onRetry();

        void onAppointmentReschedule2(Appointment appointment);

        void onAppointmentCancel2(Appointment appointment);
    }
}
