/*
 * Lays out medication-administration details as a flat RecyclerView list built from sections of
 * rows. buildSections turns the EventDetails into Section objects, each holding an ordered list of
 * RowType values, and the first section always holds a single HEADER row. Every position-based
 * method walks these sections in the same order, adding up row counts to find the section and row
 * for an adapter position, so sections must always match the current medAdminDetails.
 * setMedAdminDetails rebuilds the sections and refreshes the list. onCreateViewHolder and
 * onBindViewHolder then turn view types 0, 1 and 4 into the event header, medication and
 * linked-group header holders.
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
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.holder.MedicationHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.holder.MedicationViewHolder;
import com.brivitra.patientengagement.happeningsoon.listener.MedicationSelectionListener;
import com.brivitra.patientengagement.happeningsoon.listener.ProviderSelectionListener;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;
import com.brivitra.patientengagement.happeningsoon.model.HappeningSoonEvent;

import java.util.ArrayList;

public class MedAdminDetailsAdapter extends RecyclerView.Adapter {

    private EncounterContext encounterContext;
    /**
     * Null until the fragment passes a response through setMedAdminDetails; while null, only the
     * header row is shown.
     */
    private EventDetails medAdminDetails;
    /**
     * Rebuilt by buildSections whenever the details change; index 0 is always the one-row header
     * section, so adapter position 0 is the event header.
     */
    private ArrayList<Section> sections;
    private Context context;
    private HappeningSoonEvent event;
    private ProviderSelectionListener callback;
    private IComponentHost componentHost;
    private Fragment fragment;

    /**
     * Builds sections at once so that getItemCount is valid before any response arrives; with null
     * details this gives exactly one header row.
     */
    MedAdminDetailsAdapter(EncounterContext encounterContext, EventDetails medAdminDetails, Context context, HappeningSoonEvent event, ProviderSelectionListener callback, IComponentHost componentHost, Fragment fragment) {
        this.encounterContext = encounterContext;
        this.medAdminDetails = medAdminDetails;
        this.context = context;
        this.event = event;
        this.callback = callback;
        this.componentHost = componentHost;
        this.fragment = fragment;

        buildSections();
    }

    /**
     * Maps an adapter position to its medication by walking the rows after the header in
     * buildSections order, taking the next entry from a flattened medication list at each MED_INFO
     * row. Example: two direct medications followed by a linked group with a header and one
     * medication give positions 1 and 2 medications 0 and 1. Position 3, the linked header,
     * returns medication 1 again, and position 4 returns medication 2.
     */
    private EventDetails.Medication2 getMedInfoItem(int position) {
        int infoPosition = 1; // position starts at 1 because header is zero index
        int medInfoIndex = 0;
        EventDetails.Medication2 medInfo = null;

        // This is necessary so we "continue" through all medications in the details we requested.
        // Either list may be absent from the response, as buildSections allows.
        ArrayList<EventDetails.Medication2> medications = new ArrayList<>();
        // Direct medications come first and linked groups follow in list order, skipping groups
        // whose medications are null, as buildSections does; this keeps medInfoIndex aligned with
        // the MED_INFO rows.
        if (medAdminDetails.getMedications() != null) {
            medications.addAll(medAdminDetails.getMedications());
        }
        for (EventDetails.LinkedMedication linkedMedication : medAdminDetails.getLinkedMedications() != null ? medAdminDetails.getLinkedMedications() : new ArrayList<EventDetails.LinkedMedication>()) {
            if (linkedMedication.getMedications() != null) {
                medications.addAll(linkedMedication.getMedications());
            }
        }

        // Skip top section, it is always header
        for (int i = 1; i < sections.size(); i++) {
            Section section = sections.get(i);
            for (int j = 0; j < section.getRows().size(); j++) {
                RowType type = section.getRows().get(j);
                if (type == RowType.MED_INFO) {
                    medInfo = medications.get(medInfoIndex);
                    medInfoIndex += 1;
                }

                if (position == infoPosition) {
                    return medInfo;
                }

                infoPosition += 1;
            }
        }

        // Reached only when position lies past the last row; it returns the last medication
        // passed, or null if no MED_INFO row exists.
        return medInfo;
    }

    /**
     * Rebuilds from scratch in this order: the header section, one non-group section for the
     * direct medications, then one group section for each linked group that has at least one
     * medication. A group with an order link type also gets a title from that type and a
     * LINKED_MEDICATIONS_HEADER row ahead of its medication rows.
     */
    private void buildSections() {
        sections = new ArrayList<>();

        ArrayList<RowType> rows = new ArrayList<>();

        rows.add(RowType.HEADER);

        // The header section is added before the null check, so the list has one row even without
        // details.
        sections.add(new Section(null, rows, false));

        if (medAdminDetails == null) {
            return;
        }

        if (medAdminDetails.getMedications() != null) {
            rows = new ArrayList<>();
            for (EventDetails.Medication2 medInfo : medAdminDetails.getMedications()) {
                addMedInfoRow(medInfo, rows);
            }
            // An empty medication list adds no section, so no zero-row section sits in the
            // position walk.
            if (rows.size() > 0) {
                sections.add(new Section(null, rows, false));
            }
        }

        if (medAdminDetails.getLinkedMedications() != null) {
            for (EventDetails.LinkedMedication linkedMed : medAdminDetails.getLinkedMedications()) {
                if (linkedMed.getMedications() == null) {
                    continue;
                }

                rows = new ArrayList<>();

                for (EventDetails.Medication2 medInfo : linkedMed.getMedications()) {
                    addMedInfoRow(medInfo, rows);
                }

                if (rows.size() > 0) {
                    String title = null;
                    if (linkedMed.getOrderLinkType() != null) {
                        title = linkedMed.getOrderLinkType().getName(context);
                        // Inserted at index 0 after the medication rows are added, so the header
                        // comes first; getLinkedMedicationAt counts only groups that received this
                        // row.
                        rows.add(0, RowType.LINKED_MEDICATIONS_HEADER);
                    }
                    // Linked sections carry the group flag read by isGroupAt and needsDividerAt.
                    sections.add(new Section(title, rows, true));
                }
            }
        }
    }

    // Each medication currently takes a single info row
    private void addMedInfoRow(EventDetails.Medication2 medInfo, ArrayList<RowType> rows) {
        rows.add(RowType.MED_INFO);
    }

    /**
     * The nth LINKED_MEDICATIONS_HEADER row is read as the nth linked group that has a header row.
     */
    private EventDetails.LinkedMedication getLinkedMedicationAt(int position) {
        int infoPosition = 1; // position starts at 1 because header is zero index
        int medInfoIndex = 0;
        EventDetails.LinkedMedication medInfo = null;

        // Only groups that buildSections gave a header row are counted.
        ArrayList<EventDetails.LinkedMedication> headerGroups = new ArrayList<>();
        // Uses the same three conditions under which buildSections adds a header row (non-null
        // medications, non-empty medications, non-null order link type), so the nth entry here
        // matches the nth header row.
        if (medAdminDetails.getLinkedMedications() != null) {
            for (EventDetails.LinkedMedication linkedMed : medAdminDetails.getLinkedMedications()) {
                if (linkedMed.getMedications() != null && !linkedMed.getMedications().isEmpty() && linkedMed.getOrderLinkType() != null) {
                    headerGroups.add(linkedMed);
                }
            }
        }

        // A row after a header returns that header's group; rows before any linked header return
        // null.
        for (int i = 1; i < sections.size(); i++) {
            Section section = sections.get(i);
            for (RowType type : section.getRows()) {
                if (type == RowType.LINKED_MEDICATIONS_HEADER) {
                    medInfo = headerGroups.get(medInfoIndex);
                    medInfoIndex += 1;
                }

                if (position == infoPosition) {
                    return medInfo;
                }

                infoPosition += 1;
            }
        }

        return medInfo;
    }

    /**
     * Adds up section sizes until the running total passes position, which finds the section
     * holding that row. Example: sizes 1, 2 and 3 give totals 1, 3 and 6, so position 3 falls in
     * the third section. A position at or past getItemCount throws.
     */
    private Boolean isGroupAt(int position) {
        int infoPosition = 0;
        for (Section section : sections) {
            infoPosition += section.getRows().size();
            if (infoPosition > position) {
                return section.isGroup();
            }
        }

        throw new IllegalStateException("Unable to determine IsGroup for position");
    }

    /**
     * In a group section, only rows after the section's first two get a divider, so the linked
     * header and the first medication under it have none. In a non-group section, every row gets
     * one when the section has more than one row. Example: a group occupying positions 3 to 5
     * gives false, false and true.
     */
    private Boolean needsDividerAt(int position) {
        // Position zero is the event details header, so neither it nor the first row gets a divider.
        if (position < 2) {
            return false;
        }

        int infoPosition = 0;
        for (Section section : sections) {
            infoPosition += section.getRows().size();
            if (infoPosition > position) {
                if (section.isGroup()) {
                    return position > infoPosition - section.getRows().size() + 1;
                } else {
                    return section.getRows().size() > 1;
                }
            }
        }

        // Positions past the last section default to a divider.
        return true;
    }

    //region response updating

    public void setMedAdminDetails(EventDetails medAdminDetails) {
        // Sections are rebuilt before notifyDataSetChanged because the RecyclerView then queries
        // counts and view types, which must already describe the new details.
        this.medAdminDetails = medAdminDetails;
        buildSections();

        notifyDataSetChanged();
    }

    //endregion

    //region recyclerview

    @Override
    public int getItemCount() {
        // Total rows across all sections; never below 1 because the header section always exists.
        int count = 0;

        for (Section section : sections) {
            count += section.getRows().size();
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewTypePosition = 0;
        for (Section section : sections) {
            viewTypePosition += section.getRows().size();
            if (viewTypePosition > position) {
                // position - viewTypePosition + size is the row's index inside this section.
                // Example: with totals 1 and 3, position 2 gives 2 - 3 + 2 = 1, the second row of
                // the second section.
                RowType type = section.getRows().get(position - viewTypePosition + section.getRows().size());

                // buildSections adds only these three row types; the returned numbers must match
                // the checks in onCreateViewHolder.
                switch (type) {
                    case HEADER:
                        return 0;
                    case MED_INFO:
                        return 1;
                    case LINKED_MEDICATIONS_HEADER:
                        return 4;
                }
            }
        }

        throw new IllegalStateException("Unable to determine viewtype for position");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        IPEOrganization org = null;
        IPETheme theme = null;
        // The theme comes from the global organization context and stays null when there is no
        // context or organization; holders receive it as is.
        OrganizationContext context = ContextProvider.get().getContext();
        if (context != null) {
            org = context.getOrganization();
        }
        if (org != null) {
            theme = org.getTheme();
        }

        // The white background is reset on every bind because holders are recycled across rows.
        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.wp_White));

        if (holder instanceof MedicationViewHolder) {
            // Medication, group flag and divider are each found by a separate walk over the same
            // sections with this position.
            EventDetails.Medication2 medInfo = getMedInfoItem(position);
            Boolean isLinked = isGroupAt(position);
            Boolean needsDivider = needsDividerAt(position);
            ((MedicationSelectionListener)holder).onMedicationSelected(medInfo, encounterContext, isLinked, theme, callback, needsDivider);

            // inline education
            if(medInfo.hasEducationSource()) {
                ((MedicationViewHolder) holder).bindInlineEducation(medInfo, componentHost, encounterContext, fragment);
            }
        }

        if (holder instanceof EventDetailsHeaderViewHolder) {
            ((EventDetailsHeaderViewHolder) holder).bind(event);
        }

        if (holder instanceof MedicationHeaderViewHolder) {
            // The header holder gets the linked group found by counting header rows up to this
            // position.
            EventDetails.LinkedMedication linkedMedication = getLinkedMedicationAt(position);
            ((MedicationHeaderViewHolder)holder).bindHeader(linkedMedication, theme);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Maps the numbers from getItemViewType to layouts and holders; any other view type
        // throws.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == 0) {
            View cellLayout = layoutInflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            return new EventDetailsHeaderViewHolder(cellLayout);
        }

        if (viewType == 1) {
            View cellLayout = layoutInflater.inflate(R.layout.event_details_med_admin_info, parent, false);
            return new MedicationViewHolder(cellLayout);
        }

        if (viewType == 4) {
            View cellLayout = layoutInflater.inflate(R.layout.event_details_section_header, parent, false);
            return new MedicationHeaderViewHolder(cellLayout);
        }

        throw new IllegalArgumentException("Invalid Viewtype");
    }

    //endregion

    private enum RowType {
        HEADER,
        MED_INFO,
        ORDERING_PROVIDER,
        STATUS,
        LINKED_MEDICATIONS_HEADER,
    }

    /**
     * One contiguous run of rows; a row's adapter position is the sum of earlier sections' sizes
     * plus its index in rows.
     */
    private class Section {
        private String title;
        private ArrayList<RowType> rows;
        private Boolean isGroup;

        Section(String title, ArrayList<RowType> rows, Boolean isGroup) {
            this.title = title;
            this.rows = rows;
            this.isGroup = isGroup;
        }

        ArrayList<RowType> getRows() {
            return rows;
        }

        Boolean isGroup() { return isGroup; }
    }
}
