/*
 * Feeds a RecyclerView of progress rows: an OVERALL header row followed by five category cells.
 * items holds six TaskProgress entries in a fixed category order. They are placeholders from
 * resetItems until setProgress supplies data that has items. getItemViewType maps each entry's
 * category to a header or cell type, and createItemViewHolder builds the matching holder.
 * bindViewHolder fills cells using the count provider and remembers the bound header, so range and
 * enabled state can be pushed to it later; the provider must be set before cells bind.
 */
package com.brivitra.patientengagement.todo.progress;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskProgress;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ProgressData;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;

import java.util.ArrayList;
import java.util.List;

public class ProgressAdapter extends RecyclerView.Adapter {

    /**
     * RecyclerView hands these integer values back to onCreateViewHolder. fromInt maps
     * unrecognised values to UNKNOWN, for which no holder is built.
     */
    public enum ViewType {
        UNKNOWN(0),
        HEADER(1),
        TO_DO_PROGRESS_CELL(2);
        ;

        private final int value;

        ViewType(int val) {
            value = val;
        }

        public static ViewType fromInt(int val) {
            for (ViewType e : values()) {
                if (e.getValue() == val) {
                    return e;
                }
            }
            return UNKNOWN;
        }

        public int getValue() { return value; }
    }

    private List<TaskProgress> items = new ArrayList<>();
    /**
     * Set only when the header row is bound, so it is null until then; hasHeader reports this.
     */
    private ProgressHeaderHolder headerHolder;

    /**
     * Also becomes the header's range listener when it implements
     * SegmentedControl.SegmentedControlListener.
     */
    private ProgressCountProvider listener;

    public ProgressAdapter() {
        resetItems();
    }

    @NonNull
    /**
     * Creates a new view holder for the given view type.
     *
     * @param parent The parent of the view for the view holder.
     * @param viewType The type of view to create in the view holder.
     */
    public BaseProgressViewHolder createItemViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        BaseProgressViewHolder holder = null;
        ViewType type = ViewType.fromInt(viewType);
        switch (type){
            case HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_progress_header_view, parent, false);
                ProgressHeaderHolder viewHolder = new ProgressHeaderHolder(headerView, parent.getContext(),parent);
                // A provider that does not implement the segmented-control listener leaves the
                // header with no range listener.
                if (listener instanceof SegmentedControl.SegmentedControlListener) {
                    viewHolder.setRangeListener((SegmentedControl.SegmentedControlListener)listener);
                }
                holder = viewHolder;
                break;
            case TO_DO_PROGRESS_CELL:
                //change_item
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_progress_cell_view, parent, false);
                holder = new ProgressCellViewHolder(itemView);
                break;
            default:
                break;
        }
        return holder;
    }

    /**
     * Placeholder progress objects keep six rows on screen before data arrives, one per category
     * in display order.
     */
    public void resetItems(){
        items.clear();
        // OVERALL must stay first, because getItemViewType turns it into the header type.
        items.add(new TaskProgress(Task.TaskCategory.OVERALL));
        items.add(new TaskProgress(Task.TaskCategory.GENERIC));
        items.add(new TaskProgress(Task.TaskCategory.EDUCATION));
        items.add(new TaskProgress(Task.TaskCategory.MAR));
        items.add(new TaskProgress(Task.TaskCategory.QUESTIONNAIRE));
        items.add(new TaskProgress(Task.TaskCategory.FLOWSHEET));
        notifyDataSetChanged();
    }

    public void setListener(ProgressCountProvider provider) {
        listener = provider;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseProgressViewHolder)holder, position);
    }

    public void bindViewHolder(@NonNull final BaseProgressViewHolder holder, final int position) {
        TaskProgress taskProgress = items.get(position);
        holder.bind(taskProgress);
        if(holder instanceof ProgressCellViewHolder){
            ProgressCellViewHolder cellViewHolder = (ProgressCellViewHolder)holder;
            cellViewHolder.setTitle(taskProgress);
            cellViewHolder.setWatermark(TaskInstance.getWatermarkRes(taskProgress.getContentType()));
            // The provider's count for this cell's category drives the due-today label. A count of
            // zero or less hides it.
            cellViewHolder.setDueToday(listener.countFor(taskProgress.getContentType()));
        } else if (holder instanceof ProgressHeaderHolder) {
            // Each rebind replaces the stored reference, so it follows whichever holder currently
            // shows the header.
            headerHolder = (ProgressHeaderHolder)holder;
        }
    }

    public void setHeaderState(ProgressFragment.ProgressRange state){
        headerHolder.selectRange(state);
    }

    public void setProgress(ProgressData progressData){
        // Null data or a null item list leaves the current rows in place, but the list is still
        // redrawn.
        if(progressData != null && progressData.getItems() != null){
            items.clear();
            // This order must match resetItems so that each position keeps the same category
            // across refreshes.
            items.add(progressData.getProgressFor(Task.TaskCategory.OVERALL));
            items.add(progressData.getProgressFor(Task.TaskCategory.GENERIC));
            items.add(progressData.getProgressFor(Task.TaskCategory.EDUCATION));
            items.add(progressData.getProgressFor(Task.TaskCategory.MAR));
            items.add(progressData.getProgressFor(Task.TaskCategory.QUESTIONNAIRE));
            items.add(progressData.getProgressFor(Task.TaskCategory.FLOWSHEET));
        }
        notifyDataSetChanged();
    }

    /**
     * Sets whether or not the header view range should be enabled/disabled.
     * @param enabled The enabled state of the header.
     */
    public void setHeaderRefreshing(boolean enabled){
        if(headerHolder != null){
            headerHolder.setRangeEnabled(enabled);
        }
    }

    public boolean hasHeader() {
        return (headerHolder != null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ViewType type;
        // For example, the OVERALL entry at position 0 yields value 1 (HEADER) and a GENERIC entry
        // yields 2 (TO_DO_PROGRESS_CELL).
        switch (items.get(position).getContentType()){
            case OVERALL:
                type = ViewType.HEADER;
                break;
            case GENERIC:
            case MAR:
            case FLOWSHEET:
            case EDUCATION:
            case QUESTIONNAIRE:
                type = ViewType.TO_DO_PROGRESS_CELL;
                break;
            default:
                // The base adapter returns 0, which fromInt maps to UNKNOWN.
                return super.getItemViewType(position);
        }
        return type.getValue();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent,viewType);
    }

    /**
     * Listener for determining the number of items still left to do in a category.
     */
    public interface ProgressCountProvider{
        /**
         * Returns how many items are still left to do in the category; the adapter shows it as the
         * due-today count.
         */
        int countFor(Task.TaskCategory category);
    }
}
