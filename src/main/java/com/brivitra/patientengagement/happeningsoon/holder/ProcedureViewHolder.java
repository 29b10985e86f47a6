/*
 * Shows a procedure's name and can attach inline education to the row. The constructor caches
 * three child views. bind sets the name. bindInlineEducation is a separate call: it wires the
 * education source, makes the whole container forward taps to the education view, and shows that
 * view.
 */
package com.brivitra.patientengagement.happeningsoon.holder;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.model.EventProcedure;

public class ProcedureViewHolder extends RecyclerView.ViewHolder {
    private TextView nameView;
    private InlineEducationView inlineEducationView;
    private ConstraintLayout container;

    public ProcedureViewHolder(View itemView) {
        super(itemView);
        this.nameView = (TextView) itemView.findViewById(R.id.event_details_appointment_procedure_name);
        this.inlineEducationView = (InlineEducationView) itemView.findViewById(R.id.event_details_appointment_procedure_inlineeducation);
        this.container = (ConstraintLayout) itemView.findViewById(R.id.event_details_appointment_container);

    }

    public void bindInlineEducation(IInlineEducationSource inlineEducationSource, IComponentHost componentHost, EncounterContext context, Fragment fragment) {
        // The encounter context fills two separate parameters of the education view.
        inlineEducationView.setInlineEducationSource(inlineEducationSource, componentHost, context, context, fragment);

        // The listener sits on the row container, so tapping anywhere in the row triggers the
        // education view's click handling, not only tapping the icon.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inlineEducationView.onInlineEducationViewClick();
            }
        });

        inlineEducationView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the name is set here. The education view and the container's listener are changed
     * solely by bindInlineEducation.
     */
    public void bind(EventProcedure procedure) {
        setName(procedure.getName());
    }

    /**
     * Sets the text directly; bind routes through this method after reading the name from the
     * model.
     */
    public void setName(String text) { nameView.setText(text); }
}
