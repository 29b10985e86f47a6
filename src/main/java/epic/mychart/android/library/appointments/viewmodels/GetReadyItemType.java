/*
 * Maps each Get Ready item kind to its view model class, its view class and the static check that
 * decides whether it is shown. GetReadyPresenter walks the kinds in the order an
 * AppointmentDisplayConfiguration returns and calls shouldDisplayItem with an AppointmentContext.
 * It creates the view model from getItemViewModelClass reflectively through a no-argument
 * constructor, so every class returned there needs one. Items therefore appear in configuration
 * order, not in the order the constants are declared here.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Views.CompositePatientInstructionsView;
import epic.mychart.android.library.appointments.Views.ConfirmationDetailView;
import epic.mychart.android.library.appointments.Views.CopayDetailView;
import epic.mychart.android.library.appointments.Views.CustomFeatureSectionView;
import epic.mychart.android.library.appointments.Views.EcheckinDetailView;
import epic.mychart.android.library.appointments.Views.HelloPatientDetailView;
import epic.mychart.android.library.appointments.Views.PatientInstructionView;
import epic.mychart.android.library.appointments.Views.QuestionnaireDetailContract;
import epic.mychart.android.library.appointments.Views.QuestionnairesSectionView;
import epic.mychart.android.library.appointments.Views.VisitGuideDetailView;

/**
 * Defines each of the "Get Ready" section items in the future appointment details.
 */
public enum GetReadyItemType {
    /**
     * Shown only when AppointmentEcheckinItem.isEligibleItem passes; GetReadyPresenter implements
     * AppointmentEcheckinItem.EcheckinListener, so the instance it creates can call back into it.
     */
    ECHECKIN {
        @Override
        @NonNull
        public Class<? extends GetReadyItemViewModel> getItemViewModelClass() {
            return AppointmentEcheckinItem.class;
        }

        @Override
        @NonNull
        public Class<? extends QuestionnaireDetailContract> getItemViewClass() {
            return EcheckinDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(@NonNull AppointmentContext context) {
            return AppointmentEcheckinItem.isEligibleItem(context);
        }
    },
    /**
     * The view model class also supplies the canConfirm check, and GetReadyPresenter implements
     * its ConfirmCallback, forwarding a failure with the ServiceResponse and the appointment.
     */
    CONFIRMATION {
        @Override
        @NonNull
        public Class<? extends GetReadyItemViewModel> getItemViewModelClass() {
            return AppointmentConfirmViewModel.class;
        }

        @Override
        @NonNull
        public Class<? extends QuestionnaireDetailContract> getItemViewClass() {
            return ConfirmationDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(@NonNull AppointmentContext context) {
            return AppointmentConfirmViewModel.canConfirm(context);
        }
    },
    /**
     * Shown when needsCopayAction passes; selections reach GetReadyPresenter through
     * CopaySelectionListener, which passes the CopayPaymentTarget on unchanged.
     */
    COPAY {
        @Override
        @NonNull
        public Class<? extends GetReadyItemViewModel> getItemViewModelClass() {
            return AppointmentCopayViewModel.class;
        }

        @Override
        @NonNull
        public Class<? extends QuestionnaireDetailContract> getItemViewClass() {
            return CopayDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(@NonNull AppointmentContext context) {
            return AppointmentCopayViewModel.needsCopayAction(context);
        }
    },
    /**
     * Uses QuestionnairesSectionView as its view and canShowQuestionnaires as its check;
     * GetReadyPresenter implements QuestionnaireSelectionListener for this item.
     */
    QUESTIONNAIRES {
        @Override
        @NonNull
        public Class<? extends GetReadyItemViewModel> getItemViewModelClass() {
            return QuestionnaireListViewModel.class;
        }

        @Override
        @NonNull
        public Class<? extends QuestionnaireDetailContract> getItemViewClass() {
            return QuestionnairesSectionView.class;
        }

        @Override
        public boolean shouldDisplayItem(@NonNull AppointmentContext context) {
            return QuestionnaireListViewModel.canShowQuestionnaires(context);
        }
    },
    /**
     * CUSTOM_FEATURES is backed by FdiLinksViewModel and shown only when hasFdiLinks passes;
     * selected links reach GetReadyPresenter through FdiLinksListener together with any feedback
     * ContextItems.
     */
    CUSTOM_FEATURES {
        @Override
        @NonNull
        public Class<? extends GetReadyItemViewModel> getItemViewModelClass() {
            return FdiLinksViewModel.class;
        }

        @Override
        @NonNull
        public Class<? extends QuestionnaireDetailContract> getItemViewClass() {
            return CustomFeatureSectionView.class;
        }

        @Override
        public boolean shouldDisplayItem(@NonNull AppointmentContext context) {
            return FdiLinksViewModel.hasFdiLinks(context);
        }
    },
    /**
     * Shown when VisitGuideSection.canShowVisitGuide passes; GetReadyPresenter implements
     * VisitGuideListener and forwards onVisitGuideRequested.
     */
    VISIT_GUIDE {
        @Override
        @NonNull
        public Class<? extends GetReadyItemViewModel> getItemViewModelClass() {
            return VisitGuideSection.class;
        }

        @Override
        @NonNull
        public Class<? extends QuestionnaireDetailContract> getItemViewClass() {
            return VisitGuideDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(@NonNull AppointmentContext context) {
            return VisitGuideSection.canShowVisitGuide(context);
        }
    },
    /**
     * Uses the same static shouldDisplayItem that HelloPatientViewModel.updateFromAppointment
     * checks before filling itself in, so a created view model never fills itself for an
     * appointment this constant would hide.
     */
    HELLO_PATIENT {
        @Override
        @NonNull
        public Class<? extends GetReadyItemViewModel> getItemViewModelClass() {
            return HelloPatientViewModel.class;
        }

        @Override
        @NonNull
        public Class<? extends QuestionnaireDetailContract> getItemViewClass() {
            return HelloPatientDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(@NonNull AppointmentContext context) {
            return HelloPatientViewModel.shouldDisplayItem(context);
        }
    },
    /**
     * PATIENT_INSTRUCTIONS pairs SurgicalInstructionsViewModel with PatientInstructionView; it is
     * the next constant, not this one, that uses PatientInstructionsViewModel.
     */
    PATIENT_INSTRUCTIONS {
        @Override
        @NonNull
        public Class<? extends GetReadyItemViewModel> getItemViewModelClass() {
            return SurgicalInstructionsViewModel.class;
        }

        @Override
        @NonNull
        public Class<? extends QuestionnaireDetailContract> getItemViewClass() {
            return PatientInstructionView.class;
        }

        @Override
        public boolean shouldDisplayItem(@NonNull AppointmentContext context) {
            return SurgicalInstructionsViewModel.hasInstructions(context);
        }
    },
    /**
     * COMPOSITE_INSTRUCTIONS uses PatientInstructionsViewModel and is shown only when
     * hasInstructionItems passes; keep its pairing distinct from PATIENT_INSTRUCTIONS when editing
     * either.
     */
    COMPOSITE_INSTRUCTIONS {
        @Override
        @NonNull
        public Class<? extends GetReadyItemViewModel> getItemViewModelClass() {
            return PatientInstructionsViewModel.class;
        }

        @Override
        @NonNull
        public Class<? extends QuestionnaireDetailContract> getItemViewClass() {
            return CompositePatientInstructionsView.class;
        }

        @Override
        public boolean shouldDisplayItem(@NonNull AppointmentContext context) {
            return PatientInstructionsViewModel.hasInstructionItems(context);
        }
    };

    /**
     * Gets the Class of the ViewModel for this type of Get Ready item.
     * @return The item's ViewModel class.
     */
    @NonNull
    public abstract Class<? extends GetReadyItemViewModel> getItemViewModelClass();

    /**
     * Gets the Class of the View for this type of Get Ready item.
     * @return The item's View class.
     */
    @NonNull
    public abstract Class<? extends QuestionnaireDetailContract> getItemViewClass();

    /**
     * Determines if the item should be displayed or not based on the provided appointment context.
     * @param context The context for the appointment being displayed.
     * @return Whether the item should be displayed.
     */
    public abstract boolean shouldDisplayItem(@NonNull AppointmentContext context);
}
