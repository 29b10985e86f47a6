/*
 * Carries total, completed and remaining task counts as a list item for a progress row; the counts
 * are set once by the constructor and only read afterwards.
 */
package com.brivitra.patientengagement.todo.adapter;

import com.brivitra.patientengagement.todo.models.ToDoItem2;

public class TaskProgressItem implements ToDoItem2 {
    private int totalCount;
    private int completedCount;
    private int remainingCount;

    /**
     * Leaves all three counts at zero and is visible only within this package.
     */
    TaskProgressItem() {

    }

    public TaskProgressItem(int totalCount, int completedCount, int remainingCount) {
        this.totalCount = totalCount;
        this.completedCount = completedCount;
        this.remainingCount = remainingCount;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    @Override
    public boolean isSameTask(ToDoItem2 item) {
        // Any two progress items match as the same task whatever their counts.
        return item instanceof TaskProgressItem;
    }

    public int getCompletedCount() {
        return this.completedCount;
    }

    public int getRemainingCount() {
        return this.remainingCount;
    }
}
