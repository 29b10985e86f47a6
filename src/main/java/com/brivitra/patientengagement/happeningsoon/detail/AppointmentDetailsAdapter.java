/*
 * Turns one happening-soon event, plus whichever details arrive later, into a flat list of typed
 * rows and binds each row to a matching view holder. The constructor and both setters lead into
 * buildRows, which always starts with a header row. It then appends sections from the
 * EventInstructions details if they are set, and otherwise from the AppointmentDetails summary.
 * getItemViewType passes each row's type code to onCreateViewHolder, which picks a layout and
 * holder; onBindViewHolder casts the holder back and fills it from the same row. The row list is
 * rebuilt from scratch on every change, so rows never pile up across calls.
 */
package com.brivitra.patientengagement.happeningsoon.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.listener.ProviderSelectionListener;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.holder.InstructionsViewHolder;
import com.brivitra.patientengagement.happeningsoon.holder.MedicationHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.holder.ProcedureViewHolder;
import com.brivitra.patientengagement.happeningsoon.holder.ProviderViewHolder;
import com.brivitra.patientengagement.happeningsoon.model.AppointmentDetails;
import com.brivitra.patientengagement.happeningsoon.model.EventInstructions;
import com.brivitra.patientengagement.happeningsoon.model.EventProcedure;
import com.brivitra.patientengagement.happeningsoon.model.EventProvider;
import com.brivitra.patientengagement.happeningsoon.model.HappeningSoonEvent;

import java.util.ArrayList;

/**
 * Raw RecyclerView adapter, so onBindViewHolder must cast each holder to the class that
 * onCreateViewHolder created for the same type code.
 */
public class AppointmentDetailsAdapter extends RecyclerView.Adapter {

    private EncounterContext encounterContext;
    private Context context;
    /**
     * Listener handed to every provider row binding in onBindViewHolder, so provider taps reach
     * it.
     */
    private ProviderSelectionListener instructionsTheme;
    private IComponentHost host;
    private HappeningSoonEvent event;
    /**
     * Null until buildRows first runs; getItemCount and getItemViewType treat null as an empty
     * list.
     */
    private ArrayList<DetailsRow> rows;
    /**
     * Host, fragment and encounter context are passed through to procedure rows that have an
     * education source.
     */
    private Fragment fragment;

    // Row view types: 0 header, 1 section title, 2 procedure, 3 procedure name, 4 provider, 5 instructions
    static private class DetailsRow {
        /**
         * The header row carries no data of its own; onBindViewHolder binds it to the adapter's
         * event instead.
         */
        static DetailsRow createHeaderRow() {
            DetailsRow row = new DetailsRow();
            row.type = 0;
            return row;
        }

        static DetailsRow createProcedureRow(EventProcedure procedure) {
            DetailsRow row = new DetailsRow();
            row.type = 2;
            row.procedure = procedure;
            return row;
        }

        static DetailsRow createProviderRow(EventProvider provider) {
            DetailsRow row = new DetailsRow();
            row.type = 4;
            row.provider = provider;
            return row;
        }

        static DetailsRow createSectionRow(String sectionHeader) {
            DetailsRow row = new DetailsRow();
            row.type = 1;
            row.text = sectionHeader;
            return row;
        }

        /**
         * Exactly one of the two instruction fields is set, which lets onBindViewHolder choose
         * between HTML and plain-text binding with a null check.
         */
        static DetailsRow createInstructionsRow(String instructions, boolean isHtml) {
            DetailsRow row = new DetailsRow();
            row.type = 5;
            if (isHtml) {
                row.htmlInstructions = instructions;
            } else {
                row.plainInstructions = instructions;
            }
            return row;
        }

        /**
         * Label rows reuse the procedure layout but only show a name; buildAppointmentRows uses
         * them for visit types when there are no procedures.
         */
        static DetailsRow createLabelRow(String label) {
            DetailsRow row = new DetailsRow();
            row.type = 3;
            row.label = label;
            return row;
        }


        /**
         * One of the codes listed above; each factory sets only the fields its type reads and
         * leaves the rest null.
         */
        int type;
        String text;
        String htmlInstructions;
        String plainInstructions;
        EventProvider provider;
        EventProcedure procedure;
        String label;
    }

    /**
     * When both are set, buildRows uses detailsData and ignores the summary.
     */
    private EventInstructions detailsData;
    private AppointmentDetails summary;

    /**
     * Rows are built only when a Context is available, because section titles are read from string
     * resources; with a null Context, rows stays null and the adapter reports zero items.
     */
    AppointmentDetailsAdapter(EncounterContext encounterContext, Context context, HappeningSoonEvent event, ProviderSelectionListener instructionsTheme, IComponentHost host, Fragment fragment) {
        this.encounterContext = encounterContext;
        this.context = context;
        this.event = event;
        this.instructionsTheme = instructionsTheme;
        this.host = host;
        this.fragment = fragment;

        if(context!=null) {
            buildRows();
        }
    }

    /**
     * Example: details with two procedures, one provider, patient notes and HTML instructions give
     * nine rows: header, procedures title, two procedure rows, providers title, one provider row,
     * instructions title, a plain-text notes row and an HTML instructions row.
     */
    private void buildRows() {
        rows = new ArrayList<>();

        rows.add(DetailsRow.createHeaderRow());

        if(detailsData != null) {
            buildAppointmentRows();
        } else if(summary!= null) {
            buildSummaryRows();
        }

        notifyDataSetChanged();
    }

    /**
     * Procedures and visit-type names are alternatives under the same procedures title; visit
     * types are listed only when there are no procedures.
     */
    private void buildAppointmentRows() {
        if(detailsData.hasProcedures()) {
            rows.add(DetailsRow.createSectionRow(context.getString(R.string.wp_happening_soon_appointment_details_procedures)));
            for(EventProcedure procedure : detailsData.getProcedures()) {
                rows.add(DetailsRow.createProcedureRow(procedure));
            }
        } else if(detailsData.hasVisitTypes()) {
            rows.add(DetailsRow.createSectionRow(context.getString(R.string.wp_happening_soon_appointment_details_procedures)));
            for(String visitName : detailsData.getVisitTypeNames()) {
                rows.add(DetailsRow.createLabelRow(visitName));
            }
        }
        if(detailsData.hasProviders()) {
            rows.add(DetailsRow.createSectionRow(context.getString(R.string.wp_happening_soon_appointment_details_providers)));
            for(EventProvider provider : detailsData.getUniqueProviders())
            {
                rows.add(DetailsRow.createProviderRow(provider));
            }
        }
        // The instructions section opens if either notes or instructions exist. Patient notes come
        // first as plain text, followed by at most one instructions row, which prefers HTML over
        // plain text.
        if(detailsData.hasInstructions() || detailsData.hasPatientNotes()) {
            rows.add(DetailsRow.createSectionRow(context.getString(R.string.wp_happening_soon_appointment_details_instructions)));
            if(detailsData.hasPatientNotes()) {
                rows.add(DetailsRow.createInstructionsRow(detailsData.getPatientNotes(), false));
            }
            if(detailsData.hasInstructions()) {
                if(detailsData.getInstructionsHtml()!=null) {
                    rows.add(DetailsRow.createInstructionsRow(detailsData.getInstructionsHtml(), true));
                } else if(detailsData.getInstructionsPlainText()!=null) {
                    rows.add(DetailsRow.createInstructionsRow(detailsData.getInstructionsPlainText(), false));
                }

            }
        }
    }

    /**
     * Same section order as buildAppointmentRows, but without the visit-type fallback or patient
     * notes.
     */
    private void buildSummaryRows() {
        if(summary.hasProcedures()) {
            rows.add(DetailsRow.createSectionRow(context.getString(R.string.wp_happening_soon_appointment_details_procedures)));
            for(EventProcedure procedure : summary.getProcedures()) {
                rows.add(DetailsRow.createProcedureRow(procedure));
            }
        }
        if(summary.hasProviders()) {
            rows.add(DetailsRow.createSectionRow(context.getString(R.string.wp_happening_soon_appointment_details_providers)));
            for(EventProvider provider : summary.getUniqueProviders())
            {
                rows.add(DetailsRow.createProviderRow(provider));
            }
        }
        if(summary.hasInstructions()) {
            rows.add(DetailsRow.createSectionRow(context.getString(R.string.wp_happening_soon_appointment_details_instructions)));
            if(summary.hasInstructions()) {
                if(summary.getInstructionsHtml()!=null) {
                    rows.add(DetailsRow.createInstructionsRow(summary.getInstructionsHtml(), true));
                } else if(summary.getInstructionsPlainText()!=null) {
                    rows.add(DetailsRow.createInstructionsRow(summary.getInstructionsPlainText(), false));
                }

            }
        }
    }

    /**
     * Replaces any earlier details and rebuilds all rows; once set, these details take precedence
     * over a summary.
     */
    void setDetails(EventInstructions details) {
        detailsData = details;
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds rows, but the summary only shows while no details object has been set.
     */
    void setSummary(AppointmentDetails summary) {
        this.summary = summary;
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * Zero while rows is null, so RecyclerView never asks for a position in that state.
     */
    @Override
    public int getItemCount() {
        return (rows != null) ? rows.size() : 0;
    }

    /**
     * Returns -1 only when rows is null, a case RecyclerView does not reach because getItemCount
     * is then zero.
     */
    @Override
    public int getItemViewType(int position) {
        return (rows != null) ? rows.get(position).type : -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The organization theme is looked up on every bind and may stay null; only section titles
        // use it.
        OrganizationContext orgContext = ContextProvider.get().getContext();
        IPETheme theme = null;
        if (orgContext != null) {
            IPEOrganization org = orgContext.getOrganization();
            if (org != null) {
                theme = org.getTheme();
            }
        }

        // Every row is set to a white background, overriding whatever the inflated layout or a
        // recycled view had.
        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.wp_White));
        String nameText;
        int type = rows.get(position).type;
        if(type == 0) {
            ((EventDetailsHeaderViewHolder)holder).bind(event);
        } else if(type == 1) {
            nameText = rows.get(position).text;
            MedicationHeaderViewHolder mhv = (MedicationHeaderViewHolder) holder;
            mhv.bindTitle(nameText, theme);
        } else if(type == 2) {
            // Inline education is bound before the general bind, and only for procedures that
            // report an education source.
            ProcedureViewHolder pvh = (ProcedureViewHolder)holder;
            EventProcedure proc = rows.get(position).procedure;
            if(proc.hasEducationSource()) {
                pvh.bindInlineEducation(proc, host, encounterContext, fragment);
            }
            pvh.bind(proc);
        } else if(type == 3) {
            // Type 3 rows share ProcedureViewHolder with type 2 but only set the name text.
            ProcedureViewHolder pvh = (ProcedureViewHolder)holder;
            pvh.setName(rows.get(position).label);
        } else if(type == 4) {
            ProviderViewHolder vph = (ProviderViewHolder)holder;
            vph.bindProvider(rows.get(position).provider, encounterContext, instructionsTheme);
        } else if(type == 5) {
            InstructionsViewHolder ivh = (InstructionsViewHolder) holder;
            DetailsRow row  = rows.get(position);
            // Checks HTML first, matching how createInstructionsRow stores exactly one of the two
            // fields.
            if(row.htmlInstructions != null) {
                ivh.bindHtml(row.htmlInstructions, encounterContext);
            } else if(row.plainInstructions != null) {
                ivh.bindPlainText(row.plainInstructions);
            }
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the view itself; types 2 and
        // 3 share one layout and holder class.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        if (viewType == 0) {
            v = inflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            return new EventDetailsHeaderViewHolder(v);
        } else if (viewType == 1) {
            v = inflater.inflate(R.layout.event_details_section_header, parent, false);
            return new MedicationHeaderViewHolder(v);
        } else if (viewType == 2 || viewType == 3) {
            v = inflater.inflate(R.layout.event_details_appointment_procedure, parent, false);
            return new ProcedureViewHolder(v);
        } else if(viewType == 4) {
            v = inflater.inflate(R.layout.event_details_appointment_provider, parent, false);
            return new ProviderViewHolder(v);
        } else if(viewType == 5) {
            v = inflater.inflate(R.layout.event_details_appointment_instructions_view_holder, parent, false);
            return new InstructionsViewHolder(v);
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }
}
