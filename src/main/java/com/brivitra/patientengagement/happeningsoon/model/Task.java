/*
 * Holds one deserialized task with its status, completion and frequency data, plus helpers that
 * turn these into display strings and a status icon. The display methods branch first on
 * isComplete and then on status, so a task's text and icon depend on both fields together.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Task {
    @SuppressWarnings("unused")
    @SerializedName("Comments")
    private String comments;

    @SuppressWarnings("unused")
    @SerializedName("Status")
    private TaskStatus status;

    @SuppressWarnings("unused")
    @SerializedName("Frequency")
    private String frequency;

    @SuppressWarnings("unused")
    @SerializedName("IsComplete")
    private Boolean isComplete;

    @SuppressWarnings("unused")
    @SerializedName("CompletedInstant")
    private Date completedInstant;

    @SuppressWarnings("unused")
    @SerializedName("CompletedByProvider")
    private EventProvider completedByProvider;


    public String getComments() {
        return this.comments;
    }

    /**
     * Returns a string formatted to show the completed-at time of the task. If the task is
     * marked as cancelled, it returns the canceled text. If the task is marked as skipped, it
     * returns the skipped text.
     */
    public String getCompletionText(Context context) {
        // isComplete is unboxed here, so it must have been set by deserialization before this
        // method is called.
        if (isComplete) {
            // Canceled and skipped take precedence over a completion time. A complete task with
            // status SKIPPED returns the skipped text even when completedInstant is set.
            if(status == TaskStatus.CANCELED) {
                return context.getString(R.string.wp_happening_soon_task_details_canceled);
            }
            if(status == TaskStatus.SKIPPED) {
                return context.getString(R.string.wp_happening_soon_task_details_skipped);
            }

            // Any other complete task shows its completion time formatted as a time of day.
            // Without a completion time it falls through to the empty string below.
            if (completedInstant != null) {
                String timeTaskCompleted = DateUtil.dateToString(context, completedInstant, DateUtil.DateFormatType.TIME);
                return context.getString(R.string.wp_happening_soon_task_details_completed, timeTaskCompleted);
            }
        }
        return "";
    }

    public Boolean getIsComplete() {
        return isComplete;
    }

    public String getFrequencyText(Context context) {
        if (!StringUtils.isNullOrWhiteSpace(frequency)) {
            // Lower-cases the frequency before inserting it into the sentence resource, so "Every
            // 4 Hours" becomes "every 4 hours".
            return context.getString(R.string.wp_happening_soon_task_details_frequency, frequency.toLowerCase());
        }
        return "";
    }

    public EventProvider getCompletedByProvider() {
        return completedByProvider;
    }


    /**
     * Returns the corresponding drawable resource ID based on the status
     * of the task item.
     */
    public int getStatusIconRes() {
        // A complete task gets the complete icon only when its status is COMPLETED. Canceled or
        // skipped tasks that are complete get the incomplete icon. Tasks that are not complete
        // return -1, which is not a drawable resource id.
        if(isComplete) {
            return status == TaskStatus.COMPLETED ? R.drawable.complete_task_or_med : R.drawable.incomplete_task_or_med;
        }
        return -1;
    }

    public TaskStatus getStatus() {
        return status;
    }

    @SuppressWarnings("unused")
    public enum TaskStatus {
        @SerializedName("0")
        INCOMPLETE,

        @SerializedName("1")
        COMPLETED,

        @SerializedName("2")
        CANCELED,

        @SerializedName("3")
        REMOVED,

        @SerializedName("4")
        FORWARDED,

        @SerializedName("5")
        SKIPPED
    }

}
