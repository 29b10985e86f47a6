/*
 * Shows a header and a vertical list of patient instructions from a PatientInstructionsViewModel.
 * The view implements QuestionnaireDetailContract, so callers pass a generic GetReadyItemViewModel
 * and any other kind is ignored. The title binding fills the header. The item-list binding
 * rebuilds one PatientInstructionView per SurgicalInstructionsViewModel, each time the list
 * changes.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.SurgicalInstructionsViewModel;
import epic.mychart.android.library.appointments.viewmodels.PatientInstructionsViewModel;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.TextProvider;

import java.util.List;

public class CompositePatientInstructionsView extends LinearLayout implements QuestionnaireDetailContract {
    private TextView headerLabel;
    private LinearLayout instructionsContainer;

    @Keep
    public CompositePatientInstructionsView(Context context) {
        super(context);
        initializeViews();
    }

    public CompositePatientInstructionsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public CompositePatientInstructionsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews();
    }

    private void initializeViews() {
        inflate(getContext(), R.layout.wp_composite_patient_instructions_view, this);
        headerLabel = findViewById(R.id.wp_header_label);
        instructionsContainer = findViewById(R.id.wp_instructions_linear_layout);
    }

    @Override
    public void setViewModel(@NonNull final GetReadyItemViewModel getReadyItem) {
        // A view model of any other type is ignored, and the bindings from any earlier model stay
        // in place.
        if (!(getReadyItem instanceof PatientInstructionsViewModel)) {
            return;
        }

        final PatientInstructionsViewModel viewModel = (PatientInstructionsViewModel) getReadyItem;
        // Clears this view's earlier bindings only once the type check has passed.
        PEBindingManager.removeBindingsFromObserver(this);

        viewModel.title.bindAndFire(this, new IPEChangeEventListener<Object, TextProvider>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                updateHeader((CompositePatientInstructionsView) observerObject, oldValue, newValue);
            }

            public void updateHeader(@NonNull final CompositePatientInstructionsView view, @Nullable final TextProvider oldValue, @Nullable final TextProvider newValue) {
                // A null title clears the header text but leaves the label visible.
                headerLabel.setText(newValue != null ? newValue.getString(getContext()) : null);
            }
        });

        viewModel.instructionItems.bindAndFire(this, new IPEChangeEventListener<Object, List<SurgicalInstructionsViewModel>>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable List<SurgicalInstructionsViewModel> oldValue, @Nullable List<SurgicalInstructionsViewModel> newValue) {
                updateInstructions((CompositePatientInstructionsView) observerObject, oldValue, newValue);
            }

            public void updateInstructions(@NonNull final CompositePatientInstructionsView view, @Nullable final List<SurgicalInstructionsViewModel> oldValue, @Nullable final List<SurgicalInstructionsViewModel> newValue) {
                // Clearing first means each change rebuilds the list from scratch, with no
                // duplicates. A null list leaves the container empty.
                instructionsContainer.removeAllViews();
                if (newValue == null) {
                    return;
                }

                // Next, add a view for each instruction
                for (SurgicalInstructionsViewModel instruction : newValue) {
                    PatientInstructionView patientInstructionView = new PatientInstructionView(view.getContext());
                    patientInstructionView.setViewModel(instruction);

                    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // Each child gets the general margin above it, rounded to whole pixels. For
                    // example, a dimension of 16.5 px gives a margin of 17 px.
                    layoutParams.topMargin = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin));
                    patientInstructionView.resetPadding();
                    instructionsContainer.addView(patientInstructionView, layoutParams );
                }
            }
        });
    }
}
