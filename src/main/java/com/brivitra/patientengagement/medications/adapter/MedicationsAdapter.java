/*
 * Turns an EncounterMedications into one flat RecyclerView list and shows it with three kinds of
 * holders. The constructor builds the list once through loadMedications and buildItems, which
 * place regular and linked medications first, then an optional PRN header string, then PRN and
 * linked PRN entries. getItemViewType picks a CellType from each entry's runtime class,
 * createCellViewHolder inflates the matching layout, and bindViewHolder hands the entry to that
 * holder. The host, fragment and encounter context are only passed through to holders that bind
 * inline education, and the theme only colors headers.
 */
package com.brivitra.patientengagement.medications.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.Medication2;
import com.brivitra.patientengagement.medications.models.MedicationLinks;
import com.brivitra.patientengagement.medications.encounter.EncounterMedications;
import com.brivitra.patientengagement.medications.viewholder.BaseViewHolder;
import com.brivitra.patientengagement.medications.viewholder.LinkedMedicationViewHolder;
import com.brivitra.patientengagement.medications.viewholder.MedicationViewHolder;
import com.brivitra.patientengagement.medications.viewholder.SectionHeaderViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MedicationsAdapter extends RecyclerView.Adapter {
    /**
     * Mixed list of String headers, Medication2 cards and MedicationLinks groups; its order is the
     * on-screen order and its size is what getItemCount reports.
     */
    @NonNull private List<Object> items = new ArrayList<>();
    private IComponentHost componentHost;
    private Fragment fragment;
    private EncounterContext encounterContext;
    /**
     * Stays null when the encounter has no organization, and the header holders then skip setting
     * a text color.
     */
    private IPETheme theme;

    public MedicationsAdapter(@NonNull Context openContext, EncounterContext encounterContext, EncounterMedications medList, IComponentHost componentHost, Fragment fragment) {
        this.componentHost = componentHost;
        this.fragment = fragment;
        this.encounterContext = encounterContext;
        if(this.encounterContext.getOrganization() != null) {
            this.theme = this.encounterContext.getOrganization().getTheme();
        }
        loadMedications(openContext, medList);
    }

    @NonNull
    public BaseViewHolder createCellViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;

        // viewType is the int produced by getItemViewType, so both sides rely on the same CellType
        // numbers.
        CellType cellType = CellType.fromInt(viewType);
        switch (cellType) {
            case MEDICATION_CARD_CELL:
                View cellView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.wp_med_encounterspecific_standard_cell, parent, false);
                viewHolder = new MedicationViewHolder(cellView, parent.getContext());
                break;

            case LINKED_MEDICATION_CARD_CELL:
                cellView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.wp_med_encounterspecific_linked_cell, parent, false);
                viewHolder = new LinkedMedicationViewHolder(cellView, parent.getContext());
                break;

            // UNKNOWN also lands here, so an entry of an unexpected class still gets a header
            // holder, but bindViewHolder binds nothing into it because the entry is not a String.
            case SECTION_HEADER:
            default:
                cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_med_encounterspecific_sectionheader, parent, false);
                viewHolder = new SectionHeaderViewHolder(cellView, theme, parent.getContext());
        }

        return viewHolder;
    }

    public void loadMedications(@NonNull Context openContext, @NonNull EncounterMedications medicationsList) {
        buildItems(openContext,
                medicationsList.getMedications(),
                medicationsList.getLinkedMedications(),
                medicationsList.getPrnMedications(),
                medicationsList.getLinkedPrnMedications());
    }

    public void buildItems(@NonNull Context openContext,
                     @NonNull ArrayList<Medication2> medList,
                     @NonNull ArrayList<MedicationLinks> linkedList,
                     @NonNull ArrayList<Medication2> prnList,
                     @NonNull ArrayList<MedicationLinks> linkedPrnList){

        // Replaces the list rather than clearing it, so each call starts from an empty sequence.
        items = new ArrayList<>();

        //Add medications and linked medications
        items.addAll(medList);
        items.addAll(linkedList);

        //Add PRN Header?
        //If all medList list and linkedList are empty then PRN will be the only group
        if (medList.isEmpty() && linkedList.isEmpty())
        {
            //No Medication Header. Just PRN Header.
            items.add(openContext.getResources().getString(R.string.wp_medications_encounterspecific_prn_only_header_label));
        }
        //There are other Non-PRN Medications
        else if (!prnList.isEmpty() || !linkedPrnList.isEmpty())
        {
            // Reached only when some non-PRN entry exists and some PRN list is non-empty; with no
            // PRN entries no header is added. The branch above adds the PRN-only header whenever
            // both non-PRN lists are empty, even when the PRN lists are empty too, which gives a
            // one-row list.
            items.add(openContext.getResources().getString(R.string.wp_medications_encounterspecific_prn_header_label));
        }

        // Example: 2 medications, 1 linked group, 1 PRN and 0 linked PRN give [med, med, link, PRN
        // header, PRN med], 5 rows, with the header at position 3.
        items.addAll(prnList);
        items.addAll(linkedPrnList);
    }

    public void bindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // A branch runs only when the holder class and the entry class agree; a mismatched pair
        // binds nothing.
        Object obj = items.get(position);
        if ((holder instanceof SectionHeaderViewHolder) && (obj instanceof String)){
            // Headers below the first row get extra top padding to separate them from the cards
            // above, so a PRN-only header at position 0 gets none.
            boolean applyPadding = position != 0;
            SectionHeaderViewHolder shVH = (SectionHeaderViewHolder) holder;
            shVH.bindTitle((String) items.get(position), applyPadding);

        }else if((holder instanceof MedicationViewHolder) && (obj instanceof Medication2)){
            Medication2 myObj = (Medication2) obj;
            MedicationViewHolder medVH = (MedicationViewHolder) holder;
            medVH.bindMedication(myObj);
            // Education is bound only for medications that have a source, and the Medication2
            // itself is passed as the IInlineEducationSource.
            if (myObj.hasEducationSource()) {
                medVH.bindEducation(myObj, componentHost, encounterContext, fragment);
            }

        }else if((holder instanceof LinkedMedicationViewHolder) && (obj instanceof MedicationLinks)){
            LinkedMedicationViewHolder linkedVH = (LinkedMedicationViewHolder) holder;
            // The host has to be set before binding, because bindLinkedMedication hands it to each
            // inner medication's education.
            linkedVH.setHost(componentHost, fragment, encounterContext);
            linkedVH.bindLinkedMedication((MedicationLinks) items.get(position));

        }
    }

    /**
     * The int values travel through RecyclerView as view types, so fromInt has to map back every
     * number that getItemViewType returns.
     */
    private enum CellType {
        UNKNOWN(0),
        SECTION_HEADER(1),
        MEDICATION_CARD_CELL(2),
        LINKED_MEDICATION_CARD_CELL(3);

        private final int value;
        CellType(int value) {
            this.value = value;
        }

        static CellType fromInt(int value){
            switch (value){
                case 1: return SECTION_HEADER;
                case 2: return MEDICATION_CARD_CELL;
                case 3: return LINKED_MEDICATION_CARD_CELL;
                // 0 and any number not listed above map to UNKNOWN.
                case 0:
                default:
                    return UNKNOWN;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = items.get(position);
        CellType cellType;
        if (obj instanceof String) {
            //Header
            cellType = CellType.SECTION_HEADER;
        } else if (obj instanceof Medication2) {
            //Medication
            cellType = CellType.MEDICATION_CARD_CELL;
        } else if (obj instanceof MedicationLinks) {
            //Linked Medication
            cellType = CellType.LINKED_MEDICATION_CARD_CELL;
        } else {
            // A null entry taken from the input lists also ends here, since instanceof is false
            // for null.
            cellType = CellType.UNKNOWN;
        }

        return cellType.value;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createCellViewHolder returns only BaseViewHolder subclasses.
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createCellViewHolder(parent, viewType);
    }
}
