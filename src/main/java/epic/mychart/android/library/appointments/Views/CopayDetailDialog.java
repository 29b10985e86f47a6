/*
 * Shows an appointment's copay rows in the shared selection dialog and passes a row's payment
 * choice on to a listener. newInstance stores the appointment in the arguments and the listener in
 * a field, not in the arguments Bundle. When the base class builds the dialog, it updates a fresh
 * CopaySelectionDialogViewModel and calls bindViewModel, which here also binds the view model's
 * selection events. Each event that carries an action is relayed as onSelected with the action's
 * appointment and type, and the same listener is told when the dialog is dismissed.
 */
package epic.mychart.android.library.appointments.Views;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.viewmodels.AppointmentCopayViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel;
import epic.mychart.android.library.appointments.viewmodels.CopaySelectionDialogViewModel;

/**
 * A dialog fragment used to display copay detail data.
 */
public class CopayDetailDialog extends AppointmentSelectionDialog<AppointmentCopayViewModel, CopaySelectionDialogViewModel> {
    /**
     * Listener for copay detail dialog events.
     */
    public interface CopayDetailListener extends AppointmentSelectionDialog.DismissListener {
        void onSelected(@NonNull final Appointment appointment, @NonNull final AppointmentCopayViewModel.CopayPaymentTarget paymentTarget);
    }
    @Nullable
    private CopayDetailListener listener;

    /**
     * Create a new copay dialog fragment.
     * @param selectedAppointment The appointment which is currently selected.
     * @return A new fragment used to display copay data.
     */
    public static CopayDetailDialog newInstance(@NonNull Appointment selectedAppointment, @Nullable CopayDetailListener listener) {
        CopayDetailDialog copayDetailDialog = new CopayDetailDialog();
        copayDetailDialog.setArguments(AppointmentSelectionDialog.createArguments(selectedAppointment));
        copayDetailDialog.listener = listener;
        return copayDetailDialog;
    }

    /**
     * Public no-argument constructor so the fragment framework can re-create the dialog; each
     * instance gets its own view model.
     */
    public CopayDetailDialog() {
        super(new CopaySelectionDialogViewModel());
    }

    @Override
    protected void bindViewModel(@NonNull CopaySelectionDialogViewModel viewModel) {
        // This must run first, because the base method removes every binding this dialog holds as
        // an observer; a selection binding made before it would be dropped.
        super.bindViewModel(viewModel);
        viewModel.selectionEvents.bind(this, new IPEEventInfoListener<CopayDetailDialog, AppointmentViewModel.AppointmentAction>() {
            @Override
            public void onEvent(@NonNull CopayDetailDialog sender, @Nullable AppointmentViewModel.AppointmentAction eventInfo) {
                onSelection(sender, eventInfo);
            }

            public void onSelection(@NonNull CopayDetailDialog dialog, @Nullable AppointmentViewModel.AppointmentAction action) {
                // The listener field is read when the event fires, so a listener set later through
                // setListener still receives it; an event without an action is ignored.
                if (listener != null && action != null) {
                    listener.onSelected(action.appointment, action.actionType);
                }
            }
        });
    }

    /**
     * Set a listener for copay detail events.
     * @param listener The listener.
     */
    public void setListener(@NonNull CopayDetailListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    protected DismissListener getDismissListener() {
        // The copay listener also serves as the dismiss listener; when it is null, dismissal is
        // not reported.
        return listener;
    }

    @Override
    protected View createRowView(@NonNull AppointmentCopayViewModel copayViewModel) {
        // getContext() is non-null here because the base binding builds rows only after checking
        // the context.
        CopayDetailView detailView = new CopayDetailView(getContext());
        detailView.setCopayDetailViewModel(copayViewModel);
        return detailView;
    }
}
