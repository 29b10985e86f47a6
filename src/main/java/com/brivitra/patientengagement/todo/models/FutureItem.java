/*
 * Stands in the to-do list for the items of one later day, shown as a single counted row.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.brivitra.patientengagement.todo.R;

import java.util.Date;

/**
 * A collapsed row standing for all the items of one later day. Tapping it expands the day.
 */
public class FutureItem implements ToDoItem2 {
    private final Date day;
    private final int count;

    public FutureItem(Date day, int count) {
        this.day = day;
        this.count = count;
    }

    public Date getDay() {
        return day;
    }

    public int getCount() {
        return count;
    }

    /**
     * The text of the row, such as "3 more items".
     */
    public String getDisplayText(Context context) {
        // The count both picks the plural form and fills in the number, so 1 uses the singular
        // form and 3 the plural.
        return context.getResources().getQuantityString(R.plurals.wp_todo_future_item_count, count, count);
    }

    @Override
    public boolean isSameTask(ToDoItem2 other) {
        // Only the day is compared, so a row whose count changed from 2 to 3 is still the same
        // row.
        return other instanceof FutureItem && day.equals(((FutureItem) other).day);
    }
}
