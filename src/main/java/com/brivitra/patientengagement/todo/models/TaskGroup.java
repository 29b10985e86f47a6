/*
 * Groups task occurrences that share a date and time slot into one to-do entry, and derives its
 * status, counts and status text from its members. addTask is the usual way in: the first task
 * added fixes the group's bucket, date and details, any actionable task marks the whole group
 * actionable, and each added task replaces the time-zone bounds. Status, counts and bucket text
 * are all recomputed from the task list on every call, with nothing cached. The group is also a
 * Parcelable; the time-zone bounds are not part of its parcel.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskGroup implements Parcelable, ToDoItem2 {

    public static final Parcelable.Creator<TaskGroup> CREATOR = new Parcelable.Creator<TaskGroup>() {
        @Override
        public TaskGroup createFromParcel(Parcel source) {
            return new TaskGroup(source);
        }

        @Override
        public TaskGroup[] newArray(int size) {
            return new TaskGroup[size];
        }
    };

    /**
     * Each counting and status method loops over this list on every call; copyTasksFrom can swap
     * it for another group's list object.
     */
    protected List<TaskInstance> tasks = new ArrayList<>();
    protected Date date;
    protected TaskDetails details;
    /**
     * Only ever raised by addTask, never cleared there, so one actionable member keeps the group
     * actionable.
     */
    protected boolean actionable = false;
    protected boolean flagged = false;
    protected TimeSlot bucket = null;
    /**
     * Both bounds start at the device's current zone and are overwritten by each addTask;
     * getDisplayDate passes them on.
     */
    private TimeZoneOption startBound = TodoDisplayHelper.nowInDeviceZone();
    private TimeZoneOption endBound = TodoDisplayHelper.nowInDeviceZone();


    public TaskGroup() {
    }

    /**
     * Reads in the order writeToParcel writes: bucket, details, date, a two-element flag array,
     * then the tasks. The bounds are not in the parcel, so a rebuilt group keeps the field
     * defaults.
     */
    public TaskGroup(Parcel in) {
        bucket = in.readParcelable(TimeSlot.class.getClassLoader());
        details = in.readParcelable(TaskDetails.class.getClassLoader());
        date = TodoDisplayHelper.readDate(in);
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        actionable = flags[0];
        flagged = flags[1];
        in.readTypedList(tasks, TaskInstance.CREATOR);
    }

    public TaskGroup(TaskInstance task) {
        addTask(task);
    }

    /**
     * Only fills bucket, date and details while they are still null, so the first task added
     * decides them. The bounds, in contrast, come from whichever task was added last.
     */
    public void addTask(TaskInstance task) {
        getTasks().add(task);
        if (task.isActionableNow()) {
            actionable = true;
        }
        if (bucket == null) {
            bucket = task.getBucket();
        }
        if (date == null) {
            date = task.getDueDate();
        }
        if (details == null) {
            details = task.getDetails();
        }
        startBound = task.getTimeBounds().getNotificationTimeZone();
        endBound = task.getTimeBounds().getServerTimeZone();
    }

    /**
     * The notification-zone and server-zone bounds of the last task added, paired as
     * TaskInstance.getTimeBounds pairs them.
     */
    public TimeZoneSettings getTimeBounds() {
        return new TimeZoneSettings(startBound, endBound);
    }

    public int getTaskCount() {
        return getTasks().size();
    }

    public String describeStatus(Context context)
    {
        // Uses the GENERIC category for every group, whatever its tasks' categories, together with
        // the group's combined status.
        return TaskInstance.buildAccessibilityText(context, Task.TaskCategory.GENERIC, getStatus());
    }

    public void copyTasksFrom(TaskGroup task2)
    {
        // Assigns the other group's list object itself, so later additions through either group
        // appear in both; date, bucket, details and flags are left unchanged.
        tasks = task2.tasks;
    }

    /**
     * Example: three tasks, two completed and one skipped, give 3 - (2 + 1) = 0 incomplete with
     * skipped > 0, so SKIPPED. Any incomplete task keeps the group INCOMPLETE. An empty group has
     * zero incomplete and zero skipped, so it reports COMPLETED.
     */
    public Task.TaskCompletionStatus getStatus() {
        Task.TaskCompletionStatus result = Task.TaskCompletionStatus.INCOMPLETE;

        int completeCount = countCompleted();
        int skippedCount = countSkipped();

        int incompleteCount = getTaskCount() - (completeCount + skippedCount);

        if (incompleteCount == 0)
        {
            if (skippedCount > 0)
            {
                result = Task.TaskCompletionStatus.SKIPPED;
            }
            else
            {
                result = Task.TaskCompletionStatus.COMPLETED;
            }
        }

        return result;
    }

    public List<TaskInstance> getTasks() {
        return tasks;
    }

    public Date getDate() {
        return date;
    }

    public TaskDetails getDetails() {
        return details;
    }

    public Date getDisplayDate() {
        // Converts the stored date for display with the bucket and the bounds from the last added
        // task, passing the notification-zone bound before the server-zone bound.
        return TodoDisplayHelper.convertToDeviceTime(getDate(), getBucket(), startBound, endBound);
    }
    public Date getDayStart() {
        return DateUtil.getBeginningOfDay(date);
    }

    public TimeSlot getBucket() {
        return bucket;
    }

    public boolean isActionable() {
        return actionable;
    }

    /**
     * Returns the context of the first task in list order that has one, or null if none do or the
     * group is empty.
     */
    public PatientContext getPatientContext() {
        for (TaskInstance task : tasks) {
            if (task.getPatientContext() != null) {
                return task.getPatientContext();
            }
        }
        return null;
    }

    /**
     * Compares the start of the group's day, so a group dated earlier today does not count as
     * past.
     */
    public boolean isPast() {
        return DateUtil.isDateInPast(DateUtil.getBeginningOfDay(getDate()));
    }

    public int countCompleted() {
        int result = 0;
        for (TaskInstance task: tasks)
        {
            switch (task.getStatus())
            {
                case COMPLETED:
                    result++;
                    break;

                default:
                    // Not countable
                    break;
            }
        }

        return result;
    }
    public int countSkipped() {
        int result = 0;
        for (TaskInstance task: tasks)
        {
            switch (task.getStatus())
            {
                case SKIPPED:
                    result++;
                    break;

                default:
                    // Not countable
                    break;
            }
        }

        return result;
    }

    /**
     * With actionableOnly false, every INCOMPLETE task counts; with true, only those whose
     * isActionableNow holds. Example: two incomplete tasks, one actionable, give 2 or 1.
     */
    public int countIncomplete(boolean actionableOnly) {
        int result = 0;
        for (TaskInstance task: tasks)
        {
            switch (task.getStatus())
            {
                case INCOMPLETE:
                    if (!actionableOnly || task.isActionableNow())
                    {
                        result++;
                    }
                    break;

                default:
                    // Not countable
                    break;
            }
        }

        return result;
    }
    /**
     * Gives the same count as countIncomplete(true).
     */
    public int countActionableIncomplete() {
        int result = 0;
        for (TaskInstance task: tasks)
        {
            if (task.isActionableNow() && task.getStatus() == Task.TaskCompletionStatus.INCOMPLETE)
            {
                result++;
            }
        }

        return result;
    }


    public boolean isFinished() {
        Task.TaskCompletionStatus status = getStatus();
        return (status == Task.TaskCompletionStatus.COMPLETED || status == Task.TaskCompletionStatus.SKIPPED);
    }

    public boolean isSkipped() {
        return (getStatus() == Task.TaskCompletionStatus.SKIPPED);
    }

    /**
     * True when the display date is not before tomorrow, as judged by DateUtil.
     */
    public boolean isDueSoon() {
        return !DateUtil.isDateBeforeTomorrow(getDisplayDate());
    }

    public void setBucket(TimeSlot bucket) {
        this.bucket = bucket;
    }

    public void setDate(Date date) {
        this.date = date;
    }
    public int getIconResource()
    {
        return TaskInstance.getStatusIconRes(Task.TaskCategory.GENERIC, getStatus());
    }

    /**
     * Picks one of seven string resources from the completed, skipped and remaining counts.
     * Example: five tasks with two completed and one skipped leave 5 - 3 = 2 remaining; since
     * neither count is zero, the last branch formats "2", "1", "2".
     */
    public String describeBucketStatus(Context context)
    {
        String result;

        int completeCount = countCompleted();
        int skippedCount = countSkipped();

        int incompleteCount = getTaskCount() - (completeCount + skippedCount);

        // An empty group also lands here, because 0 equals 0, and it formats a remaining count of
        // "0".
        if (incompleteCount == getTaskCount())
        {
            // Not taken yet; discuss how much medication remains.
            result = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_remains, Integer.toString(incompleteCount));
        }
        else if (incompleteCount == 0)
        {
            // No medication left for the bucket; what of taken vs. not taken?
            if (completeCount == 0)
            {
                // None taken; all not taken.
                result = context.getString(R.string.wp_todo_medscoach_bucket_status_no_med_taken);
            }
            else if (skippedCount == 0)
            {
                // All taken; none remaining or not taken.
                result = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_taken);
            }
            else
            {
                // Some taken; some not taken; none remaining.
                result = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_nottaken, Integer.toString(completeCount), Integer.toString(skippedCount));
            }

        }
        else
        {
            // We are in the middle of bucket dosing, and so we will describe progress.
            if (completeCount == 0)
            {
                // Nothing taken yet, yet some meds not taken
                result = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_nottaken_and_remaining, Integer.toString(skippedCount), Integer.toString(incompleteCount));
            }
            else if (skippedCount == 0)
            {
                // Some medications taken, none not taken, but some remaining
                result = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_remaining, Integer.toString(completeCount), Integer.toString(incompleteCount));
            }
            else
            {
                // Some med taken, some not taken, and some remaining.
                result = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_nottaken_and_remaining, Integer.toString(completeCount), Integer.toString(skippedCount), Integer.toString(incompleteCount));
            }

        }


        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bucket, flags);
        dest.writeParcelable(details, flags);
        TodoDisplayHelper.writeDate(dest, date);
        // The flag order, actionable then flagged, must match the array indexes read in the Parcel
        // constructor.
        dest.writeBooleanArray(new boolean[]{actionable, flagged});
        dest.writeTypedList(tasks);
    }

    /**
     * Matches only another TaskGroup with an equal date and equal non-null buckets; member tasks
     * and details are not compared. This group's date must be non-null, since equals is called on
     * it.
     */
    @Override
    public boolean isSameTask(ToDoItem2 otherTask)
    {
        // To be the same group, both must be groups, on the same date, etc.
        boolean result = false;

        // Might not be another group.
        if (otherTask instanceof TaskGroup)
        {
            TaskGroup taskGroup2 = (TaskGroup)otherTask;

            // Must have the same date.
            if ((this.getDate().equals(taskGroup2.getDate())))
            {
                // A bucket must be specified in both.
                if (getBucket() != null && taskGroup2.getBucket() != null)
                {
                    // The buckets must be the same
                    result = getBucket().equals(taskGroup2.getBucket());
                }
            }
        }

        return result;
    }
}
