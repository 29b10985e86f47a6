/*
 * A detail row that keeps FutureDetailItemView's display and adds the action for a visit-guide
 * section. setViewModel lets the parent bind any GetReadyItemViewModel and remembers it only when
 * it is a VisitGuideSection. The action click is forwarded to that section.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.VisitGuideSection;

/**
 * @suppress
 */
public class VisitGuideDetailView extends FutureDetailItemView implements QuestionnaireDetailContract {
    @Keep
    public VisitGuideDetailView(Context context) {
        super(context);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    private VisitGuideSection guideViewModel;

    /**
     * Does not call the parent's handler. With no VisitGuideSection bound, the click does nothing.
     */
    @Override
    protected void onActionClicked() {
        if (guideViewModel != null) {
            guideViewModel.onVisitGuideClicked();
        }
    }

    @Override
    public void setViewModel(@NonNull GetReadyItemViewModel viewModel2) {
        super.setViewModel(viewModel2);
        // A model of another type leaves any previously stored section in place.
        if(viewModel2 instanceof VisitGuideSection) {
            guideViewModel = (VisitGuideSection)viewModel2;
        }
    }
}
