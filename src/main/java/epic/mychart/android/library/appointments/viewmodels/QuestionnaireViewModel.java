/*
 * Sets up a questionnaire action button for either an appointment or a surgical case and routes
 * the tap. Both constructors install the same answer button, then set a title, optionally a
 * subtitle, and a target. The target is a URL (an appointment's contact serial number, or the
 * surgical case's questionnaire URL) with organization info, or, for composite appointments with
 * other than one pending questionnaire, the appointment itself. openQuestionnaire prefers a
 * non-blank URL, falls back to the stored appointment, and does nothing without a listener.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateFormatUtils;

import java.util.Date;

public class QuestionnaireViewModel extends ActionButtonViewModel {
    public interface QuestionnaireListener {
        void onOpenUrl(@NonNull String url, @Nullable OrganizationInfo info);
        void onOpenAppointment(@NonNull Appointment appointment);
    }

    private @Nullable QuestionnaireListener listener;

    private @Nullable String questionnaireUrl;
    private @Nullable OrganizationInfo organizationInfo;
    private @Nullable Appointment appointment;

    /**
     * With loadDetail true the appointment's type text becomes the title and no subtitle is set;
     * with false the generic questionnaire header and details message are used.
     */
    public QuestionnaireViewModel(@NonNull Appointment appt, @Nullable QuestionnaireListener listener, boolean loadDetail) {
        this.listener = listener;
        setupAnswerButton();
        if (loadDetail) {
            setActionTitle(appt.getAppointmentTypeText());
        } else {
            setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_questionnaires_header_title));
            setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_questionnaires_details_message));
        }

        // Composite appointments keep a reference for the fallback. With exactly one pending
        // component, that component's contact serial number and the parent's organization info are
        // used; with zero, two or more, questionnaireUrl stays null and a tap opens the
        // appointment.
        if (appt.hasComponentAppointments()) {
            this.appointment = appt;

            QuestionnaireListViewModel.PendingQuestionnaires pendingQuestionnaires = QuestionnaireListViewModel.PendingQuestionnaires.forCompositeAppointment(appt);
            if (pendingQuestionnaires.getAppointments().size() == 1) {
                questionnaireUrl = pendingQuestionnaires.getAppointments().get(0).getContactSerialNumber();
                organizationInfo = appt.getPrimaryOrganizationInfo();
            }
        } else {
            // For a non-composite appointment the appointment field stays null, so a blank contact
            // serial number leaves a tap with nothing to open.
            questionnaireUrl = appt.getContactSerialNumber();
            organizationInfo = appt.getPrimaryOrganizationInfo();
        }
    }

    public QuestionnaireViewModel(@NonNull SurgicalCase surgicalCase, @Nullable QuestionnaireListener listener) {
        this.listener = listener;
        setupAnswerButton();
        setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_questionnaires_header_title));

        // The date is captured as final for the lazily resolved subtitle and formatted without the
        // year; with no surgery date no subtitle is set.
        final Date date = surgicalCase.getSurgeryDate();
        if (date != null) {
            setActionSubtitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Nullable
                @Override
                public String resolve(@NonNull Context context) {
                    String formattedDate = DateFormatUtils.formatDate(
                            context,
                            date,
                            DateFormatUtils.DateStyle.LONG_WITHOUT_YEAR
                    );

                    return context.getString(R.string.wp_appointment_surgical_questionnaire_details, formattedDate);
                }
            }));
        }

        // Surgical cases never set appointment, so a blank URL here makes openQuestionnaire do
        // nothing.
        questionnaireUrl = surgicalCase.getQuestionnaireUrl();
    }

    private void setupAnswerButton() {
        IconData actionButton = new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_answer_questionnaires_button_title), R.drawable.wp_icon_questionnaire);
        setActionInfo(actionButton);
    }

    public void openQuestionnaire() {
        if (listener == null) {
            return;
        }

        // A whitespace-only URL counts as missing and falls through to the appointment fallback.
        if (!StringUtils.isNullOrWhiteSpace(questionnaireUrl)) {
            listener.onOpenUrl(questionnaireUrl, organizationInfo);
        } else if (appointment != null) {
            listener.onOpenAppointment(appointment);
        }
    }
}
