package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;

/**
 * Provides details regarding the cancellation request workflow.
 */
public class CancellationRequestPresenter implements AppointmentViewModel2 {
    /**
     * Updated in {@code updateAppointment} with the section's prompt.
     */
    @NonNull
    public final PEChangeObservable<TextProvider> prompt = new PEChangeObservable<>(null);

    /**
     * This section raises no actions, so the listener is discarded.
     */
    @Override
    public void setListener(@Nullable Object listener) {
        // Not used.
    }

    @Override
    public void updateAppointment(@NonNull SectionData section) {
        // When the section does not apply, the prompt keeps its previous value.
        if (!isCancellationRequested(section)) {
            return; // The section is not applicable to this appointment.
        }

        // Update the prompt.
        prompt.setValue(new TextProvider.ResourceTextProvider(R.string.wp_appointment_cancellation_request_prompt));
    }

    /**
     * Indicates whether the cancellation request section is displayable for this appointment.
     *
     * @param section The section.
     */
    public static boolean isCancellationRequested(@NonNull SectionData section) {
        Appointment appointment = section.appointment;

        // Appointments for which isAdmissionOrLD holds never show this section, even if a cancel
        // request was sent.
        if (appointment.isAdmissionOrLD()) {
            return false; // Cancellation is not applicable.
        }

        return appointment.isCancelRequestSent();
    }
}
