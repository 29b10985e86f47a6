/*
 * A vertical list that rebuilds one QuestionnaireDetailView per questionnaire whenever the list
 * model's questionnaireItems changes, with a thin separator between neighbours. setViewModel
 * ignores any model that is not a QuestionnaireListViewModel. Otherwise it drops this view's
 * earlier bindings and binds the list with bindAndFire, so the rows are built at once. Every
 * rebuild removes all children first, so a null or empty list leaves the section empty.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireListViewModel;
import epic.mychart.android.library.appointments.viewmodels.QuestionnaireViewModel;

import java.util.ArrayList;

/**
 * UI which displays a list of questionnaires, each with an 'action' to open it.
 */
public class QuestionnairesSectionView extends LinearLayout implements QuestionnaireDetailContract {

    @Keep
    public QuestionnairesSectionView(Context context) {
        super(context);
        init();
    }

    public QuestionnairesSectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuestionnairesSectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Vertical orientation stacks the questionnaire rows and separators top to bottom.
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void setViewModel(@NonNull GetReadyItemViewModel getReadyItemViewModel) {
        if (!(getReadyItemViewModel instanceof QuestionnaireListViewModel)) {
            return;
        }
        QuestionnaireListViewModel viewModel = (QuestionnaireListViewModel) getReadyItemViewModel;
        // Stops an earlier list model from rebuilding this section.
        PEBindingManager.removeBindingsFromObserver(this);
        viewModel.questionnaireItems.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector,
                                 @Nullable Object oldValue,
                                 @Nullable Object newValue) {
                // Raw casts: each element is cast to QuestionnaireViewModel in the loop, so any
                // other element type throws ClassCastException there.
                updateQuestionnaires((QuestionnairesSectionView) connector, (ArrayList) oldValue, (ArrayList) newValue);
            }

            public void updateQuestionnaires(@NonNull QuestionnairesSectionView connector,
                                             @Nullable ArrayList<QuestionnaireViewModel> oldValue,
                                             @Nullable ArrayList<QuestionnaireViewModel> newValue) {
                // Clearing first means each change replaces the rows instead of adding duplicates.
                connector.removeAllViews();

                if (newValue == null || newValue.size() == 0) {
                    return;
                }

                // A separator goes before every item except the first; for three questionnaires
                // the children are item, separator, item, separator, item, which makes five views.
                boolean isFirstQuestionnaire = true;
                for (QuestionnaireViewModel vm : newValue) {
                    if (!isFirstQuestionnaire) {
                        // Inflated without a parent, so the separator gets explicit params: full
                        // width, with its height taken from the separator dimension and rounded to
                        // whole pixels.
                        View separator = View.inflate(connector.getContext(), R.layout.wp_thin_separator, null);
                        connector.addView(separator, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                Math.round(connector.getContext().getResources().getDimension(R.dimen.wp_separator_height)))
                        );
                    } else {
                        isFirstQuestionnaire = false;
                    }

                    // getContext() here is the outer section's context, which is the same view as
                    // connector.
                    QuestionnaireDetailView questionnaireView = new QuestionnaireDetailView(getContext());
                    questionnaireView.setViewModel(vm);
                    connector.addView(questionnaireView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
    }
}
