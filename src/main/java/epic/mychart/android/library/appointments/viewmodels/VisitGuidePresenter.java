/*
 * Decides whether to show a single visit guide entry in the appointments list. After a full load
 * it checks the past and upcoming appointments and ignores the wait list, failed organizations and
 * offers. If any appointment qualifies it shows one VisitGuideListItem, and otherwise no rows.
 * Clicking the item is forwarded to the VisitGuideListener set by setDelegate.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Visit Guide ViewModel.
 */
public class VisitGuidePresenter extends AppointmentViewModel4.FullAppointmentListViewModel implements VisitGuideListItem.VisitGuideItemListener {
    @Nullable
    private VisitGuideListener listener;

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof VisitGuideListener) {
            listener = (VisitGuideListener) delegate;
        }
    }

    @Override
    public boolean isEnabled() {
        // Both the feature flag and the feature string must be present.
        return SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.VISIT_GUIDE) &&
                SessionStore.hasFeature("PATIENTVISITGUIDE");
    }

    @Override
    public void onLoaded(@NonNull List<Appointment> upcoming, @NonNull List<Appointment> past, @NonNull List<WaitListEntry> waitList, @NonNull List<OrganizationInfo> failed, @NonNull List<Appointment> offers) {
        List<Appointment> allEligibleAppointments = new ArrayList<>();
        allEligibleAppointments.addAll(past);
        allEligibleAppointments.addAll(upcoming);

        // Only the presence of one qualifying appointment matters, so the order in which past and
        // upcoming are merged does not change the result.
        if (hasEligibleAppointment(allEligibleAppointments)) {
            final List<AppointmentViewModel3> rows = new ArrayList<>();
            // At most one row appears, however many appointments qualify.
            rows.add(new VisitGuideListItem(this));
            items.setList(rows);
        } else {
            items.removeAll();
        }
    }

    @Override
    public boolean hasLoadedData() {
        // Returns false regardless of what onLoaded has placed in items.
        return false;
    }

    private boolean hasEligibleAppointment(@NonNull List<Appointment> appointments) {
        for (Appointment appointment : appointments) {
            // Eligible Appt : PVG enabled, is not active and is not Upcoming ED
            if (appointment.hasPvg() && !appointment.isOrganizationActive() && !appointment.isUpcomingED()) {
                // Stops at the first qualifying appointment; an empty list gives false.
                return true;
            }
        }

        return false;
    }

    @Override
    public void onGuideClicked() {
        if (listener == null) {
            return;
        }
        // Ignored until a VisitGuideListener delegate is set.
        listener.onVisitGuideOpen();
    }

    /**
     * Listener needs to be implemented to perform actions outside the ViewModel.
     */
    public interface VisitGuideListener {
        /**
         * Called when a user clicks on the visit guide list item.
         */
        void onVisitGuideOpen();
    }
}
