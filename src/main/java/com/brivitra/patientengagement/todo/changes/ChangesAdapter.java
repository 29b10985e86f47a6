package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.adapter.DateLabelItem;
import com.brivitra.patientengagement.todo.models.ChangeRecord;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ToDoChanges;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A flat list that mixes the information header string at position 0, day label strings and
 * ChangeRecord objects. getItemViewType tells them apart by position and class.
 */
public class ChangesAdapter extends RecyclerView.Adapter {

    public enum ViewType {
        /**
         * These ints are the view types RecyclerView receives. fromInt maps them back, and any
         * unmatched value gives UNKNOWN.
         */
        UNKNOWN(0),
        INFORMATION_HEADER(1),
        HEADER(2),
        TO_DO_CHANGE_ITEM(3);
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

    private List<Object> items;
    private PatientContext patientContext;

    //region click listener
    interface ChangeClickListener {
        void onChangeClicked(ChangeRecord record);
    }
    private ChangeClickListener changeClickListener;
    //endregion

    /**
     * Creates a new ChangesAdapter containing only the information header.
     */
    public ChangesAdapter(Context context, PatientContext context1){
        patientContext = context1;
        items = new ArrayList<>();
        // Position 0 always holds this header string, so the list is never empty, even before
        // changes arrive.
        items.add(context.getResources().getString(R.string.wp_todo_changes_header));
    }

    @NonNull
    /**
     * Creates a new view holder for the given view type.
     *
     * @param parent The parent of the view for the view holder.
     * @param viewType The type of view to create in the view holder.
     */
    public BaseViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        ViewType type = ViewType.fromInt(viewType);
        switch (type){
            case INFORMATION_HEADER:
                View infoHeaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_changes_info_header, parent, false);
                holder = new InfoHeaderViewHolder(infoHeaderView);
                break;
            case HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_day_header, parent, false);
                holder = new DayHeaderViewHolder(headerView, patientContext);
                break;
            case TO_DO_CHANGE_ITEM:
                //change_item
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_change_item, parent, false);
                holder = new ChangeItemViewHolder(itemView, patientContext);
                break;
            default:
                break;
        }
        return holder;
    }

    /**
     * Sets the changes to display, grouped under a header for each day.
     * @param context The context to get display values from.
     * @param changes The changes to display.
     */
    public void setChanges(Context context, ToDoChanges changes){
        // Without a context no labels can be resolved, so the current items stay as they are.
        if(context == null){
            return;
        }
        // The list is rebuilt from scratch with the header first, so repeated calls never
        // duplicate rows.
        items = new ArrayList<>();
        items.add(context.getResources().getString(R.string.wp_todo_changes_header));
        if(changes != null && changes.getChangeRecords() != null){
            // A day label is inserted whenever a record falls on a different day from the last
            // label. Records are expected in date order; otherwise one day can get several labels.
            // Example: Mon 9:00, Mon 15:00, Tue 8:00 give header, Mon label, record, record, Tue
            // label, record, which is 6 items.
            Date workingDate = null;
            for(int i = 0; i < changes.getChangeRecords().size(); i++){
                if(workingDate == null || !DateUtil.isSameDay(workingDate, changes.getChangeRecords().get(i).getChangeInstant())){
                    // Snapped to the start of the day so that later records of the same day
                    // compare as the same day.
                    workingDate = DateUtil.getBeginningOfDay(changes.getChangeRecords().get(i).getChangeInstant());
                    String label = DateLabelItem.getDateLabel(context, workingDate);
                    items.add(label);
                }
                items.add(changes.getChangeRecords().get(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Configures a view holder to the given position.
     *
     * @param holder The holder to configure.
     * @param position The position to configure the holder to.
     */
    public void bindViewHolder(@NonNull final BaseViewHolder holder, final int position) {
        // bind receives whatever object sits at this position. The view type chosen for the
        // position makes it match the holder's type.
        holder.bind(items.get(position));
        holder.setClickListener(new View.OnClickListener() {

            /**
             * This method is called when the view this click listener is placed on is clicked.
             *
             * @param v The view this click listener is placed on.
             */
            @Override
            public void onClick(View v) {
                // Header rows receive this listener too, but only ChangeRecord rows forward the
                // click.
                if(items.get(position) instanceof ChangeRecord && changeClickListener != null){
                    ChangeRecord currentTask = (ChangeRecord) items.get(position);
                    changeClickListener.onChangeClicked(currentTask);
                    // Rebinds the row after the listener has run, so any change it made to the
                    // record is shown.
                    notifyItemChanged(position);
                }
            }
        });
    }

    /**
     * The click listener to call when something is clicked.
     * @param listener The click listener.
     */
    public void setChangeClickListener(ChangeClickListener listener) {
        changeClickListener = listener;
    }

    //RecyclerView Overrides

    /**
     * Returns the number of items in this adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        if(items == null) {
            return 1;
        }
        return items.size();
    }

    /**
     * Returns the view type of the item at the given position.
     *
     * @param position The position to return the view type for.
     * @return The view type at the given position.
     */
    @Override
    public int getItemViewType(int position) {
        ViewType type;
        // Position 0 is always the information header. Later String items are day labels.
        if(position == 0) {
            type = ViewType.INFORMATION_HEADER;
        } else if (items.get(position) instanceof String) {
            type= ViewType.HEADER;
        } else if (items.get(position) instanceof ChangeRecord) {
            type = ViewType.TO_DO_CHANGE_ITEM;
        } else {
            // The default view type is 0, which maps to UNKNOWN.
            return super.getItemViewType(position);
        }
        return type.getValue();
    }


    /**
     * Causes the given view holder to retrieve or bind data to the new position.
     *
     * @param holder The view holder to update.
     * @param position The position to bind data from.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createItemViewHolder.
        bindViewHolder((BaseViewHolder) holder, position);
    }

    /**
     * Creates and returns a view holder with the given parameters from the view type.
     *
     * @param parent The parent of the view for the view holder.
     * @param viewType The view type to create in the holder.
     * @return The created view holder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent,viewType);
    }
}
