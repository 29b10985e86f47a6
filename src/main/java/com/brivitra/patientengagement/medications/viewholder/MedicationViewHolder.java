/*
 * Fills a medication card: the name, one detail line built from dose, units, route and frequency,
 * and optionally an inline education view. bindMedication has to come before bindEducation,
 * because bindEducation reads the title and detail text into the tappable name container's content
 * description. MedicationsAdapter and LinkedMedicationViewHolder both call them in that order.
 */
package com.brivitra.patientengagement.medications.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.Medication2;

public class MedicationViewHolder extends BaseViewHolder<Medication2> {
    private final TextView titleView;
    private final TextView detailsView;
    private final InlineEducationView educationView;
    private final Context context;
    private final ConstraintLayout nameContainer;

    public MedicationViewHolder(@NonNull View cellView, @NonNull Context context) {
        super(cellView);
        titleView = cellView.findViewById(R.id.wp_standard_cell_title);
        detailsView = cellView.findViewById(R.id.wp_standard_cell_details);
        educationView = cellView.findViewById(R.id.wp_medication_cell_inlineeducation);
        nameContainer = cellView.findViewById(R.id.wp_medication_cell_name_container);
        this.context = context;
    }

    private @NonNull
    String formatDetail(Context openContext, @NonNull String strength, @NonNull String units, @NonNull String route, @NonNull String sig)
    {
        // Without a context the detail line is empty rather than failing.
        if (openContext == null) return "";

        // Remove double spaces if we are missing one/some.
        String detailLabel = openContext.getString(R.string.wp_medications_encounterspecific_medication_detail_label, strength, units, route, sig);
        // Trimming first drops leading or trailing spaces left by empty first or last arguments.
        detailLabel = detailLabel.trim();
        // Any run of two or more spaces becomes one, e.g. "10 mg  daily" becomes "10 mg daily"
        // when the route is empty.
        detailLabel = detailLabel.replaceAll(" {2,}", " ");
        return detailLabel;
    }

    public void bindEducation(IInlineEducationSource source, IComponentHost host, EncounterContext encounterContext, Fragment fragment){
        educationView.setInlineEducationSource(source, host, encounterContext, encounterContext, fragment);
        // Tapping anywhere in the name container opens the same education as tapping the education
        // view itself.
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                educationView.onInlineEducationViewClick();
            }
        });
        educationView.setVisibility(View.VISIBLE);
        // Joins the three texts as they stand at this moment, so the title and details have to be
        // bound already.
        nameContainer.setContentDescription(titleView.getText().toString() + detailsView.getText().toString() + educationView.getAccessibilityText());
    }



    public void bindMedication(Medication2 currentItem){
        if(currentItem == null) return;
        titleView.setText(currentItem.getName());
        // The dose fills the strength slot and the frequency fills the sig slot of the detail
        // format.
        String detailsStr = formatDetail(context, currentItem.getDose(), currentItem.getDoseUnits(), currentItem.getRoute(), currentItem.getFrequency());
        detailsView.setText(detailsStr);
    }

}
