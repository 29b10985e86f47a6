/*
 * Fills the composite copay dialog with one row per qualifying child of a panel appointment.
 * update builds a CopaySummary, creates a VISIT_TITLE row view model for each child with this
 * object as its listener, and publishes a section with a due/paid totals subtitle through section.
 * A row tap comes back through onCopaySelected and is refired as an AppointmentAction on
 * selectionEvents.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.utilities.Logger;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewModel class for the copay selection dialog
 */
public class CopaySelectionDialogViewModel extends SectionViewModel<AppointmentCopayViewModel> implements AppointmentCopayViewModel.CopaySelectionListener {
    /**
     * The dialog observes this stream to start the payment flow for the chosen appointment and
     * target.
     */
    @NonNull
    public final PEEventInfoObservable<AppointmentViewModel.AppointmentAction> selectionEvents = new PEEventInfoObservable<>();

    @Override
    public void update(@NonNull Appointment appt) {
        // Both early returns leave the previously published section unchanged.
        if (!appt.hasComponentAppointments()) {
            return;
        }

        final AppointmentCopayViewModel.CopaySummary summary = new AppointmentCopayViewModel.CopaySummary(appt);

        if (summary.getChildAppointments().size() == 0) {
            return;
        }

        SectionState<AppointmentCopayViewModel> sectionState = new SectionState<>();
        sectionState.setLoading(false);

        List<AppointmentCopayViewModel> rows = new ArrayList<>();
        for (Appointment child : summary.getChildAppointments()) {
            // The constructor already binds the child, so each row is complete before it is
            // published.
            AppointmentCopayViewModel copayVM = new AppointmentCopayViewModel(child);
            copayVM.setListener(this);
            rows.add(copayVM);
        }
        sectionState.setRows(rows);

        // The totals are formatted now, and the two lines are joined with a newline only when the
        // subtitle is resolved with a Context.
        final String totalDue = TextViewUtils.formatCurrency(summary.getTotalDue());
        final String totalPaid = TextViewUtils.formatCurrency(summary.getTotalPaid());
        sectionState.setSubtitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            public String resolve(@NonNull Context context) {
                String totalDueGroup = context.getString(R.string.wp_composite_appointment_total_payment_due, totalDue);
                String totalPaidGroup = context.getString(R.string.wp_composite_appointment_total_payment_paid, totalPaid);
                return totalDueGroup + "\n" + totalPaidGroup;
            }
        }));

        sectionState.setTitle(new TextProvider.ResourceTextProvider(R.string.wp_appointment_payment_name));

        // Observers see the new rows only when this value is set.
        section.setValue(sectionState);
    }

    @Override
    public void onCopaySelected(@NonNull Appointment appointment, AppointmentCopayViewModel.CopayPaymentTarget target) {
        selectionEvents.fire(new AppointmentViewModel.AppointmentAction(appointment, target));
    }

    /**
     * No event fires, so such a tap has no effect beyond the logged error.
     */
    @Override
    public void onCompositeSelected(@NonNull Appointment appointment) {
        // Only reached when a panel appointment contains another panel appointment
        Logger.getInstance().logError("launchCompositeCopaySelectionDialog should never get called in CopaySelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }
}
