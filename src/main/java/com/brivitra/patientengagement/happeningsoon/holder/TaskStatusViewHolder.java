/*
 * Fills one task-status row of a list with a Task's status icon and completion text, coloured from
 * the organization theme by whether the task is completed. When the task names a completing
 * provider, it also shows a "documented by" line with a chevron and makes the whole row clickable.
 * The constructor looks up the child views once. bind runs for each task a recycled row shows, and
 * in both branches it sets provider visibility and the click listener again.
 */
package com.brivitra.patientengagement.happeningsoon.holder;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.model.Task;
import com.brivitra.patientengagement.happeningsoon.listener.ProviderSelectionListener;

public class TaskStatusViewHolder extends RecyclerView.ViewHolder {
    private ImageView statusIcon;
    private TextView statusText;
    private TextView providerText;
    private ImageView providerChevron;
    private View itemView;

    public TaskStatusViewHolder(final View itemView) {
        super(itemView);
        this.itemView = itemView;

        bindViews();
    }

    private void bindViews() {
        statusIcon = itemView.findViewById(R.id.event_details_task_status_icon);
        statusText = itemView.findViewById(R.id.event_details_task_status_text);
        providerText = itemView.findViewById(R.id.event_details_task_status_provider);
        providerChevron = itemView.findViewById(R.id.event_details_task_status_provider_chevron);
    }

    /**
     * Applies the colour over the drawable the view currently holds, with SRC_ATOP keeping its
     * shape and alpha. The view must already have a drawable, so bind sets the image resource
     * before any tint.
     */
    public static void setTintColor(ImageView imageView, int color) {
        imageView.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    public void bind(final Task task, EncounterContext context, final ProviderSelectionListener listener) {
        // Each link of the theme chain is checked because any may be null; when one is, the text
        // keeps whatever colour it already had.
        if (task.getStatus() != null && context != null && context.getOrganization() != null && context.getOrganization().getTheme() != null) {
            if (task.getStatus() == Task.TaskStatus.COMPLETED) {
                statusText.setTextColor(context.getOrganization().getTheme().getPositiveButtonColor());
            }
            else {
                statusText.setTextColor(context.getOrganization().getTheme().getNegativeButtonColor());
            }
        }

        statusIcon.setImageResource(task.getStatusIconRes());
        statusText.setText(task.getCompletionText(itemView.getContext()));

        if (task.getCompletedByProvider() != null) {
            providerText.setText(itemView.getContext().getString(R.string.wp_happening_soon_task_details_documented_by, task.getCompletedByProvider().getName()));

            providerText.setVisibility(View.VISIBLE);
            providerChevron.setVisibility(View.VISIBLE);

            if (context != null && context.getOrganization() != null && context.getOrganization().getTheme() != null) {
                IPETheme theme = context.getOrganization().getTheme();
                providerText.setTextColor(theme.getSubtitleColor());

                setTintColor(providerChevron, context.getOrganization().getTheme().getSubtitleColor());

                // The icon is tinted only in this branch: positive colour for COMPLETED, and
                // negative colour for any other status, including null.
                if (task.getStatus() == Task.TaskStatus.COMPLETED) {
                    setTintColor(statusIcon, theme.getPositiveButtonColor());
                }
                else {
                    setTintColor(statusIcon, theme.getNegativeButtonColor());
                }
            }

            // The click passes this task's provider to the listener, which is called without a
            // check and so must be non-null whenever a provider is present.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onProviderSelected(task.getCompletedByProvider());
                }
            });
        }
        else {
            providerText.setVisibility(View.GONE);
            providerChevron.setVisibility(View.GONE);

            // Dropping the listener keeps a recycled row from reporting a provider from a task it
            // showed earlier.
            itemView.setOnClickListener(null);
        }
    }
}
