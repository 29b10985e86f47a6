/*
 * Shows e-checkin items for an appointment in the shared selection dialog and relays two kinds of
 * row events to one listener. newInstance puts the appointment in the arguments and the listener
 * in a field. The base class then updates a fresh CompositeEcheckinViewModel from that appointment
 * and calls bindViewModel. Here bindViewModel binds the check-in observable to onSelected and the
 * details observable to onDetails, and each forwards only non-null appointments. The same listener
 * is also told when the dialog is dismissed.
 */
package epic.mychart.android.library.appointments.Views;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.viewmodels.AppointmentEcheckinItem;
import epic.mychart.android.library.appointments.viewmodels.CompositeEcheckinViewModel;

/**
 * A dialog fragment used to display e-checkin detail data.
 */
public class EcheckinDetailDialog extends AppointmentSelectionDialog<AppointmentEcheckinItem, CompositeEcheckinViewModel> {
    /**
     * Listener for e-checkin detail events.
     */
    public interface EcheckinDetailListener extends AppointmentSelectionDialog.DismissListener {
        void onSelected(@NonNull final Appointment selectedAppointment);
        void onDetails(@NonNull final Appointment detailsAppointment);
    }
    @Nullable
    private EcheckinDetailListener listener;

    /**
     * Create a new e-checkin dialog fragment.
     * @param selectedAppointment The appointment which is currently selected.
     * @return A new fragment used to display e-checkin data.
     */
    public static EcheckinDetailDialog newInstance(@NonNull Appointment selectedAppointment, @Nullable EcheckinDetailListener listener) {
        EcheckinDetailDialog echeckinDialogFragment = new EcheckinDetailDialog();
        echeckinDialogFragment.setArguments(AppointmentSelectionDialog.createArguments(selectedAppointment));
        echeckinDialogFragment.listener = listener;
        return echeckinDialogFragment;
    }

    /**
     * No-argument constructor so the fragment framework can re-create the dialog; each dialog owns
     * a new view model.
     */
    public EcheckinDetailDialog() {
        super(new CompositeEcheckinViewModel());
    }

    @Override
    protected void bindViewModel(@NonNull CompositeEcheckinViewModel viewModel) {
        // Called before the two event bindings, because the base method first clears all bindings
        // held by this dialog and would otherwise remove them.
        super.bindViewModel(viewModel);
        viewModel.checkInObservable.bind(this, new IPEEventInfoListener<EcheckinDetailDialog, Appointment>() {
            @Override
            public void onEvent(@NonNull EcheckinDetailDialog sender, @Nullable Appointment eventInfo) {
                onAppointmentSelected(sender, eventInfo);
            }

            public void onAppointmentSelected(@NonNull EcheckinDetailDialog dialog, @Nullable Appointment appointment) {
                // The field is read when the event fires, so a listener set after binding is used;
                // a null appointment or a missing listener drops the event.
                if (listener != null && appointment != null) {
                    listener.onSelected(appointment);
                }
            }
        });
        // A separate binding, so details requests reach onDetails rather than onSelected.
        viewModel.detailsObservable.bind(this, new IPEEventInfoListener<EcheckinDetailDialog, Appointment>() {
            @Override
            public void onEvent(@NonNull EcheckinDetailDialog sender, @Nullable Appointment eventInfo) {
                onAppointmentDetails(sender, eventInfo);
            }

            public void onAppointmentDetails(@NonNull EcheckinDetailDialog dialog, @Nullable Appointment appointment) {
                if (listener != null && appointment != null) {
                    listener.onDetails(appointment);
                }
            }
        });
    }

    /**
     * Set a listener for e-checkin detail events.
     * @param listener The listener.
     */
    public void setListener(@NonNull EcheckinDetailListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    protected DismissListener getDismissListener() {
        // The e-checkin listener also serves as the dismiss listener; when it is null, onDismiss
        // reports nothing.
        return listener;
    }

    @Override
    protected View createRowView(@NonNull AppointmentEcheckinItem echeckinItem) {
        // Built only after the base binding has checked that the context is non-null.
        EcheckinDetailView echeckinDetailView = new EcheckinDetailView(getContext());
        echeckinDetailView.setViewModel(echeckinItem);
        return echeckinDetailView;
    }
}
