/*
 * Turns a flat list of education titles into RecyclerView rows. setTitles stores the list and
 * rebuilds an internal list of typed items: either one date-sorted run, or an in-progress section
 * and a complete section, each under a header. getItemViewType reports each item's enum value.
 * onCreateViewHolder maps that value back to a header, completed or incomplete holder, and
 * onBindViewHolder casts to the same holder type to fill it.
 */
package com.brivitra.patientengagement.education.titles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.d.EducationTitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EducationTitlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each constant's int value is what getItemViewType returns and onCreateViewHolder receives.
     * The two directions must stay in step with fromInt.
     */
    private enum ItemType {
        INCOMPLETE_TITLES_HEADER(0),
        INCOMPLETE_TITLE(1),
        COMPLETE_TITLES_HEADER(2),
        COMPLETE_TITLE(3),
        UNKNOWN(-1);

        private final int value;

        ItemType(int type) {
            this.value = type;
        }

        @NonNull
        static ItemType fromInt(int v) {
            switch (v) {
                case 0:
                    return INCOMPLETE_TITLES_HEADER;
                case 1:
                    return INCOMPLETE_TITLE;
                case 2:
                    return COMPLETE_TITLES_HEADER;
                case 3:
                    return COMPLETE_TITLE;
                default:
                    return UNKNOWN;
            }
        }
    }

    public interface OnTitleClickListener {
        void onTitleClick(EducationTitle title);
    }

    /**
     * One row of the rebuilt list. Header rows carry a null title, and title rows carry the title
     * to bind.
     */
    private class ListItem {

        @NonNull
        private ItemType type;
        @Nullable
        private EducationTitle title;

        ListItem(@NonNull ItemType type, @Nullable EducationTitle title) {
            this.type = type;
            this.title = title;
        }

        ItemType getType() {
            return type;
        }

        EducationTitle getTitle() {
            return title;
        }
    }

    // Orders titles newest first; titles without a date sort last
    private class DateDescComparator implements Comparator {

        /**
         * A missing date is replaced by the earliest representable Date, so it compares below
         * every real date. Comparing right to left reverses natural order. For example, with left
         * assigned on day 1 and right on day 3, right.compareTo(left) is positive, so left is
         * placed after right.
         */
        public int compareDates(EducationTitle left, EducationTitle right) {
            Date leftDate = left.getTitleAssignedAt();
            if (leftDate == null) {
                leftDate = new Date(Long.MIN_VALUE);
            }
            Date rightDate = right.getTitleAssignedAt();
            if (rightDate == null) {
                rightDate = new Date(Long.MIN_VALUE);
            }
            return rightDate.compareTo(leftDate);
        }

        @Override
        public int compare(Object left, Object right) {
            return compareDates((EducationTitle) left, (EducationTitle) right);
        }
    }

    /**
     * Ungrouped mode sorts this list in place, so the caller's list passed to setTitles is
     * reordered.
     */
    private List<EducationTitle> titles;
    /**
     * Rebuilt from titles on every setTitles call. Position n in the RecyclerView is items.get(n).
     */
    private List<ListItem> items = new ArrayList<>();
    private final OnTitleClickListener clickListener;
    private final IPETheme theme;


    EducationTitlesAdapter(OnTitleClickListener clickListener, IPETheme theme) {
        this.clickListener = clickListener;
        this.theme = theme;
    }

    private void rebuildItems(boolean groupByComplete) {
        // The items are cleared first, so a null or empty titles list leaves zero rows rather than
        // stale ones.
        items.clear();

        if (titles == null || titles.size() == 0) {
            return;
        }

        // Ungrouped mode tags every title INCOMPLETE_TITLE. All rows then use the incomplete-title
        // layout, with no headers.
        if (!groupByComplete) {
            Collections.sort(titles, new DateDescComparator());
            for (EducationTitle title : titles) {
                items.add(new ListItem(ItemType.INCOMPLETE_TITLE, title));
            }
        }
        else {
            // Example with A complete on day 3, B incomplete on day 1 and C incomplete on day 2.
            // The resulting items are: in-progress header, C, B, complete header, A.
            ArrayList<EducationTitle> incompleteTitles = new ArrayList<>();
            ArrayList<EducationTitle> completeTitles = new ArrayList<>();
            for (EducationTitle title : titles) {
                if (title.isTitleComplete()) {
                    completeTitles.add(title);
                }
                else {
                    incompleteTitles.add(title);
                }
            }

            DateDescComparator dateComparator = new DateDescComparator();
            Collections.sort(completeTitles, dateComparator);
            Collections.sort(incompleteTitles, dateComparator);

            // A section's header is added only when that section has at least one title, so an
            // empty section leaves no stray header.
            if (incompleteTitles.size() > 0) {
                items.add(new ListItem(ItemType.INCOMPLETE_TITLES_HEADER, null));
                for (EducationTitle title : incompleteTitles) {
                    items.add(new ListItem(ItemType.INCOMPLETE_TITLE, title));
                }
            }

            if (completeTitles.size() > 0) {
                items.add(new ListItem(ItemType.COMPLETE_TITLES_HEADER, null));
                for (EducationTitle title : completeTitles) {
                    items.add(new ListItem(ItemType.COMPLETE_TITLE, title));
                }
            }

        }
    }

    /**
     * Stores the list, then rebuilds items before notifying. RecyclerView then reads counts and
     * types from the new items, so the whole list redraws.
     */
    void setTitles(List<EducationTitle> titles, boolean groupByComplete) {
        this.titles = titles;
        rebuildItems(groupByComplete);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Past the end of items this returns -1, which fromInt maps to UNKNOWN.
        return items != null && items.size() > position ? items.get(position).getType().value : -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (items == null || items.size() <= position) {
            return;
        }

        ListItem item = items.get(position);

        // Each cast relies on onCreateViewHolder having built the matching holder class for this
        // item's type. If the mapping in one method changes, the other must change with it or a
        // ClassCastException follows.
        switch (item.getType()) {
            case INCOMPLETE_TITLES_HEADER:
                ((SectionHeaderViewHolder) holder).setTitle(R.string.wp_education_titles_section_header_InProgress);
                break;
            case COMPLETE_TITLES_HEADER:
                ((SectionHeaderViewHolder) holder).setTitle(R.string.wp_education_titles_section_header_Complete);
                break;
            case COMPLETE_TITLE:
                ((CompletedTitleViewHolder) holder).bind(item.getTitle(), clickListener);
                break;
            case INCOMPLETE_TITLE:
                ((IncompleteTitleViewHolder) holder).bind(item.getTitle(), clickListener);
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The RecyclerView only passes view types that getItemViewType returned, so viewType is
        // one of the enum values or -1.
        ItemType type = ItemType.fromInt(viewType);
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        switch (type) {
            case INCOMPLETE_TITLES_HEADER:
            case COMPLETE_TITLES_HEADER:
                // The section-header layout's root view must be a TextView for this cast to
                // succeed.
                TextView textView = (TextView) layoutInflater.inflate(R.layout.wp_education_titles_sectionheader, parent, false);
                return new SectionHeaderViewHolder(textView, theme);
            case COMPLETE_TITLE:
                View completedTitleView = layoutInflater.inflate(R.layout.wp_education_titles_completetitle, parent, false);
                return new CompletedTitleViewHolder(completedTitleView, theme);
            case INCOMPLETE_TITLE:
            // UNKNOWN falls through to here together with INCOMPLETE_TITLE.
            default:
                View incompleteTitleView = layoutInflater.inflate(R.layout.wp_education_titles_incompletetitle, parent, false);
                return new IncompleteTitleViewHolder(incompleteTitleView);
        }
    }
}
