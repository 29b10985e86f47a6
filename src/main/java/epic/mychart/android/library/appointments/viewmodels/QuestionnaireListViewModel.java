/*
 * Decides whether an appointment still has questionnaires to fill in and exposes them as a list of
 * QuestionnaireViewModel rows. canShowQuestionnaires gates the section on e-check-in progress, a
 * session feature, mobile-optimized web support and whether anything is pending.
 * updateFromAppointment then asks PendingQuestionnaires for the unfinished work and builds one row
 * for the appointment plus one per surgical case. Row clicks come back through the
 * QuestionnaireListener methods and are relayed to an optional QuestionnaireSelectionListener,
 * while PendingQuestionnaires is also used by QuestionnaireSelectionDialogViewModel to build its
 * rows.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireListViewModel implements GetReadyItemViewModel, QuestionnaireViewModel.QuestionnaireListener {

    public interface QuestionnaireSelectionListener {
        void onOrganizationSelected(@NonNull String url, @Nullable OrganizationInfo organization);
        void onAppointmentSelected(@NonNull Appointment appointment);
    }

    /**
     * Follows the same rule as setListener: a null or non-matching argument leaves it unchanged,
     * and row events are dropped while it is null.
     */
    @Nullable
    private QuestionnaireSelectionListener listener;
    /**
     * Starts as an empty list and is never set to null; each update publishes a whole new
     * ArrayList instead of editing the current one.
     */
    @NonNull
    public final PEChangeObservable<ArrayList<QuestionnaireViewModel>> questionnaireItems = new PEChangeObservable<ArrayList<QuestionnaireViewModel>>(new ArrayList<QuestionnaireViewModel>());

    @Override
    public void setListener(@Nullable Object listener) {
        if (listener instanceof QuestionnaireSelectionListener) {
            this.listener = (QuestionnaireSelectionListener) listener;
        }
    }

    @Override
    public void updateFromAppointment(@NonNull AppointmentContext context) {
        if (!canShowQuestionnaires(context)) {
            // Publishing an empty list instead of only returning clears rows left over from a
            // previous appointment.
            questionnaireItems.setValue(new ArrayList<QuestionnaireViewModel>());
            return;
        }

        Appointment appointment = context.appointment;
        PendingQuestionnaires pendingQuestionnaires = PendingQuestionnaires.forAppointment(appointment);
        ArrayList<QuestionnaireViewModel> models = new ArrayList<>();

        // Only one appointment row is added, even for a composite appointment with several pending
        // components. For example, two pending components still yield one row here built from the
        // parent with false, while QuestionnaireSelectionDialogViewModel builds one row per
        // component with true.
        if (pendingQuestionnaires.getAppointments().size() > 0) {
            models.add(new QuestionnaireViewModel(appointment, this, false));
        }
        // Each surgical case with an incomplete questionnaire gets its own row after the
        // appointment row, in the order PendingQuestionnaires found them.
        for (SurgicalCase surgicalCase : pendingQuestionnaires.getSurgicalCases()) {
            models.add(new QuestionnaireViewModel(surgicalCase, this));
        }

        questionnaireItems.setValue(models);
    }

    /**
     * Returns false at the first gate that fails, and only computes PendingQuestionnaires once
     * every earlier gate has passed.
     */
    public static boolean canShowQuestionnaires(@NonNull AppointmentContext context) {
        Appointment appointment = context.appointment;

        //Don't let questionnaires section show up until e-checkin has completed successfully.
        if (!appointment.hasComponentAppointments()) {
            // For a simple appointment the section is hidden only when all three hold: the status
            // is not Completed, check-in is available, and no check-in steps are pending.
            // Composite appointments skip this gate here and are filtered per component in
            // forCompositeAppointment.
            if (appointment.getAggregateECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                if (AppointmentHelper.isCheckInAvailable(appointment)) {
                    if (!AppointmentHelper.hasPendingCheckInSteps(appointment)) {
                        return false;
                    }
                }
            }
        }

        // When isOrganizationActive is true, the session must also have the MO_HAPPYTOGETHER
        // feature.
        if (appointment.isOrganizationActive() && !SessionStore.hasFeature(AuthenticateResponse.UserFeature.MO_HAPPYTOGETHER)) {
            return false;
        }

        PendingQuestionnaires pendingQuestionnaires;
        // Without mobile-optimized web the section never shows, whatever is pending.
        if (!WebRequestHelper.isMobileOptimizedWebEnabled()) {
            return false;
        }
        pendingQuestionnaires = PendingQuestionnaires.forAppointment(appointment);

        // Shows when either list is non-empty; for example, no pending appointments but one
        // pending surgical case still returns true.
        return pendingQuestionnaires.getAppointments().size() > 0 || pendingQuestionnaires.getSurgicalCases().size() > 0;
    }

    @Override
    public void onOpenUrl(@NonNull String url, @Nullable OrganizationInfo orgInfo) {
        if (listener != null) {
            listener.onOrganizationSelected(url, orgInfo);
        }
    }

    @Override
    public void onOpenAppointment(@NonNull Appointment appointment) {
        if (listener != null) {
            listener.onAppointmentSelected(appointment);
        }
    }

    /**
     * Holds the appointments and surgical cases that still have at least one incomplete
     * questionnaire. Instances are filled only by the static factories below, and the getters
     * return the internal lists themselves.
     */
    public static class PendingQuestionnaires {

        @NonNull
        private List<Appointment> appointments = new ArrayList<>();
        @NonNull
        private List<SurgicalCase> surgicalCases = new ArrayList<>();

        /**
         * Chooses between the two factories by hasComponentAppointments alone.
         */
        public static PendingQuestionnaires forAppointment(@NonNull Appointment appointment) {
            if (appointment.hasComponentAppointments()) {
                return forCompositeAppointment(appointment);
            }
            else {
                return forSimpleAppointment(appointment);
            }
        }

        public static PendingQuestionnaires forCompositeAppointment(@NonNull Appointment appointment) {
            PendingQuestionnaires pendingQuestionnaires = new PendingQuestionnaires();
            for (Appointment appt : appointment.getComponentAppointments()) {
                // A component is considered only if check-in is not enabled for it, its status is
                // Completed, or it still has pending check-in steps. A component with check-in
                // enabled, not Completed and no pending steps is skipped entirely, including its
                // surgical cases.
                if (!AppointmentHelper.isCheckInEnabled(appt)
                        || appt.getAggregateECheckInStatus() == Appointment.ECheckInStatus.Completed
                        || AppointmentHelper.hasPendingCheckInSteps(appt)) {

                    boolean hasPrep = false;
                    for (Questionnaire questionnaire : appt.getQuestionnaires()) {
                        if (!questionnaire.isCompleted()) {
                            hasPrep = true;
                            break;
                        }
                    }
                    boolean hasHistory = false;
                    for (HistoryQuestionnaire questionnaire : appt.getHistoryQuestionnaires()) {
                        if (!questionnaire.isCompleted()) {
                            hasHistory = true;
                            break;
                        }
                    }

                    // The component is added once, even when both prep and history questionnaires
                    // are open.
                    if (hasPrep || hasHistory) {
                        pendingQuestionnaires.appointments.add(appt);
                    }

                    // The break after the first incomplete questionnaire keeps each surgical case
                    // from being added more than once.
                    for (SurgicalCase surgicalCase : appt.getSurgicalCases()) {
                        for (Questionnaire questionnaire : surgicalCase.getQuestionnaires()) {
                            if (!questionnaire.isCompleted()) {
                                pendingQuestionnaires.surgicalCases.add(surgicalCase);
                                break;
                            }
                        }
                    }
                }
            }
            return pendingQuestionnaires;
        }

        /**
         * No check-in gating happens on this path, unlike the composite path; for simple
         * appointments canShowQuestionnaires applies that gate instead.
         */
        public static PendingQuestionnaires forSimpleAppointment(@NonNull Appointment appointment) {
            PendingQuestionnaires pendingQuestionnaires = new PendingQuestionnaires();

            boolean hasAppointmentQuestionnaire = false;
            for (Questionnaire questionnaire : appointment.getQuestionnaires()) {
                if (!questionnaire.isCompleted()) {
                    hasAppointmentQuestionnaire = true;
                    pendingQuestionnaires.appointments.add(appointment);
                    break;
                }
            }

            // History questionnaires are scanned only when no prep questionnaire is pending, so on
            // this path appointments holds zero or one entry.
            if (!hasAppointmentQuestionnaire) {
                for (HistoryQuestionnaire questionnaire : appointment.getHistoryQuestionnaires()) {
                    if (!questionnaire.isCompleted()) {
                        pendingQuestionnaires.appointments.add(appointment);
                        break;
                    }
                }
            }

            for (SurgicalCase surgicalCase : appointment.getSurgicalCases()) {
                for (Questionnaire questionnaire : surgicalCase.getQuestionnaires()) {
                    if (!questionnaire.isCompleted()) {
                        pendingQuestionnaires.surgicalCases.add(surgicalCase);
                        break;
                    }
                }
            }

            return pendingQuestionnaires;
        }

        @NonNull
        public List<Appointment> getAppointments() {
            return appointments;
        }

        @NonNull
        public List<SurgicalCase> getSurgicalCases() {
            return surgicalCases;
        }
    }
}
