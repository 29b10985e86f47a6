/*
 * Puts a DatePicker into an alert dialog and passes its date changes on to one caller listener
 * through this builder. The picker itself enforces the minimum and maximum, which are given as
 * Calendar instants. Both setDate and setOnDateChangedListener register this builder as the
 * picker's listener.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

/**
 * Builds a dialog that holds a date picker, optionally kept within a minimum or maximum date.
 */
public class DatePickerDialogBuilder extends AlertDialog.Builder implements DatePicker.OnDateChangedListener
{
    private final DatePicker datePicker;
    private DatePicker.OnDateChangedListener dateChangedListener;

    public DatePickerDialogBuilder(Context context)
    {
        super(context);
        datePicker = new DatePicker(context);
        setView(datePicker);
    }

    /**
     * Sets the date the picker shows.
     */
    public DatePickerDialogBuilder setDate(Calendar date)
    {
        // Calendar.MONTH is zero-based, as DatePicker expects, so it passes unchanged; init also
        // makes this builder the picker's listener.
        datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), this);
        return this;
    }

    /**
     * Sets the listener told of each date the user picks.
     */
    public DatePickerDialogBuilder setOnDateChangedListener(DatePicker.OnDateChangedListener listener)
    {
        dateChangedListener = listener;
        datePicker.setOnDateChangedListener(this);
        return this;
    }

    /**
     * Keeps the picker at or after the given date.
     */
    public DatePickerDialogBuilder setMinDate(Calendar date)
    {
        // Only the Calendar's instant in milliseconds is used.
        datePicker.setMinDate(date.getTimeInMillis());
        return this;
    }

    /**
     * Keeps the picker at or before the given date.
     */
    public DatePickerDialogBuilder setMaxDate(Calendar date)
    {
        datePicker.setMaxDate(date.getTimeInMillis());
        return this;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // Without a listener, changes are ignored, e.g. when only setDate was called.
        if (dateChangedListener != null)
        {
            dateChangedListener.onDateChanged(view, year, monthOfYear, dayOfMonth);
        }
    }
}
