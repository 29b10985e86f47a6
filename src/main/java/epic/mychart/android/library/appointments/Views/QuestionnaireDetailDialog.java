/*
 * Shows questionnaire rows for an appointment in the shared selection dialog and reports link
 * selections to a listener. newInstance stores the appointment in the arguments and the listener
 * in a field. The base class updates a fresh QuestionnaireSelectionDialogViewModel from that
 * appointment and calls bindViewModel, which here also binds the view model's selection event. A
 * selection is forwarded as onLinkSelected only when its organization id is not blank, and the
 * same listener is told when the dialog is dismissed.
 */
package epic.mychart.android.library.appointments.Views;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireSelectionDialogViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

public class QuestionnaireDetailDialog extends AppointmentSelectionDialog<QuestionnaireViewModel, QuestionnaireSelectionDialogViewModel> {
    /**
     * Listener for questionnaire detail events.
     */
    public interface QuestionnaireDetailListener extends DismissListener {
        void onLinkSelected(@NonNull final String linkText, @Nullable final OrganizationInfo organization);
    }
    @Nullable
    private QuestionnaireDetailListener listener;

    /**
     * Create a new questionnaire dialog instance.
     * @param selectedAppointment The appointment which is currently selected.
     * @param listener The listener for questionnaire detail events.
     * @return A new questionnaire dialog.
     */
    public static QuestionnaireDetailDialog newInstance(@NonNull final Appointment selectedAppointment, @Nullable final QuestionnaireDetailListener listener) {
        QuestionnaireDetailDialog dialog = new QuestionnaireDetailDialog();
        dialog.setArguments(AppointmentSelectionDialog.createArguments(selectedAppointment));
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Public no-argument constructor so the fragment framework can re-create the dialog; each
     * instance gets its own view model.
     */
    public QuestionnaireDetailDialog() {
        super(new QuestionnaireSelectionDialogViewModel());
    }

    @Override
    protected void bindViewModel(@NonNull QuestionnaireSelectionDialogViewModel viewModel) {
        // This must come first, because the base method removes every binding this dialog
        // observes; a selection binding made earlier would be lost.
        super.bindViewModel(viewModel);
        viewModel.selectionEvent.bind(this, new IPEEventInfoListener<QuestionnaireDetailDialog, AppointmentViewModel.OrganizationSelection>() {
            @Override
            public void onEvent(@NonNull QuestionnaireDetailDialog sender, @Nullable AppointmentViewModel.OrganizationSelection eventInfo) {
                onSelection(sender, eventInfo);
            }

            public void onSelection(@NonNull QuestionnaireDetailDialog dialog, @Nullable AppointmentViewModel.OrganizationSelection selection) {
                // For example, a selection whose organizationId is null, empty or only spaces is
                // dropped. Otherwise that id is passed as the linkText argument, together with the
                // organization, which may be null.
                if (listener != null && selection != null && !StringUtils.isNullOrWhiteSpace(selection.organizationId)) {
                    listener.onLinkSelected(selection.organizationId, selection.organization);
                }
            }
        });
    }

    /**
     * Set a listener for questionnaire detail events.
     * @param listener The listener.
     */
    public void setListener(@Nullable QuestionnaireDetailListener listener) {
        // Passing null stops both link and dismissal notifications, because getDismissListener
        // returns this same field.
        this.listener = listener;
    }

    @Nullable
    @Override
    protected DismissListener getDismissListener() {
        return listener;
    }

    @Override
    protected View createRowView(@NonNull QuestionnaireViewModel questionnaireViewModel) {
        // getContext() is non-null here because the base binding creates rows only after checking
        // the context.
        QuestionnaireDetailView questionnaireView = new QuestionnaireDetailView(getContext());
        questionnaireView.setViewModel(questionnaireViewModel);
        return questionnaireView;
    }
}
