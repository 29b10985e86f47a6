/*
 * Feeds a RecyclerView one row per schedule item by flattening the delegate's groups into a single
 * run of adapter positions. Each position is mapped back to its group and its item by walking the
 * groups in order, so the group list must not change between a count and a bind without a refresh.
 * Before rows are shown, measureMaxItemHeight binds every item into a throwaway holder to find the
 * tallest natural height. That height is then passed to every later bind, so all rows share it. A
 * click on a row is passed to the delegate together with the component host.
 */
package com.brivitra.patientengagement.happeningsoon.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonSection;
import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonItem;
import com.brivitra.patientengagement.happeningsoon.model2.HappeningSoonGroup;
import com.brivitra.patientengagement.happeningsoon.views.TimelineViewHolder;

import java.util.ArrayList;

/**
*This is timeline adapter file which keeps binding and getting event from view holder
*/
class TimelineAdapter extends RecyclerView.Adapter {

    /**
     * Holds the item groups and decides which items respond to clicks; this adapter reads it and
     * never modifies it.
     */
    private HappeningSoonSection delegate;
    private IComponentHost host;
    private Context context;
    /**
     * Tallest measured row height. Zero until measureMaxItemHeight runs, and only ever raised, so
     * repeated measuring keeps the largest height seen.
     */
    private int maxItemHeight = 0;

    TimelineAdapter(HappeningSoonSection delegate, IComponentHost host, Context context) {
        this.delegate = delegate;
        this.host = host;
        this.context = context;
    }

    /**
     * Inflates a detached holder, binds the item as the first of its group without a title, and
     * returns the view's natural height. The holder is never attached or reused.
     */
    private int measureEventHeight(HappeningSoonItem e, Context context, ViewGroup parent, HappeningSoonGroup s){
        LayoutInflater inflater = LayoutInflater.from(context);
        TimelineViewHolder eventViewHolder = new TimelineViewHolder(inflater.inflate(R.layout.timeline_event,
            parent, false));

        // Theme is null when there is no organization context or no organization, and bind
        // receives that null.
        IPETheme theme = ((ContextProvider.get().getContext() != null) &&
                ContextProvider.get().getContext().getOrganization() != null) ?

                ContextProvider.get().getContext().getOrganization().getTheme() :
                    null;

        eventViewHolder.bind(e, s.getActive(), theme, true, false,
            s.getTitle(), maxItemHeight);

        //Measure the view
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)UiUtil.convertPXtoDP(context,
            TimelineViewHolder.getScaledRowHeight(context)), View.MeasureSpec.EXACTLY);
        // UNSPECIFIED height lets the row report its full content height, while the width is fixed
        // by the EXACTLY spec built above.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        eventViewHolder.itemView.measure(widthMeasureSpec, heightMeasureSpec);

        return eventViewHolder.itemView.getMeasuredHeight();
    }

    @NonNull
    public TimelineViewHolder createEventViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.timeline_event, parent, false);

        return new TimelineViewHolder(v);
    }

    /**
     * Must run before rows are bound so that every bind gets the final common height. It does
     * nothing without a context, a parent, or groups.
     */
    void measureMaxItemHeight(ViewGroup parent){

        if(context == null || parent == null){
            return;
        }

        //Measure all of the events to find the max item height.
        if(delegate.getItems() == null){
            return;
        }

        // Every item of every group is measured, so the cost grows with the total item count.
        for (HappeningSoonGroup s : delegate.getItems()) {

            for (HappeningSoonItem e : s.getItems()) {

                int measuredHeight = measureEventHeight(e, context, parent, s);

                if(measuredHeight > maxItemHeight){
                    maxItemHeight = measuredHeight;
                }
            }
        }
    }

    /**
     * Builds a flat list group by group and stops once it covers the position. With group sizes 2
     * and 3, position 3 gives 2 items and then 5, so it returns the second item of the second
     * group. It returns null when the position is past the end.
     */
    private HappeningSoonItem getEventAt(int position){
        if(delegate.getItems() == null){
            return null;
        }
        ArrayList<HappeningSoonItem> allItems = new ArrayList<>();
        for (HappeningSoonGroup s : delegate.getItems()) {

            allItems.addAll(s.getItems());
            if(allItems.size() > position){
                return allItems.get(position);
            }
        }

        return null;
    }

    /**
     * True when the item equals the first item of any group, not only its own, because the
     * comparison uses equals.
     */
    private boolean isFirstEventOfSection(HappeningSoonItem e){
        if(delegate.getItems() == null){
            return false;
        }
        for (HappeningSoonGroup s : delegate.getItems()) {

            if(!s.getItems().isEmpty() && s.getItems().get(0).equals(e)){
                return true;
            }
        }
        return false;
    }

    /**
     * Adds up group sizes until the index falls below the running total. With sizes 2 and 3, index
     * 3 gives totals 2 and then 5, so the second group is returned.
     */
    private HappeningSoonGroup getSectionAt(int index){
        if(delegate.getItems() == null){
            return null;
        }
        int count = 0;

        for (HappeningSoonGroup s : delegate.getItems()) {
            count += s.getItems().size();
            if(index < count){
                return s;
            }
        }
        return null;
    }

    /**
     * Looks up the group and the item separately for the same index. If no group covers the index,
     * the holder is left as it was.
     */
    public void bindEventViewHolder(@NonNull final TimelineViewHolder holder, int index) {
        final HappeningSoonGroup s = getSectionAt(index);
        if(s == null){
            return;
        }

        final HappeningSoonItem e = getEventAt(index);

        Boolean isFirstOfSection = isFirstEventOfSection(e);

        // The first row of the list never shows a group title; each later group shows its title on
        // its own first row.
        Boolean showSectionTitle = isFirstOfSection && index > 0;

        OrganizationContext organizationContext = ContextProvider.get().getContext();

        IPETheme theme = ((organizationContext != null) &&
                ContextProvider.get().getContext().getOrganization() != null) ?

                ContextProvider.get().getContext().getOrganization().getTheme() :
                null;

        // Holders are recycled, so setting null clears a listener left from an earlier item when
        // the delegate says this item should not respond.
        holder.itemView.setOnClickListener(delegate.shouldShow(e) ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.initialize(e, host);
            }
        } : null);

        holder.bind(e, s.getActive(), theme, isFirstOfSection, showSectionTitle,
            s.getTitle(), maxItemHeight);
    }

    @Override
    public int getItemCount() {
        // No delegate or no groups means an empty list. Otherwise the count is the sum of all
        // group sizes, matching the flat positions used when binding.
        if(delegate == null || delegate.getItems() == null) return 0;

        int count = 0;

        ArrayList<HappeningSoonGroup> sections = delegate.getItems();

        if(sections == null) return 0;

        for (HappeningSoonGroup s : sections) {

            count += s.getItems().size();
        }
        return count;
    }

    /**
     * The cast holds because onCreateViewHolder only creates TimelineViewHolder instances.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindEventViewHolder((TimelineViewHolder)holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createEventViewHolder(parent, viewType);
    }
}
