/*
 * Holds one fixed date as a to-do list item and offers a static helper that turns any date into a
 * short display label.
 */
package com.brivitra.patientengagement.todo.adapter;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoItem2;

import java.util.Date;

/**
 * Item holding a date, with a helper for its display label.
 */
public class DateLabelItem implements ToDoItem2 {
    private final Date date;

    private DateLabelItem(Date date) {
        this.date = date;
    }

    public static DateLabelItem create(Date startDate) {
        return new DateLabelItem(startDate);
    }

    @Override
    public boolean isSameTask(ToDoItem2 item) {
        // Never matches any item as the same task.
        return false;
    }

    /**
     * Checks today first and then tomorrow, returning the matching localized string; any other
     * date falls through to DateUtil's medium date format.
     */
    public static String getDateLabel(Context context, Date d) {
        if (DateUtil.isToday(d)) {
            return context.getString(R.string.wp_today);
        } else if (DateUtil.isTomorrow(d)) {
            return context.getString(R.string.wp_tomorrow);
        } else {
            return DateUtil.dateToString(context, d, DateUtil.DateFormatType.MEDIUM);
        }
    }

    public Date getDate() {
        return date;
    }
}
