/*
 * Turns an appointment's surgical cases into SurgicalCaseViewModel instances and publishes the
 * list through cases, which is null whenever the appointment has none.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;

import java.util.ArrayList;
import java.util.List;

/**
 * A view model that holds surgical cases.
 */
public class SurgicalCasesPresenter implements AppointmentViewModel2 {
    /**
     * The cases to display.
     */
    @NonNull
    public final PEChangeObservable<List<SurgicalCaseViewModel>> cases = new PEChangeObservable<>(null);

    @Override
    public void setListener(@Nullable Object listener) {
        // Not used.
    }

    @Override
    public void updateAppointment(@NonNull SectionData section) {
        Appointment appointment = section.appointment;
        List<SurgicalCase> model = appointment.getSurgicalCases();
        // This clears cases rather than returning early, so cases from an earlier update are not
        // kept.
        if (!hasSurgicalCases(section) || model == null || model.size() == 0) {
            // If it doesn't have surgical cases, there's nothing to do
            cases.setValue(null);
            return;
        }

        List<SurgicalCaseViewModel> viewModels = new ArrayList<>();
        for (SurgicalCase surgicalCase : model) {
            // Every case is shown in the appointment's effective time zone.
            viewModels.add(new SurgicalCaseViewModel(surgicalCase, appointment.getEffectiveTimeZone()));
        }
        cases.setValue(viewModels);
    }

    public static boolean hasSurgicalCases(@NonNull SectionData section) {
        Appointment appointment = section.appointment;
        List<SurgicalCase> model = appointment.getSurgicalCases();
        // True only for a non-null list with at least one case.
        return model != null && model.size() > 0;
    }
}
