package epic.mychart.android.library.appointments.Views;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;

/**
 * Implemented by views that take all their questionnaire data from one view model.
 */
public interface QuestionnaireDetailContract {
    /**
     * Set the questionnaire view model for the view.
     * @param viewModel The view model.
     */
    void setViewModel(@NonNull final GetReadyItemViewModel viewModel);
}
