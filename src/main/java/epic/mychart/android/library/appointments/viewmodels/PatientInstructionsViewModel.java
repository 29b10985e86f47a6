/*
 * Builds the patient-instructions section of the get-ready list. updateFromAppointment does
 * nothing unless hasInstructionItems finds at least one component appointment with instructions.
 * Otherwise it sets a header title and a list of SurgicalInstructionsViewModel items: first the
 * parent appointment, if it has instructions, then one item per component that has them, in
 * component order. setListener ignores its argument.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;

import java.util.ArrayList;
import java.util.List;

public class PatientInstructionsViewModel implements GetReadyItemViewModel {

    @NonNull
    public final PEChangeObservable<TextProvider> title = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<List<SurgicalInstructionsViewModel>> instructionItems = new PEChangeObservable<>(null);

    @Override
    public void setListener(@Nullable final Object listener) { }

    @Override
    public void updateFromAppointment(@NonNull AppointmentContext context) {
        // On an early return, the title and items keep whatever values they held before.
        if (!PatientInstructionsViewModel.hasInstructionItems(context)) {
            return;
        }
        
        // Header Title
        title.setValue(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_patient_instructions_header_title));

        // View Models for component items
        final List<SurgicalInstructionsViewModel> instructionItems = new ArrayList<>();
        // The parent item is filled through updateFromAppointment, while component items use
        // updateHeaderAndInstructions. For example, a parent with instructions and components A
        // (with) and B (without) gives two items: the parent, then A.
        if (SurgicalInstructionsViewModel.hasAppointmentInstructions(context.appointment)) {
            final SurgicalInstructionsViewModel viewModel = new SurgicalInstructionsViewModel();
            viewModel.updateFromAppointment(context.appointment);
            instructionItems.add(viewModel);
        }

        for (final Appointment componentAppointment : context.appointment.getComponentAppointments()) {
            if (SurgicalInstructionsViewModel.hasAppointmentInstructions(componentAppointment)) {
                final SurgicalInstructionsViewModel viewModel = new SurgicalInstructionsViewModel();
                viewModel.updateHeaderAndInstructions(componentAppointment);
                instructionItems.add(viewModel);
            }
        }

        // A new list is published on each call that gets past the check.
        this.instructionItems.setValue(instructionItems);
    }

    /**
     * Should we display Surgical instruction items for this appointment?
     */
    public static boolean hasInstructionItems(@NonNull final AppointmentContext context) {
        // The parent's own instructions don't count here. A parent with instructions but none in
        // its components makes this return false, so no items are built.
        Appointment appt = context.appointment;
        if (!appt.hasComponentAppointments()) {
            return false;
        }

        return ListUtil.containsWhere(appt.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean apply(Appointment componentAppt) {
                return SurgicalInstructionsViewModel.hasAppointmentInstructions(componentAppt);
            }
        });
    }
}
