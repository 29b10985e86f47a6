/*
 * Builds the rows of a RecyclerView that shows an encounter's problems. The incoming list is split
 * into one principal problem and the rest, which are sorted by name, and section-header strings
 * are placed ahead of each group in a single mixed list. View types come from row position, not
 * from the row objects, so the header positions built in setProblems must match those tested in
 * getItemViewType and bindCell. Binding hands text to the view holder, wires inline education for
 * problems that have a source, and pads the second header. The constructor stores the encounter
 * context before calling setProblems, because setProblems does nothing while it is null.
 */
package com.brivitra.patientengagement.problemlist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.model.ProblemItem;
import com.brivitra.patientengagement.problemlist.viewholder.BaseProblemViewHolder;
import com.brivitra.patientengagement.problemlist.viewholder.ProblemCardViewHolder;
import com.brivitra.patientengagement.problemlist.viewholder.SectionHeaderViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProblemListAdapter extends RecyclerView.Adapter{

    /**
     * Mixed row list: String entries are header titles and ProblemItem entries are problem cards;
     * getItemCount reports its size.
     */
    @NonNull
    private List<Object> rows = new ArrayList<>();

    /**
     * Results of the last partition, which setProblems turns into rows; a null problem list leaves
     * these as the previous call set them.
     */
    private List<ProblemItem> otherProblems;
    private ProblemItem principalProblem;

    private EncounterContext encounterContext;
    private final IPETheme theme;
    private IComponentHost host;
    private Fragment fragment;

    public ProblemListAdapter(Context context, EncounterContext encounterContext, List<ProblemItem> problems, IPETheme theme, IComponentHost host, Fragment fragment) {
        this.theme = theme;
        this.fragment = fragment;
        this.host = host;
        this.encounterContext = encounterContext;
        setProblems(context, problems);
    }

    /**
     * Maps row kinds to the int view types that RecyclerView passes from getItemViewType to
     * onCreateViewHolder; fromInt throws IllegalArgumentException for any int other than 1 or 2.
     */
    private enum CellType {
        SECTION_HEADER(1),
        PROBLEM_CARD_CELL(2);

        private final int value;

        CellType(int value) {
            this.value = value;
        }

        public static CellType fromInt(int n) {
            switch (n) {
                case 1: return SECTION_HEADER;
                case 2: return PROBLEM_CARD_CELL;
            }
            throw new IllegalArgumentException();
        }
    }

    private enum HeaderType {
        PRINCIPAL_PROBLEM, OTHER_PROBLEMS, ONLY_OTHER_PROBLEMS
    }

    /**
     * Resolves a header title from string resources; for the principal header, a proxy user
     * viewing a patient gets the patient's nickname inside a bidi-aware string. Titles are
     * upper-cased unless the resources flag right-to-left, and a context with null resources is
     * also upper-cased.
     */
    private String buildHeaderText(@NonNull Context context, @NonNull HeaderType type) {
        String headerTitle = "";
        switch (type) {
            case PRINCIPAL_PROBLEM:
                if (encounterContext.isPatientProxy() && encounterContext.getPatient() != null) {
                    headerTitle = StringUtils.getBidiStringFromResources(context, (R.string.wp_problem_list_header_title_principal_problem_proxy), encounterContext.getPatient().getNickname());
                } else {
                    headerTitle = context.getString(R.string.wp_problem_list_header_title_principal_problem);
                }
                break;
            case OTHER_PROBLEMS:
                headerTitle = context.getString(R.string.wp_problem_list_header_title_other_problems);
                break;
            case ONLY_OTHER_PROBLEMS:
                headerTitle = context.getString(R.string.wp_problem_list_header_title_only_other_problems);
                break;
        }
        if (context.getResources() != null && context.getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left)) {
            return headerTitle;
        }
        else {
            return headerTitle.toUpperCase();
        }
    }

    /**
     * Sorts in place with String.compareTo on names, so the order is case-sensitive ("Zoster"
     * comes before "asthma") and a null name throws NullPointerException.
     */
    private void sortByName(List<ProblemItem> tmpOtherProblems){
        Collections.sort(tmpOtherProblems, new Comparator<ProblemItem>() {
            public int compare(ProblemItem a, ProblemItem b){
                return a.getName().compareTo(b.getName());
            }
        });
    }

    /**
     * A null list returns before anything is reset. If several problems are flagged principal, the
     * last one in the list is kept and the earlier ones end up in neither group.
     */
    private void partitionProblems(@Nullable List<ProblemItem> problems) {
        if(problems == null) return;

        principalProblem = null;
        List<ProblemItem> tmpOtherProblemsList = new ArrayList<ProblemItem>();

        for(ProblemItem problem: problems){
            if(problem.isPrincipal()){
                principalProblem = problem;
            }
            else{
                tmpOtherProblemsList.add(problem);
            }
        }

        sortByName(tmpOtherProblemsList);
        otherProblems = tmpOtherProblemsList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createCell(parent, viewType);
    }

    /**
     * Any view type other than the section-header value becomes a problem card, but fromInt first
     * rejects values other than 1 and 2.
     */
    @NonNull
    public BaseProblemViewHolder createCell(@NonNull ViewGroup parent, int viewType) {
        BaseProblemViewHolder viewHolder;

        if (CellType.fromInt(viewType) == CellType.SECTION_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_problemlist_encounterspecificproblem_sectionheader, parent, false);
            viewHolder = new SectionHeaderViewHolder(view,theme,parent.getContext());
        } else { //CellType.PROBLEM_CARD_CELL
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_problemlist_encounterspecificproblem_cell, parent, false);
            viewHolder = new ProblemCardViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Returns without touching rows when either the context or the encounter context is null.
     * Example: a principal P plus others named Diabetes and Asthma give [principal header, P,
     * other header, Asthma, Diabetes], so the headers sit at positions 0 and 2; with no principal
     * the rows are [only-other header, Asthma, Diabetes].
     */
    public void setProblems(Context context, List<ProblemItem> problems) {
        if(context == null || encounterContext == null) {
            return;
        }
        partitionProblems(problems);

        rows = new ArrayList<>();

        if (principalProblem != null) {
            rows.add(buildHeaderText(context, HeaderType.PRINCIPAL_PROBLEM));
            rows.add(principalProblem);
            // The second header is added only when other problems exist, so a principal on its own
            // yields two rows and position 2 never occurs.
            if (otherProblems != null && !otherProblems.isEmpty()) {
                rows.add(buildHeaderText(context, HeaderType.OTHER_PROBLEMS));
            }
        } else {
            // With neither group present, rows stays empty and the list shows nothing.
            if (otherProblems != null && !otherProblems.isEmpty()) {
                rows.add(buildHeaderText(context, HeaderType.ONLY_OTHER_PROBLEMS));
            }
        }

        if (otherProblems != null) {
            rows.addAll(otherProblems);
        }
    }

    /**
     * An empty row list returns early; otherwise the position must lie within rows or get throws.
     * Headers and problems both go through bindText, and only problems with an education source
     * also get the education binding.
     */
    public void bindCell(@NonNull BaseProblemViewHolder holder, int position) {

        if(rows.isEmpty()) return;

        String textToDisplay = "";
        Object dataObject = rows.get(position);

        if(dataObject instanceof String) {
            textToDisplay = (String)dataObject;
        } else if (dataObject instanceof ProblemItem){
            ProblemItem problem = (ProblemItem)dataObject;

            textToDisplay = problem.getName();

            if(problem.hasEducationSource()){
                holder.bindEducationSource(problem, host, encounterContext, fragment);
            }
        }


        holder.bindText(textToDisplay);

        // Position 2 is the other-problems header only when a principal exists; the holder type
        // check keeps the padding call off card holders.
        if (position == 2 && principalProblem != null && holder instanceof  SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder) holder).applyTopPadding();
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {

        CellType cellType;

        // Mirrors the row order built in setProblems: position 0 is a header whenever rows exist,
        // and position 2 is a header only after a principal and its card.
        if (position == 0 || (position == 2 && principalProblem != null)) {
            cellType = CellType.SECTION_HEADER;
        } else {
            cellType = CellType.PROBLEM_CARD_CELL;
        }

        return cellType.value;
    }

    /**
     * The cast holds because onCreateViewHolder builds every holder through createCell, which
     * returns BaseProblemViewHolder subclasses.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindCell((BaseProblemViewHolder)holder, position);
    }
}
