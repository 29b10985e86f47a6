/*
 * Shows one instruction block from a get-ready model: a header line and an instructions body. The
 * body goes either into an inline HTML container or into a plain TextView, depending on the
 * model's isPrimary flag. Only SurgicalInstructionsViewModel is handled, and any other
 * GetReadyItemViewModel is ignored. setViewModel drops this view's earlier bindings, then binds
 * the header and the instructions. Each binding fires at once with its current value and again on
 * every change.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.SurgicalInstructionsViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Display patient instructions from the get ready screen, which could be plain text or formatted
 * text which needs to be displayed in a web view.
 *
 */
public class PatientInstructionView extends LinearLayout implements QuestionnaireDetailContract {

    //UI
    private TextView headerLabel;
    /**
     * At most one of the HTML container and the plain text view is visible at a time; both are
     * hidden when there is no text.
     */
    private InlineWebViewContainer htmlInstructionView;
    private TextView plainTextView;
    private LinearLayout root;

    @Keep
    public PatientInstructionView(Context context) {
        super(context);
        initViews();
    }

    public PatientInstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PatientInstructionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View rootView = inflate(getContext(), R.layout.wp_apt_item_instructions, this);
        root = rootView.findViewById(R.id.wp_root);
        headerLabel = rootView.findViewById(R.id.wp_header_label);
        htmlInstructionView = rootView.findViewById(R.id.wp_html_instruction_web_view);
        plainTextView = rootView.findViewById(R.id.wp_plain_text_instructions_text_view);
    }

    @Override
    public void setViewModel(@NonNull GetReadyItemViewModel getReadyItemViewModel) {
        // The cast makes Java choose the SurgicalInstructionsViewModel overload at compile time,
        // so this call moves to the other method instead of calling itself.
        if (getReadyItemViewModel instanceof SurgicalInstructionsViewModel) {
            setViewModel((SurgicalInstructionsViewModel) getReadyItemViewModel);
        }
    }

    /**
     * Set the view model for this view.
     * @param viewModel   The SurgicalInstructionsViewModel containing all the needed info.
     */
    public void setViewModel(@NonNull final SurgicalInstructionsViewModel viewModel) {
        // Drops bindings from any model shown earlier before new ones are added, so only the
        // current model updates this view.
        PEBindingManager.removeBindingsFromObserver(this);
        viewModel.headerLabel.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateHeader((PatientInstructionView) connector, (TextProvider) oldValue, (TextProvider) newValue);
            }

            public void updateHeader(@NonNull PatientInstructionView connector, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                // A null provider clears the header through TextViewUtils; a non-null one is
                // resolved to a string with this view's context.
                TextViewUtils.setText(connector.headerLabel, newValue == null ? null : newValue.getString(connector.getContext()));
            }
        });

        viewModel.instructions.bindAndFire(this, new IPEChangeEventListener() {
           @Override
           public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
               updateInstructions((PatientInstructionView) connector, (SurgicalInstructionsViewModel.InstructionText) oldValue, (SurgicalInstructionsViewModel.InstructionText) newValue);
           }

           public void updateInstructions(@NonNull PatientInstructionView connector, @Nullable SurgicalInstructionsViewModel.InstructionText oldValue, @Nullable SurgicalInstructionsViewModel.InstructionText newValue) {
               // Null, missing or whitespace-only text (for example "  ") hides both bodies; the
               // header binding is separate, so the header stays.
               if (newValue == null || newValue.text == null || StringUtils.isNullOrWhiteSpace(newValue.text.getString(connector.getContext()))) {
                   // Hide all views
                   connector.plainTextView.setVisibility(GONE);
                   connector.htmlInstructionView.setVisibility(GONE);
               } else {
                   // Resolves the string a second time; the resolved value from the check above is
                   // not kept.
                   String instructions = newValue.text.getString(connector.getContext());
                   // isPrimary true sends the text to the HTML container; false puts it in the
                   // plain text view as is.
                   if (newValue.isPrimary) {
                       // Show rich text view, hide plain text view
                       connector.plainTextView.setVisibility(GONE);
                       connector.htmlInstructionView.setVisibility(VISIBLE);
                       connector.htmlInstructionView.loadHtml(instructions);
                   } else {
                       // Show plain text view, hide rich text view
                       connector.plainTextView.setVisibility(VISIBLE);
                       connector.htmlInstructionView.setVisibility(GONE);
                       connector.plainTextView.setText(instructions);
                   }
               }
           }
        });
    }

    /**
     * Zeroes the padding of the inflated inner root, not of this LinearLayout itself.
     */
    public void resetPadding() {
        root.setPadding(0, 0, 0, 0);
    }
}
