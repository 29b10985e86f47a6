/*
 * Holds an alert's date and formats it for display, with the time in 12- or 24-hour form as the
 * device was set when the date was read. Alert dates may be day-only; dates read from plain text
 * always are, so they never show a time.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.utilities.DateFormatUtils;

import java.util.Date;

/**
 * A date sent with an alert, with its display forms.
 */
public class AlertDate implements IWPFormattedDate {
    private final Date date;
    private final boolean dateOnly;
    /**
     * Taken from the device setting when the date is read, not when it is formatted.
     */
    private final boolean is24Hour;

    private AlertDate(@NonNull Date date, boolean dateOnly, boolean is24Hour) {
        this.date = date;
        this.dateOnly = dateOnly;
        this.is24Hour = is24Hour;
    }

    /**
     * Reads the date option of an alert.
     *
     * @return The date, or null if the alert has none or it cannot be read.
     */
    @Nullable
    public static AlertDate fromAlert(@NonNull Context context, @NonNull DummyAlert alert) {
        return fromAlert(context, alert, false);
    }

    /**
     * Reads the date option of an alert.
     *
     * @param dateOnly True if the alert names a day without a time of day (lab results, visits).
     * @return The date, or null if the alert has none or it cannot be read.
     */
    @Nullable
    public static AlertDate fromAlert(@NonNull Context context, @NonNull DummyAlert alert, boolean dateOnly) {
        // A missing DATE option or text that cannot be parsed gives null, so callers must check
        // before use.
        Date date = DateFormatUtils.parseDate(alert.getOptions().getValue(AlertInfo.AlertInfoKey.DATE));
        if (date == null) {
            return null;
        }
        return new AlertDate(date, dateOnly, DateFormat.is24HourFormat(context));
    }

    /**
     * Reads a day sent by the server, such as an expiration date.
     *
     * @return The date, or null if the text cannot be read.
     */
    @Nullable
    public static AlertDate parse(String dateString) {
        Date date = DateFormatUtils.parseDate(dateString);
        if (date == null) {
            return null;
        }
        // Always day-only, so the 24-hour flag is never used for these dates.
        return new AlertDate(date, true, false);
    }

    @Override
    public String getFormattedDate() {
        return DateFormatUtils.formatDate(null, date, DateFormatUtils.DateStyle.LONG);
    }

    /**
     * @return The time of day, or "" for a date without one.
     */
    @Override
    public String getFormattedTime() {
        if (dateOnly) {
            return "";
        }
        // The time style follows the device's 24-hour setting captured when the date was read.
        return DateFormatUtils.formatDate(null, date,
                is24Hour ? DateFormatUtils.DateStyle.TIME_24 : DateFormatUtils.DateStyle.TIME);
    }

    @Override
    public boolean isToday() {
        return DateFormatUtils.isToday(date);
    }

    /**
     * @return The formatted date, so the date can be passed as a format argument.
     */
    @Override
    public String toString() {
        return getFormattedDate();
    }
}
