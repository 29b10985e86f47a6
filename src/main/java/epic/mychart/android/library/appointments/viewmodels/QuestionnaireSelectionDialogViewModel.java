/*
 * Builds the dialog content that lists pending questionnaires for the component appointments of a
 * composite appointment. The result is a SectionState with a title, a subtitle and one row per
 * pending component or surgical case. Opening a questionnaire URL is reported through
 * selectionEvent as an OrganizationSelection; opening an appointment only writes a log message and
 * fires nothing.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireSelectionDialogViewModel extends SectionViewModel<QuestionnaireViewModel> implements QuestionnaireViewModel.QuestionnaireListener {

    /**
     * Fired once per onOpenUrl call; observers receive the url and organization bundled together.
     */
    @NonNull
    public final PEEventInfoObservable<AppointmentViewModel.OrganizationSelection> selectionEvent = new PEEventInfoObservable<>();

    /**
     * Updates the content of this view model using the given component {@link Appointment}s.
     * @param appointment the Appointment whose component appointments should be used.
     */
    @Override
    public void update(@NonNull Appointment appointment) {
        // For a simple appointment, section is left untouched, so any earlier state stays
        // published.
        if (!appointment.hasComponentAppointments()) {
            return;
        }

        SectionState<QuestionnaireViewModel> state = new SectionState<>();
        // Loading is false from the start because the rows are computed synchronously from the
        // appointment.
        state.setLoading(false);
        QuestionnaireListViewModel.PendingQuestionnaires pendingQuestionnaires = QuestionnaireListViewModel.PendingQuestionnaires.forCompositeAppointment(appointment);

        List<QuestionnaireViewModel> viewModels = new ArrayList<>();
        for (Appointment appt : pendingQuestionnaires.getAppointments()) {
            // Passes true as the third argument, unlike QuestionnaireListViewModel, which passes
            // false for its single parent-appointment row.
            viewModels.add(new QuestionnaireViewModel(appt, this, true));
        }
        for (SurgicalCase surgicalCase : pendingQuestionnaires.getSurgicalCases()) {
            viewModels.add(new QuestionnaireViewModel(surgicalCase, this));
        }
        state.setRows(viewModels);
        state.setTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_questionnaires_header_title));
        state.setSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_questionnaires_details_message));
        // The state is published only after every field is set, so observers never see a partly
        // built state.
        section.setValue(state);
    }

    @Override
    public void onOpenUrl(@NonNull String url, @Nullable OrganizationInfo org) {
        selectionEvent.fire(new AppointmentViewModel.OrganizationSelection(url, org));
    }

    @Override
    public void onOpenAppointment(@NonNull Appointment appointment) {
        Logger.getInstance().log("openQuestionnaireSelectionForCompositeAppointment should never get called in QuestionnaireSelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }
}
