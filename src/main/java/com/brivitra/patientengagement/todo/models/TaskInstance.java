package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Random;

public class TaskInstance implements Parcelable, ToDoItem2 {


    public static final Parcelable.Creator<TaskInstance> CREATOR = new Parcelable.Creator<TaskInstance>() {
        @Override
        public TaskInstance createFromParcel(Parcel source) {
            return new TaskInstance(source);
        }

        @Override
        public TaskInstance[] newArray(int size) {
            return new TaskInstance[size];
        }
    };

    @SerializedName("GroupID")
    private String groupId;

    @SerializedName("TaskInstant")
    private String instant;

    @SerializedName("IsActionable")
    private boolean actionable;

    @SerializedName("ProgressValue")
    private String progress;

    @SerializedName("Bucket")
    private TimeSlot bucket;

    /**
     * Stored as a Category whose integer value is the TaskCompletionStatus code; getStatus and
     * setStatus convert between the two.
     */
    @SerializedName("TaskStatus")
    private Category status;

    @SerializedName("DueTime")
    private Date dueTime;

    /**
     * These fields have no SerializedName and are set through setters; patientContext must be set
     * before isActionableNow can return true.
     */
    private TaskDetails details;
    private PatientContext patientContext;
    private boolean pinned;
    private boolean viewed;
    /**
     * Both bounds default to the device's current zone until setTimeBounds replaces them;
     * getDueDate and getScheduledDate depend on them.
     */
    private TimeZoneOption startBound = TodoDisplayHelper.nowInDeviceZone();
    private TimeZoneOption endBound = TodoDisplayHelper.nowInDeviceZone();


    public TaskInstance() {}

    /**
     * Reads in the order writeToParcel writes. Patient context, viewed flag and time bounds are
     * not in the parcel, so a rebuilt instance has no context (and is not actionable now), viewed
     * false, and default bounds.
     */
    public TaskInstance(Parcel in) {
        details = in.readParcelable(TaskDetails.class.getClassLoader());
        // The value read here is what writeToParcel wrote from getDueDate(), the already converted
        // date, and it is stored as the raw due time.
        setDueTime(TodoDisplayHelper.readDate(in));
        instant = in.readString();
        groupId = in.readString();
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        actionable = flags[0];
        pinned = flags[1];
        bucket = in.readParcelable(TimeSlot.class.getClassLoader());
        // Builds a fresh Category to hold the status code read from the parcel, which is written
        // as an int.
        status = new Category();
        status.setValue(in.readInt());
        progress = in.readString();
    }

    /**
     * Maps each known category to its watermark drawable; GENERIC and any unlisted category share
     * the generic watermark.
     */
    public static int getWatermarkRes(Task.TaskCategory category)
    {
        int result;

        switch (category)
        {
            case EDUCATION:
                result = R.drawable.education_task_watermark;
                break;

            case FLOWSHEET:
                result = R.drawable.flowsheet_task_watermark;
                break;

            case QUESTIONNAIRE:
                result = R.drawable.questionnaire_task_watermark;
                break;

            case MAR:
                result = R.drawable.medication_task_watermark;
                break;

            case GENERIC:
            default:
                result = R.drawable.generic_task_watermark;
                break;
        }

        return result;
    }
    public static int getStatusIconRes(Task.TaskCategory category, Task.TaskCompletionStatus status)
    {
        return getStatusIconResFor(category, status, null);
    }

    /**
     * For every listed category, only COMPLETED gets the completed icon, so SKIPPED and INCOMPLETE
     * both show the not-done icon; other categories get 0, meaning no icon.
     */
    public static int getStatusIconResFor(Task.TaskCategory category, Task.TaskCompletionStatus status, @Nullable EducationPoint.EducationStatus educationType)
    {
        int result;

        switch(category) {
            case EDUCATION:
            case FLOWSHEET:
            case QUESTIONNAIRE:
            case MAR:
            case GENERIC:
                if (status == Task.TaskCompletionStatus.COMPLETED)
                {
                    result = R.drawable.wp_icon_completed_task;
                }
                else
                {
                    result = R.drawable.wp_icon_not_done;
                }
                break;

            default:
                result = 0;
                break;
        }

        return result;
    }

    /**
     * Returns 0, meaning no color resource, for INCOMPLETE or any other unlisted status.
     */
    public static int getStatusColorRes(Task.TaskCompletionStatus status)
    {
        int result;

        switch (status)
        {
            case COMPLETED:
                result = R.color.wp_todo_completed_task_color;
                break;
            case SKIPPED:
                result = R.color.wp_todo_skipped_task_color;
                break;
            case INCOMPLETE:
            default:
                result = 0;
                break;
        }

        return result;
    }
    /**
     * Finished tasks (completed or skipped) get an undo icon, and incomplete actionable tasks get
     * a cancel icon, but only in the MAR and GENERIC categories. Every other combination returns
     * 0. isUndoable follows the same rules when passed isActionableNow().
     */
    public static int getUndoIconRes(boolean actionable, Task.TaskCompletionStatus status, Task.TaskCategory category)
    {
        int result;

        if (status == Task.TaskCompletionStatus.COMPLETED || status == Task.TaskCompletionStatus.SKIPPED) {
            // Task is eligible to 'undo' this status; choose the correct icon for it.
            switch (category) {
                case MAR:
                case GENERIC:
                    result = R.drawable.wp_icon_undo;
                    break;

                case EDUCATION:
                case FLOWSHEET:
                case QUESTIONNAIRE:
                default:
                    result = 0;
                    break;
            }
        }
        else if (actionable)
        {
            // It is incomplete, but actionable; choose the correct icon for the 'negative' action.
            switch (category) {
                case MAR:
                case GENERIC:
                    result = R.drawable.wp_icon_cancel;
                    break;

                case EDUCATION:
                case FLOWSHEET:
                case QUESTIONNAIRE:
                default:
                    result = 0;
                    break;
            }
        }
        else
        {
            // Task has no action to take now, and therefore, has no icon to be set.
            result = 0;
        }

        return result;

    }

    public static String buildAccessibilityText(Context context, Task.TaskCategory category, Task.TaskCompletionStatus status)
    {
        return null;
    }
    /**
     * Only GENERIC and MAR tasks have a confirm icon; 0 means none.
     */
    public static int getConfirmIconRes(Task.TaskCategory category)
    {
        int result;

        if (category == Task.TaskCategory.GENERIC || category == Task.TaskCategory.MAR)
        {
            result = R.drawable.wp_icon_confirm;
        }
        else
        {
            result = 0;
        }

        return result;

    }
    public static int getBackgroundColorRes(Task.TaskCategory category, Task.TaskCompletionStatus status, @Nullable EducationPoint.EducationStatus educationType)
    {
        return R.color.wp_Transparent;
    }
    /**
     * Mirrors getStatusColorRes, but with text colors: INCOMPLETE and unlisted statuses return 0.
     */
    public static int getStatusTextColorRes(Task.TaskCompletionStatus status)
    {
        int result;

        switch (status)
        {
            case COMPLETED:
                result = R.color.wp_todo_completed_task_text_color;
                break;
            case SKIPPED:
                result = R.color.wp_todo_skipped_task_text_color;
                break;
            case INCOMPLETE:
            default:
                result = 0;
                break;
        }

        return result;
    }
    /**
     * Only INCOMPLETE gets the positive button color; every other status, null included, returns
     * 0.
     */
    public static int getButtonColorRes(Task.TaskCompletionStatus status)
    {
        int result = 0;

        if (status == Task.TaskCompletionStatus.INCOMPLETE)
        {
            result = R.color.wp_button_positive;
        }

        return result;
    }
    /**
     * Finished statuses share the undo icon color, and INCOMPLETE uses the negative button color,
     * which pairs with the cancel icon from getUndoIconRes.
     */
    public static int getUndoIconColorRes(Task.TaskCompletionStatus status)
    {
        int result;

        switch (status)
        {
            case SKIPPED:
            case COMPLETED:
                result = R.color.wp_todo_undo_icon_color;
                break;
            case INCOMPLETE:
                result = R.color.wp_button_negative;
                break;
            default:
                result = 0;
                break;
        }

        return result;
    }

    public PatientContext getPatientContext() {
        return this.patientContext;
    }

    public String getDisplayText(Context context)
    {
        return null;
    }

    public void setPatientContext(PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    public void setDetails(TaskDetails details) {
        this.details = details;
    }

    /**
     * Splits the settings into the two bounds: the notification zone becomes startBound and the
     * server zone becomes endBound; getTimeBounds rebuilds them in that pairing.
     */
    public void setTimeBounds(TimeZoneSettings bounds) {
        startBound = bounds.getNotificationTimeZone();
        endBound = bounds.getServerTimeZone();
    }

    public TimeZoneSettings getTimeBounds() {
        return new TimeZoneSettings(startBound, endBound);
    }

    public void setDueTime(Date dueTime) {
        this.dueTime = dueTime;
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    /**
     * Matches only another TaskInstance with an equal converted due date, an equal instant string
     * and equal task ids in both details. getDueDate() and instant on this side must be non-null,
     * since equals is called on them.
     */
    @Override
    public boolean isSameTask(ToDoItem2 taskInstance2)
    {
        boolean result = false;
        if (taskInstance2 instanceof TaskInstance) {
            TaskInstance taskInstance = (TaskInstance)taskInstance2;
            if (getDueDate().equals(taskInstance.getDueDate())
                && instant.equals(taskInstance.instant)
                && details != null && taskInstance.details != null
                    && details.getTaskId().equals(taskInstance.details.getTaskId()))
            {
                result = true;
            }
        }

        return result;

    }

    public TaskDetails getDetails() {
        return this.details;
    }

    public Date getDueDate() {
        // Converts the raw due time to device time for this slot, passing the server-zone bound
        // (endBound) before the notification-zone bound (startBound).
        return TodoDisplayHelper.convertToDeviceTime(dueTime, getBucket(), endBound, startBound);
    }
    public Date getScheduledDate() {
        // Computes the same value as getDueDate from the same arguments.
        return TodoDisplayHelper.convertToDeviceTime(dueTime, getBucket(), endBound, startBound);
    }

    public String getInstant() {
        return this.instant;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public Task.TaskCompletionStatus getStatus() {
        // Status must have been set, by Gson, the parcel or setStatus, before this is called,
        // because getValue is called on it.
        return Task.TaskCompletionStatus.fromLongValue(status.getValue());
    }

    public String getProgress() {
        return this.progress;
    }

    public boolean isActionableNow() {
        boolean result;

        if (patientContext == null) {
            result = false;
        } else if (TodoDisplayHelper.canActOnAssignedTasks(patientContext)){
            result = actionable;
        } else
        {
            result = false;
        }

        return result;
    }

    public boolean isCompletable()
    {
        // Can the current task be completed?  (Only if it is actionable now, and a med or generic task.)
        return isActionableNow() && (getCategory() == Task.TaskCategory.GENERIC || getCategory() == Task.TaskCategory.MAR);
    }
    public boolean isPinned() {
        return pinned;
    }

    public boolean isViewed() {
        return viewed;
    }


    /**
     * True for a finished GENERIC or MAR task, or for an incomplete one that is actionable now;
     * this matches the non-zero cases of getUndoIconRes.
     */
    public boolean isUndoable() {
        boolean result = false;

        if (getStatus() == Task.TaskCompletionStatus.COMPLETED || getStatus() == Task.TaskCompletionStatus.SKIPPED) {
            if (getCategory() == Task.TaskCategory.GENERIC || getCategory() == Task.TaskCategory.MAR) {
                result = true;
            }
        }
        else if (isActionableNow())
        {
            // Incomplete task. Undoable only if actionable and of the right type (generic or MAR)
            if (getCategory() == Task.TaskCategory.GENERIC || getCategory() == Task.TaskCategory.MAR) {
                result = true;
            }
        }
        return result;
    }

    public Task.TaskCategory getCategory() {
        // Details must be set, because category is read through them; the same holds for
        // isCompletable and isUndoable.
        return details.getCategory();
    }

    public TimeSlot getBucket() {
        return bucket;
    }

    /**
     * Null when there are no details or no linked education point.
     */
    public String getAttachmentId() {
        String result = null;
        if (details != null) {
            if (details.getEducation() != null) {
                result = details.getEducation().getId();
            }
        }
        return result;
    }

    public EducationPoint.EducationStatus getEducationType() {

        // Falls back to GENERIC when details or the education point are missing.
        EducationPoint.EducationStatus result = EducationPoint.EducationStatus.GENERIC;

        if (details != null) {
            if (details.getEducation() != null) {
                result = details.getEducation().getStatus();
            }
        }


        return result;
    }
    public String getSecondaryText(Context context) {
        return null;
    }

    public String getEducationStatusText(Context context)
    {
        // Completed educational tasks describe their outcome; other tasks show their subtitle
        String result = null;

        // A completed education task whose education status is neither QUESTIONS nor UNDERSTAND
        // returns null here, not the subtitle.
        if (this.getCategory() == Task.TaskCategory.EDUCATION && getStatus() == Task.TaskCompletionStatus.COMPLETED) {

            // Status based on type of education completed.
            if (getEducationType() == EducationPoint.EducationStatus.QUESTIONS) {
                result = context.getString(R.string.wp_todo_education_status_questions);
            } else if (getEducationType() == EducationPoint.EducationStatus.UNDERSTAND) {
                result = context.getString(R.string.wp_todo_education_status_understanding);
            }
        }
        else
        {
            // Every other task shows its subtitle, so details must be non-null here.
            result = details.getSubtitle();
        }

        return result;
    }
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    /**
     * Seeds Random with the hash of task id, instant and suffix, so one occurrence always picks
     * the same image while different occurrences vary. Example: with four names, nextInt(4) gives
     * an index from 0 to 3, and the result is that name, an underscore and the suffix. The result
     * is an empty string when the extras, names or suffix are absent; details must be non-null.
     */
    public String getRandomizedImageName() {
        String imageName = "";
        if (details.getExtras() != null &&
                details.getExtras().getImageNames() != null &&
                details.getExtras().getImageNames().size() > 0 &&
                details.getExtras().getImageSuffix() != null) {
            List<String> images = details.getExtras().getImageNames();
            String suffix = details.getExtras().getImageSuffix();
            String seed = details.getTaskId() + getInstant() + suffix;
            Random rng = new Random(seed.hashCode());
            int index = rng.nextInt(images.size());
            imageName = images.get(index) + "_" + suffix;
        }

        return imageName;
    }

    public boolean isDueInPast() {
        // Uses the start of the due day, so a task due earlier today is not treated as past.
        return DateUtil.isDateInPast(DateUtil.getBeginningOfDay(getDueDate()));
    }

    public boolean isDoneOrSkipped() {
        // Gives the same result as isFinished.
        return (isSkipped()) || (getStatus() == Task.TaskCompletionStatus.COMPLETED);
    }

    public boolean isSkipped() {
        return (getStatus() == Task.TaskCompletionStatus.SKIPPED);
    }


    public boolean isFinished() {
        return ((getStatus() == Task.TaskCompletionStatus.COMPLETED) || (getStatus() == Task.TaskCompletionStatus.SKIPPED));
    }
    public boolean isDueSoon() {
        // True when the scheduled date is not before tomorrow, as judged by DateUtil.
        return !DateUtil.isDateBeforeTomorrow(getScheduledDate());
    }


    @Override
    public int describeContents() {
        return 0;

    }

    /**
     * Write order must match the Parcel constructor. Patient context, viewed flag and time bounds
     * are left out, and status must be non-null, since getValue is called on it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(details, flags);
        TodoDisplayHelper.writeDate(dest, getDueDate());
        dest.writeString(instant);
        dest.writeString(groupId);
        dest.writeBooleanArray(new boolean[]{actionable, pinned});
        dest.writeParcelable(bucket, flags);
        dest.writeInt(status.getValue());
        dest.writeString(progress);
    }

    /**
     * A null status is stored as INCOMPLETE. Each call makes a new Category rather than changing
     * the existing one, so a Category object that was shared elsewhere is left unchanged.
     */
    public void setStatus(
            Task.TaskCompletionStatus newStatus) {

        if (newStatus == null)
        {
            status = new Category();
            status.setValue((int)Task.TaskCompletionStatus.INCOMPLETE.getLongValue());
        }
        else
        {
            status = new Category();
            status.setValue((int)newStatus.getLongValue());
        }
    }

    @Override
    public boolean equals(Object obj) {
        return isSameTask(obj instanceof ToDoItem2 ? (ToDoItem2) obj : null);
    }
}
