/*
 * Groups medication task instances so they can be shown as one entry with a shared title, detail
 * line, instruction and due date, plus a checked flag for selection. Each getter walks the task
 * list and keeps a value only when the tasks agree. When they differ, the title falls back to the
 * MDL name, the detail and the date become null, and hasMultipleTimes reports differing schedule
 * keys. getStatus derives the group's status from the superclass counts, and the Parcel form
 * appends the checked flag after the superclass state.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;

import java.util.Date;
import java.util.List;

public class MedicationGroup extends TaskGroup implements Parcelable {
    private boolean checked;

    public MedicationGroup() {
    }

    public MedicationGroup(TaskInstance task) {
        super(task);
    }

    private String formatMedication(Medication2 medication2, Context context) {
        // Uses the group's patient context, so the detail comparisons in getDetail depend on this
        // helper's output for each medication.
        String medicationDetail = TodoDisplayHelper.MedicationTextHelper.getMedicationSecondaryName(medication2, context, getPatientContext());

        return medicationDetail;
    }

    @Override
    public String describeStatus(Context context) {
        return TaskInstance.buildAccessibilityText(
                context,
                Task.TaskCategory.MAR,
                getStatus());
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean check) {
        checked = check;
    }

    public String getInstructions(Context context) {
        List<TaskInstance> tasks = getTasks();
        boolean isAntidote = false;
        // One anticoagulant medication among the tasks is enough to pick the anticoagulant
        // instruction; a null or empty list gets the plain one.
        if (tasks != null && tasks.size() > 0) {
            for (TaskInstance task : tasks) {
                if (task.getDetails().getMedication().isAnticoagOrder()) {
                    isAntidote = true;
                    break;
                }
            }
        }
        return context.getString(isAntidote ? R.string.wp_todo_medsgroup_instruction_anticoag : R.string.wp_todo_medsgroup_instruction);
    }

    public String getTitle(Context context) {
        String title = null;
        List<TaskInstance> tasks = getTasks();
        if (tasks != null && tasks.size() > 0) {
            Medication2 medication = tasks.get(0).getDetails().getMedication();
            // When schedule keys differ, the title is a reminder string built from the first
            // task's MDL name instead of a short name.
            if (hasMultipleTimes()) {
                title = context.getString(R.string.wp_todo_medsgroup_title_reminder, medication.getMdlName());
            } else {
                Medication2 med = tasks.get(0).getDetails().getMedication();
                title = med.getShortName();
                boolean sameShortName = true;
                // A null first short name skips the loop and falls through to the MDL name below.
                if (title != null) {
                    for (TaskInstance task : tasks) {
                        if (!title.equals(task.getDetails().getMedication().getShortName())) {
                            sameShortName = false;
                            break;
                        }
                    }
                }
                // Fall back to the MDL name when there is no common short name
                if (!sameShortName || title == null) {
                    title = med.getMdlName();
                }
            }
        }
        return title;
    }

    public String getDetail(Context context) {
        String detail = null;
        List<TaskInstance> tasks = getTasks();
        if (tasks != null && tasks.size() > 0) {
            detail = formatMedication(tasks.get(0).getDetails().getMedication(), context);
            boolean sameDetail = true;
            // A null first detail skips the comparison and is returned as null.
            if (detail != null) {
                for (TaskInstance task : tasks) {
                    if (!detail.equals(formatMedication(task.getDetails().getMedication(), context))) {
                        sameDetail = false;
                        break;
                    }
                }
            }
            // If any task's detail differs, the result is null rather than the first task's
            // detail.
            if (!sameDetail) {
                detail = null;
            }
        }
        return detail;
    }

    @Override
    public int getIconResource() {
        return TaskInstance.getStatusIconRes(
                Task.TaskCategory.MAR,
                getStatus());
    }

    @Override
    public Task.TaskCompletionStatus getStatus() {
        // COMPLETED needs every task counted as completed, SKIPPED every task counted as skipped;
        // a mix such as 3 tasks with 2 completed and 1 skipped stays INCOMPLETE. When getTaskCount
        // and countCompleted both return 0, the group reports COMPLETED.
        Task.TaskCompletionStatus status = Task.TaskCompletionStatus.INCOMPLETE;
        int completed = countCompleted();
        int skipped = countSkipped();
        int count = getTaskCount();
        if (count == completed) {
            status = Task.TaskCompletionStatus.COMPLETED;
        } else if (count == skipped) {
            status = Task.TaskCompletionStatus.SKIPPED;
        }
        return status;
    }

    public Date getScheduledDate() {
        Date date = null;
        List<TaskInstance> tasks = getTasks();
        if (tasks != null && tasks.size() > 0) {
            date = tasks.get(0).getDueDate();
            boolean sameDate = true;
            // A null first due date skips the check and is returned as null; any differing date
            // also gives null.
            if (date != null) {
                for (TaskInstance task : tasks) {
                    if (!date.equals(task.getDueDate())) {
                        sameDate = false;
                        break;
                    }
                }
            }
            if (!sameDate) {
                date = null;
            }
        }
        return date;
    }

    public boolean hasMultipleTimes() {
        List<TaskInstance> tasks = getTasks();
        if (tasks != null && tasks.size() > 0) {
            // A null key on the first task makes the first loop pass return true, so such a group
            // always counts as having multiple times.
            String scheduleKey = tasks.get(0).getDetails().getScheduleKey();
            for (TaskInstance task : tasks) {
                if (scheduleKey == null || !scheduleKey.equals(task.getDetails().getScheduleKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass state, matching the read order in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{checked});
    }

    public MedicationGroup(Parcel in) {
        super(in);
        boolean[] bool = new boolean[1];
        in.readBooleanArray(bool);
        checked = bool[0];
    }

    public static final Creator<MedicationGroup> CREATOR = new Creator<MedicationGroup>() {
        @Override
        public MedicationGroup createFromParcel(Parcel in) {
            return new MedicationGroup(in);
        }

        @Override
        public MedicationGroup[] newArray(int size) {
            return new MedicationGroup[size];
        }
    };
}
