/*
 * Wraps a TimePicker in an alert dialog and uses 24-hour display when the device setting does.
 * Times are compared as minutes since midnight. Every change the picker reports is clamped into
 * the optional minimum and maximum, pushed back into the picker if it moved, and then passed on to
 * the caller's listener. Setting a bound also clamps the time already shown.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds a dialog that holds a time picker, optionally kept within a minimum or maximum time.
 */
public class AlertDialogBuilder extends AlertDialog.Builder implements TimePicker.OnTimeChangedListener
{
    private final TimePicker timePicker;
    private TimePicker.OnTimeChangedListener timeChangedListener;
    /**
     * -1 means no bound; a set bound falls from 0 to 1439.
     */
    private int minMinutes = -1;
    private int maxMinutes = -1;
    private boolean adjusting;

    public AlertDialogBuilder(Context context)
    {
        super(context);
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        timePicker.setOnTimeChangedListener(this);
        setView(timePicker);
    }

    /**
     * Sets the time the picker shows.
     */
    public AlertDialogBuilder setTime(int hourOfDay, int minute)
    {
        timePicker.setHour(hourOfDay);
        timePicker.setMinute(minute);
        return this;
    }

    /**
     * Sets the listener told of each time the user picks.
     */
    public AlertDialogBuilder setOnTimeChangedListener(TimePicker.OnTimeChangedListener listener)
    {
        timeChangedListener = listener;
        return this;
    }

    /**
     * Keeps the picker at or after the given time.
     */
    public AlertDialogBuilder setMinTime(int hourOfDay, int minute)
    {
        minMinutes = hourOfDay * 60 + minute;
        // Clamps the time already shown, e.g. a minimum of 9:30 gives 570, so a picker at 9:10
        // (550) moves to 9:30; a listener set earlier is told of the move.
        onTimeChanged(timePicker, timePicker.getHour(), timePicker.getMinute());
        return this;
    }

    /**
     * Keeps the picker at or before the given time.
     */
    public AlertDialogBuilder setMaxTime(int hourOfDay, int minute)
    {
        maxMinutes = hourOfDay * 60 + minute;
        onTimeChanged(timePicker, timePicker.getHour(), timePicker.getMinute());
        return this;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
    {
        if (adjusting)
        {
            return;
        }

        int minutes = hourOfDay * 60 + minute;
        // The minimum is checked first, so a time below it is never compared with the maximum.
        if (minMinutes >= 0 && minutes < minMinutes)
        {
            minutes = minMinutes;
        }
        else if (maxMinutes >= 0 && minutes > maxMinutes)
        {
            minutes = maxMinutes;
        }

        if (minutes != hourOfDay * 60 + minute)
        {
            // Moving the picker back into range calls this method again; that call is skipped.
            adjusting = true;
            view.setHour(minutes / 60);
            view.setMinute(minutes % 60);
            adjusting = false;
        }

        if (timeChangedListener != null)
        {
            // The listener gets the clamped time, not the raw one the picker reported.
            timeChangedListener.onTimeChanged(view, minutes / 60, minutes % 60);
        }
    }
}
