/*
 * Shows one MedicationLinks group: an optional operator label above a container holding one
 * standard medication cell per linked medication. Each inner cell is filled by a short-lived
 * MedicationViewHolder, so a group uses the same name, details and education binding as a single
 * card. setHost has to run before bindLinkedMedication, since the stored host, fragment and
 * encounter context are handed to each inner education binding.
 */
package com.brivitra.patientengagement.medications.viewholder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.LinkOperator;
import com.brivitra.patientengagement.medications.models.Medication2;
import com.brivitra.patientengagement.medications.models.MedicationLinks;

public class LinkedMedicationViewHolder extends BaseViewHolder<MedicationLinks> {

    private final @NonNull Context context;
    private final @NonNull TextView labelView;
    private final @NonNull LinearLayout containerLayout;

    /**
     * Null until setHost is called; the adapter calls it before every bind.
     */
    private IComponentHost componentHost;
    private Fragment fragment;
    private EncounterContext encounterContext;

    public LinkedMedicationViewHolder(@NonNull View cellView, @NonNull Context context) {
        super(cellView);
        labelView = cellView.findViewById(R.id.wp_linked_cell_label);
        labelView.setTextColor(Color.DKGRAY);
        containerLayout = cellView.findViewById(R.id.wp_linked_cell_container);
        this.context = context;
    }

    private void setLabelText(LinkOperator linkType){

        // Any operator other than OR and AND leaves this empty for the visibility check below.
        String labelStr = "";
        switch (linkType)
        {
            case OR:
                labelStr = context.getString(R.string.wp_medications_encounterspecific_linked_medication_or_label);
                break;
            case AND:
                labelStr = context.getString(R.string.wp_medications_encounterspecific_linked_medication_and_label);
                break;
            default:
                break;
        }

        if(StringUtils.isNullOrWhiteSpace(labelStr)){
            labelView.setVisibility(View.GONE);
        }else{
            labelView.setText(labelStr);
            // Set explicitly because a recycled holder may have hidden the label for a previous
            // group.
            labelView.setVisibility(View.VISIBLE);
        }
    }

    public void setHost(IComponentHost componentHost, Fragment fragment, EncounterContext encounterContext) {
        this.componentHost = componentHost;
        this.fragment = fragment;
        this.encounterContext = encounterContext;
    }

    public void bindLinkedMedication(MedicationLinks currentItem){
        // Null input returns before any view is touched.
        if(currentItem == null) return;
        setLabelText(currentItem.getOrderLinkType());

        // A recycled holder still holds the cells of its previous item
        containerLayout.removeAllViews();
        for (Medication2 medication: currentItem.getLinkedMedications()) {
            // Inflated with attachToRoot false so the container supplies the layout params, then
            // added by hand below; inner cells are rebuilt on every bind, not reused.
            View cellView = LayoutInflater.from(context)
                    .inflate(R.layout.wp_med_encounterspecific_standard_constraintlayout,
                            containerLayout,
                            false);
            // The inner holder is not kept; it only fills the views of cellView.
            MedicationViewHolder medicationViewHolder = new MedicationViewHolder(cellView, context);
            medicationViewHolder.bindMedication(medication);
            if(medication.hasEducationSource())
            {
                medicationViewHolder.bindEducation(medication, componentHost, encounterContext, fragment);
            }
            containerLayout.addView(cellView);
        }
    }

}
