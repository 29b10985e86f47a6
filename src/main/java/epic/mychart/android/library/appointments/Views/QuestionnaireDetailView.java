/*
 * Detail row that reuses FutureDetailItemView's layout and action handling, and also opens the
 * questionnaire when the action is clicked. setViewModel passes every model to the superclass and
 * keeps it here only when it is a QuestionnaireViewModel.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.viewmodels.ActionButtonViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireViewModel;

/**
 * UI representing a detail of a questionnaire.
 */
public class QuestionnaireDetailView extends FutureDetailItemView {

    @Nullable
    private QuestionnaireViewModel questionnaireViewModel;

    @Keep
    public QuestionnaireDetailView(final Context context) {
        super(context);
    }

    public QuestionnaireDetailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireDetailView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        // Null until a QuestionnaireViewModel is set; the click then does only the superclass's
        // work.
        if (questionnaireViewModel != null) {
            questionnaireViewModel.openQuestionnaire();
        }
    }

    @Override
    public void setViewModel(ActionButtonViewModel viewModel) {
        super.setViewModel(viewModel);
        // A model of another type leaves any earlier questionnaireViewModel in place.
        if (viewModel instanceof QuestionnaireViewModel) {
            questionnaireViewModel = (QuestionnaireViewModel) viewModel;
        }
    }
}
