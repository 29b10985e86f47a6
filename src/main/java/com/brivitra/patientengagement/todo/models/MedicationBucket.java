/*
 * Extends TaskGroup so that a bucket counts its own task instances and also a list of nested
 * MedicationGroup entries, with each group counting as one item. Every counter first takes the
 * superclass result for the direct tasks and then adds one for each qualifying group.
 * describeBucketStatus combines those counts into a localized summary string. The Parcel form
 * writes the superclass state first and the group list after it, and the Parcel constructor reads
 * them back in that same order.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;

import java.util.ArrayList;
import java.util.List;

public class MedicationBucket extends TaskGroup implements Parcelable {

    /**
     * Nested groups; each adds exactly one to the totals, however many tasks it holds.
     */
    private List<MedicationGroup> medicationGroups = new ArrayList<>();


    public MedicationBucket() {
    }

    /**
     * Constructor.
     * @param task  The TaskInstance that defines the MedicationBucket.
     */
    public MedicationBucket(TaskInstance task) {
        super(task);
    }

    /**
     * The count is the number of incomplete medication instances and
     * unfinished groups, limited to actionable groups if requested.
     * @return Number of incomplete items
     */
    @Override
    public int countIncomplete(boolean actionableOnly) {
        int taskCount = super.countIncomplete(actionableOnly);
        // A group adds one when it is not finished, and when actionableOnly is true it must also
        // be actionable.
        for (TaskGroup group : getGroups()) {
            if (!group.isFinished() && (!actionableOnly || group.isActionable())) {
                taskCount++;
            }
        }
        return taskCount;
    }

    @Override
    public String describeStatus(Context context) {
        // The text comes from the MAR category and the status that getStatus returns for this
        // bucket.
        return TaskInstance.buildAccessibilityText(
                context,
                Task.TaskCategory.MAR,
                getStatus());
    }

    public List<MedicationGroup> getGroups() {
        return medicationGroups;
    }

    /**
     * Assigns the other bucket's task and group references instead of copying them, so later
     * changes to those collections through either bucket appear in both.
     */
    public void copyFrom(MedicationBucket otherMedBucket) {
        this.tasks = otherMedBucket.tasks;
        this.medicationGroups = otherMedBucket.medicationGroups;
    }

    public void addGroup(MedicationGroup medicationGroup){
        medicationGroups.add(medicationGroup);
    }

    @Override
    public int getTaskCount(){
        // Direct tasks plus one per group; for example, 3 tasks and 2 groups give 5.
        return super.getTaskCount() + getGroups().size();
    }

    @Override
    public String describeBucketStatus(Context context){
        String bucketStatus;
        // Example: with 5 items, 2 completed and 1 skipped, remain is 5 - 3 = 2, so the taken,
        // not-taken and remaining string is filled with 2, 1 and 2.
        int completed = countCompleted();
        int notTaken = countSkipped();
        int allMed = getTaskCount();
        int remain = allMed - (completed + notTaken);
        // This branch is tested before remain == 0, so an empty bucket with 0 items lands here and
        // reports 0 remaining.
        if(remain == allMed){
            bucketStatus = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_remains, Integer.toString(remain));
        } else if (remain == 0) {
            // Here every item is either completed or skipped; this first case means all were
            // skipped.
            if(completed == 0){
                bucketStatus = context.getString(R.string.wp_todo_medscoach_bucket_status_no_med_taken);
            }else if (notTaken == 0){
                bucketStatus = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_taken);
            }else{
                bucketStatus =  context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_nottaken,  Integer.toString(completed), Integer.toString(notTaken));
            }

        } else {
            if(completed == 0){
                bucketStatus = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_nottaken_and_remaining,  Integer.toString(notTaken), Integer.toString(remain));
            }else if(notTaken == 0){
                bucketStatus = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_remaining,  Integer.toString(completed), Integer.toString(remain));
            }else{
                bucketStatus =  context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_nottaken_and_remaining,  Integer.toString(completed), Integer.toString(notTaken), Integer.toString(remain));
            }
        }
        return bucketStatus;
    }

    @Override
    public int countCompleted() {
        int completedCount = super.countCompleted();
        for (MedicationGroup group : medicationGroups) {
            // A group adds one only when its status is COMPLETED; skipped and incomplete groups
            // add nothing to this count.
            switch (group.getStatus()) {
                case COMPLETED:
                    completedCount++;
                    break;
                case SKIPPED:
                case INCOMPLETE:
                default:
                    break;
            }
        }
        return completedCount;
    }

    @Override
    public int countSkipped() {
        int skipCount = super.countSkipped();
        // Mirrors countCompleted: a group adds one only when its status is SKIPPED.
        for (MedicationGroup group : medicationGroups) {
            switch (group.getStatus()) {
                case SKIPPED:
                    skipCount++;
                    break;
                case COMPLETED:
                case INCOMPLETE:
                default:
                    break;
            }
        }
        return skipCount;
    }

    @Override
    public int countActionableIncomplete() {
        int taskCount = super.countActionableIncomplete();
        for (TaskGroup group : getGroups()) {
            // Same rule as countIncomplete(true): only actionable, unfinished groups add one.
            if (group.isActionable() && !group.isFinished()) {
                taskCount++;
            }
        }
        return taskCount;
    }

    @Override
    public int getIconResource() {
        return TaskInstance.getStatusIconRes(
                Task.TaskCategory.MAR,
                getStatus());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Superclass state must come first, because super(in) reads it first in the Parcel
        // constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeTypedList(medicationGroups);
    }

    public MedicationBucket(Parcel in) {
        super(in);
        // Reads into the list already created by the field initializer.
        in.readTypedList(medicationGroups, MedicationGroup.CREATOR);
    }

    public static final Creator<MedicationBucket> CREATOR = new Creator<MedicationBucket>() {
        @Override
        public MedicationBucket createFromParcel(Parcel in) {
            return new MedicationBucket(in);
        }

        @Override
        public MedicationBucket[] newArray(int size) {
            return new MedicationBucket[size];
        }
    };
}
