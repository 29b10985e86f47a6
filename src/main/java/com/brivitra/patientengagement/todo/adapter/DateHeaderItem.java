/*
 * Wraps a date and a text label as a list item that always reports itself as a header. It is never
 * completed, skipped, overdue or actionable, and it never matches another item as the same task.
 */
package com.brivitra.patientengagement.todo.adapter;

import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.ToDoItem2;

import java.util.Date;

/** Header item holding a date and its label. */
public class DateHeaderItem extends BindOptions.OrderDetail implements ToDoItem2 {
    private Date date;
    private String label;

    private DateHeaderItem(Date date, String label) {
        this.date = date;
        this.label = label;
    }

    public static DateHeaderItem create(Date startDate, String monthLabel) {
        return new DateHeaderItem(startDate, monthLabel);
    }

    public String getLabel() { return this.label; }

    @Override
    public boolean isSameTask(ToDoItem2 item) {
        // Headers never count as the same task, not even when compared with another header for the
        // same date.
        return false;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public Date getDate() {
        return this.date;
    }

    @Override
    public int getSortOrder() {
        // Integer.MAX_VALUE is the largest possible int, so no other item can report a higher sort
        // order than a header.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean isSkipped() { return false; }

    @Override
    public boolean isOverdue() {
        return false;
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public ToDoItem2 getToDoItem() {
        // The header acts as its own to-do item, so callers that unwrap items get the header back
        // unchanged.
        return this;
    }
}
