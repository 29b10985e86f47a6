package com.brivitra.patientengagement.todo.models;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ToDoItem implements ToDoItem2, Comparable {
    public enum ToDoStatus {UNKNOWN, OVERDUE, DUE, DUE_SOON, POSTPONED, NOT_DUE, ADDRESSED, COMPLETED, AGED_OUT, EXCLUDED, PENDING}

    @SerializedName("TopicId")
    private String topicId;
    @SerializedName("Name")
    private String name;
    @SerializedName("LastDoneDate")
    private Date lastDoneDate;
    @SerializedName("PostponedDate")
    private Date postponedDate;
    @SerializedName("DueDate")
    private Date dueDate;
    @SerializedName("Status")
    private String statusKey;
    @SerializedName("StatusText")
    private String statusText;
    @SerializedName("DueDateOverride")
    private String dueDateOverride;
    @SerializedName("PriorityKey")
    private int priorityKey;
    @SerializedName("UpdateInformation")
    private UpdateInfo updateInfo;
    @SerializedName("HasScheduledOrder")
    private Boolean hasScheduledOrder;
    @SerializedName("SchedReasonForVisitId")
    private String schedReasonForVisitId;
    @SerializedName("SchedAppointmentDate")
    private Date schedAppointmentDate;

    /**
     * Cache for getStatus; it stays null until the first call fills it.
     */
    private ToDoStatus status;


    /**
     * Returns false for every argument, so this method never reports two items as the same task.
     */
    @Override
    public boolean isSameTask(ToDoItem2 other) {
        return false;
    }


    @Override
    public int compareTo(@NonNull Object another) {
        return comparePriority((ToDoItem)another);
    }

    /**
     * Subtraction is negative when this item has the lower key; for example, keys 2 and 5 give -3,
     * so this item sorts first.
     */
    public int comparePriority(@NonNull ToDoItem another) {
        return priorityKey - another.priorityKey;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getName() {
        return name;
    }

    public Date getLastDoneDate() {
        return lastDoneDate;
    }

    public Date getPostponedDate() {
        return postponedDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getDueDateOverride() {
        return dueDateOverride;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    @SuppressWarnings("UnnecessaryDefaultInEnumSwitch")
    public ToDoStatus getStatus() {
        // Maintain a cached value because the updateInfo trumps anything
        if (updateInfo != null && updateInfo.isUpdatePending()) {
            status = ToDoStatus.PENDING;
        }

        // Once set, status is not recomputed from statusKey. A null key is treated as empty and
        // maps to UNKNOWN, and PENDING set above stays even if the update later stops being
        // pending.
        if (status == null) {
            switch (statusKey == null ? "" : statusKey) {
                case "100_OVERDUE":
                    status = ToDoStatus.OVERDUE;
                    break;
                case "200_DUE":
                    status = ToDoStatus.DUE;
                    break;
                case "300_DUESOON":
                    status = ToDoStatus.DUE_SOON;
                    break;
                case "400_POSTPONED":
                    status = ToDoStatus.POSTPONED;
                    break;
                case "500_NOTDUE":
                    status = ToDoStatus.NOT_DUE;
                    break;
                case "600_ADDRESSED":
                    status = ToDoStatus.ADDRESSED;
                    break;
                case "700_SATISFIED":
                    status =ToDoStatus.COMPLETED;
                    break;
                case "800_AGED_OUT":
                    status =ToDoStatus.AGED_OUT;
                    break;
                case "900_EXCLUDED":
                    status =ToDoStatus.EXCLUDED;
                    break;
                default:
                    status = ToDoStatus.UNKNOWN;
                    break;
            }
        }

        return status;
    }

    /**
     * True only for DUE, DUE_SOON and OVERDUE; postponed, pending and every other status count as
     * not due.
     */
    public boolean isDue() {
        switch (getStatus()) {
            case DUE:
            case DUE_SOON:
            case OVERDUE:
                return true;
            default:
                return false;
        }
    }

    public boolean hasScheduledOrder() {
        // A value missing from JSON leaves the Boolean null, which reads as false.
        return hasScheduledOrder != null ? hasScheduledOrder : false;
    }

    public Date getEffectiveDueDate() {
        // A postponed date takes the place of the original due date when one is present.
        return postponedDate != null ? postponedDate : dueDate;
    }

    public String getSchedReasonForVisitId() {
        // Null or blank ids become an empty string, which canCancelSchedule treats as nothing to
        // cancel.
        return StringUtils.isNullOrWhiteSpace(schedReasonForVisitId) ? "" : schedReasonForVisitId;
    }

    /**
     * Checks run in order and stop at the first failure: an existing appointment, a pending
     * status, the organization feature, then the schedule right.
     */
    public boolean canSchedule(PatientContext patientContext) {
        if (hasAppointment()) {
            return false;
        }

        if (getStatus() == ToDoStatus.PENDING) {
            return false;
        }

        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.HM_SCHEDULING)) {
            return false;
        }

        if (!TodoDisplayHelper.hasHealthReminderScheduleRight(patientContext)) {
            return false;
        }

        return true;
    }

    /**
     * Shares the first three checks with canSchedule, then requires canMakeAppointment and a
     * non-blank reason-for-visit id.
     */
    public boolean canCancelSchedule(PatientContext patientContext) {
        if (hasAppointment()) {
            return false;
        }

        if (getStatus() == ToDoStatus.PENDING) {
            return false;
        }
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.HM_SCHEDULING)) {
            return false;
        }
        if (!TodoDisplayHelper.canMakeAppointment(patientContext)) {
            return false;
        }
        return !getSchedReasonForVisitId().isEmpty();
    }

    public boolean hasAppointment() {
        return schedAppointmentDate != null;
    }

    public Date getSchedAppointmentDate() {
        return schedAppointmentDate;
    }
}
