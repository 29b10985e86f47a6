/*
 * Renders one surgical case from a SurgicalCaseViewModel: an optional section header, the
 * procedure rows with thin separators between them, and optional patient instructions.
 * setViewModel reads the view model once and does not observe it. Each call hides or shows the
 * header and instructions and rebuilds all procedure rows in the container.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.SurgicalCaseViewModel;
import epic.mychart.android.library.appointments.viewmodels.SurgicalInstructionsViewModel;
import epic.mychart.android.library.appointments.viewmodels.SurgicalProcedureViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;
import epic.mychart.android.library.shared.display.SelectionModel;

import java.util.List;

//Uses subviews:
//SectionHeaderView, CaseProcedureView, PatientInstructionView
public class CaseView extends LinearLayout {

    private SectionHeaderView headerView;
    private LinearLayout proceduresContainer;
    private PatientInstructionView instructionsView;

    @Keep
    public CaseView(Context context) {
        super(context);
        initViews();
    }

    public CaseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CaseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_future_appointment_surgical_case, this);

        headerView = (SectionHeaderView)findViewById(R.id.wp_header_view);

        proceduresContainer = (LinearLayout)findViewById(R.id.wp_procedures_container);

        instructionsView = (PatientInstructionView)findViewById(R.id.wp_instructions_view);
    }

    public void setViewModel(@NonNull SurgicalCaseViewModel viewModel) {
        //find header view model
        SelectionModel headerVm = viewModel.getHeader();
        // A null header hides the header view; a later call with a header shows it again.
        if (headerVm == null) {
            headerView.setVisibility(GONE);
        }
        else {
            headerView.setVisibility(VISIBLE);
            headerView.setViewModel(headerVm);
        }

        //Handle procedures
        proceduresContainer.removeAllViews();
        // After the container is cleared, a null procedure list leaves it empty.
        List<SurgicalProcedureViewModel> procedureVms = viewModel.getProcedures();
        if (procedureVms != null) {
            // The first flag places separators only between rows. Three procedures give procedure,
            // separator, procedure, separator, procedure.
            boolean first = true;
            for(SurgicalProcedureViewModel procedure : procedureVms) {
                // The separator spans the full width, and its height is the separator dimension
                // rounded to the nearest pixel.
                if (!first) {
                    //If not first, draw a separator before next procedure
                    proceduresContainer.addView(inflate(getContext(), R.layout.wp_thin_separator, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getContext().getResources().getDimension(R.dimen.wp_separator_height))));
                }

                first = false;
                CaseProcedureView procedureView = new CaseProcedureView(getContext());
                procedureView.setViewModel(procedure);
                proceduresContainer.addView(procedureView);
            }
        }

        //Handle case details
        SurgicalInstructionsViewModel surgicalInstructionVm = viewModel.getCaseDetails();
        // Null case details hide the instructions view; otherwise it is shown and filled.
        if (surgicalInstructionVm == null) {
            instructionsView.setVisibility(GONE);
        }
        else {
            instructionsView.setVisibility(VISIBLE);
            instructionsView.setViewModel(surgicalInstructionVm);
        }
    }
}
