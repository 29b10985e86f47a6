/*
 * Drives the confirm-appointment action item. updateFromAppointment stores the appointment and
 * checks canConfirm against session features and appointment flags. If confirming is allowed, it
 * puts the action into the completed state or the required state depending on the confirm status.
 * confirm() sends the request through AppointmentRequests and shows loading meanwhile. On success
 * the action moves to completed; on error it goes back to required and the failure is reported to
 * a ConfirmCallback registered through setListener. Each overridden state method picks its title
 * and subtitle by whether the appointment has multiple components, so the appointment field
 * decides which wording appears.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.SessionStore;

public class AppointmentConfirmViewModel extends ActionButtonViewModel implements GetReadyItemViewModel {

    /**
     * Implemented by the object passed to setListener; it receives the server response, which may
     * be null, and the appointment whose confirmation failed.
     */
    public interface ConfirmCallback {
        void onConfirmFailed(@Nullable ServiceResponse serviceResponse, @NonNull Appointment appointment);
    }

    /**
     * Set by updateFromAppointment; while null, confirm does nothing and the state methods fall
     * back to single-appointment texts.
     */
    @Nullable
    private Appointment appointment;

    @Nullable
    private ConfirmCallback callback;

    @Override
    public void setListener(@Nullable final Object listener) {
        // A listener that is null or does not implement ConfirmCallback is ignored, so any earlier
        // callback stays in place.
        if (listener instanceof ConfirmCallback) {
            callback = (ConfirmCallback)listener;
        }
    }

    @Override
    public void updateFromAppointment(@NonNull AppointmentContext context) {
        // Stored before the canConfirm check, so the field tracks the latest appointment even when
        // the action will not be shown.
        appointment = context.appointment;

        // When confirming isn't allowed, it returns before loading is stopped and before any
        // action info or state is set.
        if (!AppointmentConfirmViewModel.canConfirm(context)) { return; }

        stopLoading();

        setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_confirm_button_title),
                R.drawable.wp_icon_confirm));

        if (context.appointment.getConfirmStatus() == Appointment.ConfirmStatus.Confirmed) {
            // If the appointment was already confirmed, update to represent as such.
            completeAction();
        } else {
            // Otherwise, by default the appointment can be confirmed, so set it to the required
            // action state.
            resetAction();
        }
    }

    @Override
    public void resetAction() {
        super.resetAction();

        // Multi-component appointments get wording for several parts; otherwise the subtitle comes
        // from the instruction text of type AppointmentConfirmDetails rather than a fixed resource
        // string.
        if(appointment != null && appointment.hasMultipleComponents()) {
            setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        } else {
            setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_not_confirmed_detail_title));
            setActionSubtitle(new TextProvider.GeneralTextProvider(PatientContext2.InstructionType.AppointmentConfirmDetails));
        }
    }

    @Override
    public void startLoading() {
        super.startLoading();

        // While the request is pending, this shows the same not-confirmed texts that resetAction
        // uses.
        if(appointment != null && appointment.hasMultipleComponents()) {
            setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        } else {
            setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_not_confirmed_detail_title));
            setActionSubtitle(new TextProvider.GeneralTextProvider(PatientContext2.InstructionType.AppointmentConfirmDetails));
        }
    }

    @Override
    public void completeAction() {
        super.completeAction();

        // The confirmed texts also depend only on component count, not on the stored confirm
        // status.
        if(appointment != null && appointment.hasMultipleComponents()) {
            setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_appointment_confirmation_multiple_item_confirmed_title));
            setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_appointment_confirmation_item_confirmed_message_panels));
        } else {
            setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_appointment_confirmation_item_confirmed_title));
            setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_appointment_confirmation_item_confirmed_message));
        }
    }

    /**
     * Can we confirm this appointment?
     */
    public static boolean canConfirm(@NonNull final AppointmentContext appointmentContext) {
        // we need "Appointment Confirm" feature
        if (!SessionStore.hasFeature("APPTCONFIRM")) {
            // Checks run in order, and the first one that fails returns false. For example, a
            // surgery appointment with APPTCONFIRM enabled and a confirmable status still stops at
            // the isSurgery check.
            return false;
        }

        if (appointmentContext.appointment.isOrganizationActive()) {
            // If the organization of this appointment is "active" then we need the H2G action to
            // even show this. Otherwise, fall through to the other logic.
            if (!SessionStore.hasH2GActions()) {
                return false;
            }
        }

        // Appointment must be confirmable
        if (appointmentContext.appointment.getConfirmStatus() == Appointment.ConfirmStatus.CannotBeConfirmed) {
            return false;
        }

        // Surgery appointments are excluded whatever their confirm status.
        if (appointmentContext.appointment.isSurgery()) {
            return false;
        }

        // Not if a cancel request has been sent for this appointment before.
        if (appointmentContext.appointment.isCancelRequestSent()) {
            return false;
        }

        // Not if admission or labor and delivery
        if (appointmentContext.appointment.isAdmissionOrLD()) {
            return false;
        }

        // Not if upcoming ED
        if (appointmentContext.appointment.isUpcomingED()) {
            return false;
        }

        return true;
    }

    /**
     * Start a confirm request for our appointment.
     */
    public void confirm() {
        // With no appointment from updateFromAppointment there is nothing to send, and loading is
        // never started.
        if (appointment == null) { return; }

        startLoading();

        AppointmentRequests.confirmAppointment(appointment, new AppointmentRequests.ResultCallback2() {
            @Override
            public void onSuccess() {
                // Loading ends before the completed state is applied. Afterwards the status is
                // recorded as Confirmed, so passing this same Appointment object to
                // updateFromAppointment again shows it as completed.
                stopLoading();
                completeAction();
                AppointmentConfirmViewModel.this.appointment.setConfirmStatus(Appointment.ConfirmStatus.Confirmed);
            }

            @Override
            public void onError(@Nullable final ServiceResponse error) {
                // The action returns to the required state so the user can try again. The callback
                // runs after that reset; with no callback, the reset is the only sign of failure.
                stopLoading();
                resetAction();

                if (AppointmentConfirmViewModel.this.callback != null) {
                    AppointmentConfirmViewModel.this.callback.onConfirmFailed(error, appointment);
                }
            }
        });
    }
}
