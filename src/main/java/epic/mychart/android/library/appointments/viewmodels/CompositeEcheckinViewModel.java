/*
 * Builds the section that lists each eligible component of a composite appointment as its own
 * eCheckin row, and turns row taps into events. update walks the components and binds a short-form
 * AppointmentEcheckinItem for each eligible one, with this object as its listener. It then
 * publishes the rows, a title and a subtitle built from the completed and eligible counts as one
 * SectionState. Each row's notifyListener lands in a callback here, which fires the matching
 * public observable. needsSelection is a separate static test on the same component list.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Populates the eCheckin section of a composite appointment, with one row per eligible
 * component appointment, and reports the tapped row through observables.
 */
public class CompositeEcheckinViewModel extends SectionViewModel<AppointmentEcheckinItem>
                                        implements AppointmentEcheckinItem.EcheckinListener {
    /**
     * Fired with the tapped component, not the composite, when that component's status is not
     * Completed.
     */
    @NonNull
    public final PEEventInfoObservable<Appointment> checkInObservable = new PEEventInfoObservable<>();
    @NonNull
    public final PEEventInfoObservable<Appointment> detailsObservable = new PEEventInfoObservable<>();
    @NonNull
    public final PEEventInfoObservable<Appointment> evisitObservable = new PEEventInfoObservable<>();

    /**
     * Non-composite data returns before setValue, so the section keeps whatever state it already
     * had.
     */
    @Override
    public void update(@NonNull Appointment data) {
        if (!data.hasComponentAppointments()) {
            return;
        }
        SectionState<AppointmentEcheckinItem> state = new SectionState<>();
        state.setLoading(false);
        List<AppointmentEcheckinItem> vms = new ArrayList<>();
        int numEligible = 0;
        int numCompleted = 0;
        // Rows use isEligible, not the isCheckInEnabled test used by needsSelection. Example: 3
        // components, 2 eligible and 1 Completed give two rows and the subtitle arguments "1" and
        // "2".
        for (Appointment component : data.getComponentAppointments()) {
            if (!AppointmentEcheckinItem.isEligible(component)) {
                continue;
            }
            numEligible++;
            if (component.getAggregateECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                numCompleted++;
            }
            AppointmentEcheckinItem arrowItem = new AppointmentEcheckinItem();
            arrowItem.setListener(this);
            arrowItem.bindRegular(component);
            vms.add(arrowItem);
        }
        state.setRows(vms);
        state.setTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            @NonNull
            public String resolve(@NonNull Context context) {
                return AppointmentHelper.getCheckInTitle(context, data);
            }
        }));
        final int nComplete = numCompleted;
        final int nEligible = numEligible;
        state.setSubtitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            @NonNull
            public String resolve(@NonNull Context context) {
                return context.getString(R.string.wp_appointment_echeckin_composite_number_completed_title, AppointmentHelper.getCheckInTitle(context, data), Integer.toString(nComplete), Integer.toString(nEligible));
            }
        }));
        section.setValue(state);
    }

    /**
     * Returns true for more than one InProgress component, or for at least one InProgress plus at
     * least one NotStarted. For example, InProgress 1 with NotStarted 0 gives false, InProgress 1
     * with NotStarted 2 gives true, and NotStarted 3 alone gives false. Completed components, and
     * components without check-in enabled, are not counted.
     */
    public static boolean needsSelection(@NonNull Appointment data) {
        if (!data.hasComponentAppointments()) {
            return false;
        }
        int numInProgress = 0;
        int numToStart = 0;
        for (Appointment component : data.getComponentAppointments()) {
            if (!AppointmentHelper.isCheckInEnabled(component)) {
                continue;
            }
            switch (component.getAggregateECheckInStatus()) {
                case NotStarted: {
                    numToStart++;
                    break;
                }
                case InProgress: {
                    numInProgress++;
                    break;
                }
            }
        }
        return numInProgress > 1 || (numInProgress > 0 && numToStart > 0);
    }

    @Override
    public void onCheckInTapped(@NonNull Appointment appointment) {
        checkInObservable.fire(appointment);
    }

    @Override
    public void onDetailsTapped(@NonNull Appointment appointment) {
        detailsObservable.fire(appointment);
    }

    @Override
    public void onEvisitTapped(@NonNull Appointment appointment) {
        evisitObservable.fire(appointment);
    }

    /**
     * Rows are bound from components, so this runs only if a component itself has components. It
     * only logs and fires no observable.
     */
    @Override
    public void onCompositeTapped(@NonNull Appointment appointment) {
        Logger.getInstance().log("tappedEcheckinButtonWithCompositeAppointment should never get called in EcheckinSelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }
}
