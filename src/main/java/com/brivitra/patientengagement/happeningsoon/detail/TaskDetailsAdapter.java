/*
 * Shows task event details as a short list whose rows depend on which task fields are present.
 * Before setTask it shows one event header row (view type 0). Once a task is set, the rows are
 * frequency (3), comments (1) and status (2) in that order, each present only when its field is
 * non-blank or set. getItemCount and getItemViewType repeat the same presence checks, so they must
 * change together. onBindViewHolder binds each holder according to its class.
 */
package com.brivitra.patientengagement.happeningsoon.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.holder.TaskFrequencyViewHolder;
import com.brivitra.patientengagement.happeningsoon.holder.TaskStatusViewHolder;
import com.brivitra.patientengagement.happeningsoon.holder.TaskViewHolder;
import com.brivitra.patientengagement.happeningsoon.listener.EventDetailsListener;
import com.brivitra.patientengagement.happeningsoon.listener.ProviderSelectionListener;
import com.brivitra.patientengagement.happeningsoon.model.HappeningSoonEvent;
import com.brivitra.patientengagement.happeningsoon.model.Task;

class TaskDetailsAdapter extends RecyclerView.Adapter {

    private EncounterContext encounterContext;
    /**
     * Null until setTask; the null case selects the header-only layout.
     */
    private Task task;
    private Context context;
    private HappeningSoonEvent event;
    private ProviderSelectionListener callback;

    TaskDetailsAdapter(EncounterContext encounterContext, Context context, HappeningSoonEvent event, ProviderSelectionListener callback) {
        this.encounterContext = encounterContext;
        this.context = context;
        this.event = event;
        this.callback = callback;
    }

    void setTask(Task task) {
        // notifyDataSetChanged follows so that the count and view types are recomputed from the
        // new task.
        this.task = task;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (task == null) {
            // Without a task, the only row is the event header.
            return 1;
        }
        else {
            // Once a task is set, the header is not counted and the result ranges from 0 to 3.
            int result = 0;

            if (!StringUtils.isNullOrWhiteSpace(task.getFrequencyText(context))) { // Frequency text isn't always present
                result++;
            }
            if (!StringUtils.isNullOrWhiteSpace(task.getComments())) { // Description isn't always present
                result++;
            }
            // The status row appears for any complete task, even without a status object.
            if (task.getIsComplete() || task.getStatus() != null) { // Status isn't always present
                result++;
            }

            return result;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (task == null) {
            return 0;
        }

        // index counts the rows already placed ahead of the one being checked. Example: no
        // frequency, comments present and task complete give type 1 at position 0 and type 2 at
        // position 1.
        int index = 0;

        if (!StringUtils.isNullOrWhiteSpace(task.getFrequencyText(context))) {
            if (position == index) {
                return 3;
            }
            else {
                index++;
            }
        }

        if (!StringUtils.isNullOrWhiteSpace(task.getComments())) {
            if (position == index) {
                return 1;
            }
            else {
                index++;
            }
        }

        // Together these two branches match the status condition in getItemCount: complete, or
        // incomplete with a status.
        if (task.getIsComplete()) {
            if (position == index) {
                return 2;
            }
        }
        else if (task.getStatus() != null) {
            if (position == index) {
                return 2;
            }
        }

        // getItemCount never counts a row at such a position.
        return -1; // Unknown position; onCreateViewHolder rejects this view type
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Reset on every bind because holders are recycled.
        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.wp_White));

        if (holder instanceof EventDetailsHeaderViewHolder) {
            ((EventDetailsHeaderViewHolder) holder).bind(event);
        }

        // Any holder that implements EventDetailsListener gets the task and encounter context,
        // alongside the class-specific binds below.
        if (holder instanceof EventDetailsListener) {
            ((EventDetailsListener)holder).onEventDetailsSelected(task, encounterContext);
        }

        if (holder instanceof TaskFrequencyViewHolder) {
            IPETheme theme = null;
            // The theme stays null without an organization context; the frequency holder gets it
            // as is.
            if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null) {
                theme = ContextProvider.get().getContext().getOrganization().getTheme();
            }
            ((TaskFrequencyViewHolder)holder).bind(event, task, theme);
        }

        // The status holder gets the fragment's callback so provider taps reach
        // onProviderSelected.
        if (holder instanceof TaskStatusViewHolder) {
            ((TaskStatusViewHolder)holder).bind(task, encounterContext, callback);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Maps the numbers from getItemViewType to layouts and holders; -1 and any other value
        // throw.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == 0) {
            View cellLayout = layoutInflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            return new EventDetailsHeaderViewHolder(cellLayout);
        }

        if (viewType == 1) {
            View cellLayout = layoutInflater.inflate(R.layout.event_details_task_description, parent, false);
            return new TaskViewHolder(cellLayout);
        }

        if (viewType == 2) {
            View cellLayout = layoutInflater.inflate(R.layout.event_details_task_status, parent, false);
            return new TaskStatusViewHolder(cellLayout);
        }

        if (viewType == 3) {
            View cellLayout = layoutInflater.inflate(R.layout.event_details_task_frequency, parent, false);
            return new TaskFrequencyViewHolder(cellLayout);
        }

        throw new IllegalArgumentException("Invalid Viewtype");
    }
}
