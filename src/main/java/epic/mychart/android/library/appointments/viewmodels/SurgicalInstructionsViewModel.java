/*
 * Produces the header and instruction text of a patient-instructions card from a surgical case or
 * an appointment. Sources are tried in a fixed order: HTML instructions (marked primary) first,
 * then plain or combined instructions, and, only in fromAppointment, a default surgery text. The
 * chosen text is held in an observable next to the header. The static has methods decide card
 * visibility; for appointments a surgery always counts as having instructions, matching the
 * default text fromAppointment supplies.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.TextProvider;

public class SurgicalInstructionsViewModel implements GetReadyItemViewModel {
    /**
     * isPrimary is true only when the text comes from HTML instructions; every other source sets
     * it false.
     */
    public static class InstructionText {
        public final @Nullable TextProvider text;
        public final boolean isPrimary;

        /**
         * Private, so instances come only from fromAppointment and the view model's own
         * constructor and update methods.
         */
        private InstructionText(@Nullable TextProvider text, boolean isPrimary) {
            this.text = text;
            this.isPrimary = isPrimary;
        }

        @Nullable
        public static InstructionText fromAppointment(@NonNull final Appointment appointment) {
            // Order matters here. Surgery appointments get the default resource text only when
            // they carry no instructions of their own. Returns null when no source has
            // non-whitespace text.
            if (!StringUtils.isNullOrWhiteSpace(appointment.getHtmlPatientInstructions())) {
                return new InstructionText(new TextProvider.PlainTextProvider(appointment.getHtmlPatientInstructions()),true);
            } else if (!StringUtils.isNullOrWhiteSpace(appointment.getCombinedPatientInstructions())) {
                return new InstructionText(new TextProvider.PlainTextProvider(appointment.getCombinedPatientInstructions()),false);
            } else if (appointment.isSurgery()) {
                return new InstructionText(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_default_surgery_patient_instructions), false);
            }
            return null;
        }
    }

    /**
     * Both start null, and the no-argument constructor leaves them null until an update runs.
     */
    public final @NonNull PEChangeObservable<InstructionText> instructions = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<TextProvider> headerLabel = new PEChangeObservable<>(null);

    public SurgicalInstructionsViewModel() {}

    public SurgicalInstructionsViewModel(@NonNull SurgicalCase surgicalCase) {
        // A surgical case gets a fixed header and no default text; with neither instruction field
        // filled, instructions is null.
        headerLabel.setValue(new TextProvider.ResourceTextProvider(R.string.wp_appointment_surgical_instructions));
        if (!StringUtils.isNullOrWhiteSpace(surgicalCase.getHtmlPatientInstructions())) {
            this.instructions.setValue(new InstructionText(new TextProvider.PlainTextProvider(surgicalCase.getHtmlPatientInstructions()), true));
        } else if (!StringUtils.isNullOrWhiteSpace(surgicalCase.getPatientInstructions())) {
            this.instructions.setValue(new InstructionText(new TextProvider.PlainTextProvider(surgicalCase.getPatientInstructions()), false));
        } else {
            this.instructions.setValue(null);
        }
    }

    //region GetReadyViewModel
    @Override
    public void updateFromAppointment(@NonNull AppointmentContext context) {
        // Returns before touching anything when there are no instructions, keeping the previous
        // header and text; past this check fromAppointment cannot return null, because
        // hasInstructions accepts exactly the cases it covers.
        if (!hasInstructions(context)) {
            return;
        }

        headerLabel.setValue(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_patient_instructions_header_title));
        instructions.setValue(InstructionText.fromAppointment(context.appointment));
    }

    /**
     * Any listener is accepted and ignored; this view model has no actions.
     */
    @Override
    public void setListener(@Nullable Object listener) {}
    //endregion

    public void updateFromAppointment(@NonNull Appointment appointment) {
        // Unlike fromAppointment, this overload has no surgery default, leaves the header
        // unchanged, and sets instructions to null when no text is found.
        if (!StringUtils.isNullOrWhiteSpace(appointment.getHtmlPatientInstructions())) {
            this.instructions.setValue(new InstructionText(new TextProvider.PlainTextProvider(appointment.getHtmlPatientInstructions()), true));
        } else if (!StringUtils.isNullOrWhiteSpace(appointment.getCombinedPatientInstructions())) {
            this.instructions.setValue(new InstructionText(new TextProvider.PlainTextProvider(appointment.getCombinedPatientInstructions()), false));
        } else {
            this.instructions.setValue(null);
        }
    }

    public void updateHeaderAndInstructions(@NonNull Appointment appointment) {
        // The header comes from the appointment's type text instead of the fixed resource used by
        // the context-based update; a non-surgery appointment without instructions sets
        // instructions to null.
        headerLabel.setValue(appointment.getAppointmentTypeText());
        instructions.setValue(InstructionText.fromAppointment(appointment));
    }

    //region Card Visibility Logic
    public static boolean hasSurgicalInstructions(@NonNull SurgicalCase surgicalCase) {
        // Checks the same two fields as the surgical-case constructor, so true means that
        // constructor sets non-null instructions.
        return !StringUtils.isNullOrWhiteSpace(surgicalCase.getHtmlPatientInstructions()) || !StringUtils.isNullOrWhiteSpace(surgicalCase.getPatientInstructions());
    }

    public static boolean hasInstructions(@NonNull AppointmentContext context) {
        return hasAppointmentInstructions(context.appointment);
    }

    public static boolean hasAppointmentInstructions(@NonNull Appointment appointment) {
        // Surgery counts as having instructions even with both text fields blank, because
        // fromAppointment then supplies the default surgery text.
        if (appointment.isSurgery()) return true;
        if (!StringUtils.isNullOrWhiteSpace(appointment.getHtmlPatientInstructions())) return true;
        return !StringUtils.isNullOrWhiteSpace(appointment.getCombinedPatientInstructions());
    }
    //endregion
}
