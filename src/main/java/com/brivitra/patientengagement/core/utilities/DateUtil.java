/*
 * Formats dates for display in the locale from LocaleUtil, parses ISO 8601 strings, and compares
 * dates by calendar day in the device time zone. Every dateToString overload ends in the
 * four-argument one, which picks a DateFormat for the type and then applies the time zone. Both
 * parse methods go through parseIso, which fills in the matched pieces to one fixed pattern before
 * a strict SimpleDateFormat reads them. The day checks all reduce to getBeginningOfDay and
 * addDays, which work on a Calendar in the device time zone from the current time.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to format, parse and compare dates.
 */
public class DateUtil {

    /**
     * ISO 8601: a date, an optional time with optional fraction, and an optional zone.
     */
    private static final Pattern ISO_DATE = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2})(:\\d{2})?(?:\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?$");

    /**
     * The ways a date is shown.
     */
    public enum DateFormatType {
        /**
         * Short date, for example 3/5/24.
         */
        DATE,
        /**
         * Medium date, for example Mar 5, 2024.
         */
        MEDIUM,
        /**
         * Medium date without the year, for example Mar 5.
         */
        MEDIUM_WITHOUT_YEAR,
        /**
         * Long date, for example March 5, 2024.
         */
        LONG,
        /**
         * Time, in the device's 12 or 24 hour setting, for example 2:30 PM.
         */
        TIME,
        /**
         * Date as the server takes it, for example 2024-03-05.
         */
        SERVER_DATE
    }

    private DateUtil() {
    }

    /**
     * Formats a date as a short date.
     *
     * @param context Context for the device settings.
     * @param date    Date to format.
     * @return The formatted date, or an empty string for null.
     */
    @NonNull
    public static String dateToString(Context context, @Nullable Date date) {
        return dateToString(context, date, DateFormatType.DATE);
    }

    /**
     * Formats a date in the device time zone.
     *
     * @param context Context for the device settings.
     * @param date    Date to format.
     * @param type    How to show the date.
     * @return The formatted date, or an empty string for null.
     */
    @NonNull
    public static String dateToString(Context context, @Nullable Date date, DateFormatType type) {
        return dateToString(context, date, type, null);
    }

    /**
     * Formats a date.
     *
     * @param context  Context for the device settings.
     * @param date     Date to format.
     * @param type     How to show the date.
     * @param timeZone Time zone to show the date in, or null for the device time zone.
     * @return The formatted date, or an empty string for null.
     */
    @NonNull
    public static String dateToString(Context context, @Nullable Date date, DateFormatType type, @Nullable TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        // Every type except SERVER_DATE uses this locale, so the display follows the locale the
        // host reports.
        Locale locale = LocaleUtil.getFormatterLocale();
        DateFormat format;
        switch (type) {
            case MEDIUM:
                format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                break;
            case MEDIUM_WITHOUT_YEAR:
                // getBestDateTimePattern orders the month and day as the locale does, so one
                // skeleton serves every language.
                format = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd"), locale);
                break;
            case LONG:
                format = DateFormat.getDateInstance(DateFormat.LONG, locale);
                break;
            case TIME:
                // Without a context the 12-hour pattern with am/pm is used.
                boolean is24Hour = context != null && android.text.format.DateFormat.is24HourFormat(context);
                format = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, is24Hour ? "Hm" : "hma"), locale);
                break;
            case SERVER_DATE:
                // Locale.US keeps the digits and separators fixed whatever the device language,
                // since this form is meant for the server.
                format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                break;
            case DATE:
            default:
                format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                break;
        }
        // A new format is made on each call, so setting its zone here affects no other caller.
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * Parses an ISO 8601 date, such as 2024-03-05T14:30:00Z or 2024-03-05T14:30:00. A date without a
     * zone is read in the device time zone.
     *
     * @param value String to parse.
     * @return The date, or null if the string is not such a date.
     */
    @Nullable
    public static Date stringToDate(@Nullable String value) {
        return parseIso(value, false);
    }

    /**
     * Parses an ISO 8601 date and keeps its date and time in the device time zone, dropping any
     * zone the string carries. 2024-03-05T00:00:00-05:00 becomes midnight of March 5 on the device.
     *
     * @param value String to parse.
     * @return The date, or null if the string is not such a date.
     */
    @Nullable
    static Date stringToLocalDate(@Nullable String value) {
        return parseIso(value, true);
    }

    /**
     * Writes a date as an ISO 8601 string in UTC, such as 2024-03-05T19:30:00Z.
     *
     * @param date Date to write.
     * @return The string.
     */
    @NonNull
    static String dateToIsoString(@NonNull Date date) {
        // The literal 'Z' is correct only because the next line sets the zone to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    @Nullable
    private static Date parseIso(@Nullable String value, boolean ignoreZone) {
        if (value == null) {
            return null;
        }
        // The groups are 1 the date, 2 the hours and minutes, 3 the seconds with their colon, and
        // 4 the zone. A fraction of a second is matched but captured by no group, so it is
        // dropped.
        Matcher matcher = ISO_DATE.matcher(value.trim());
        if (!matcher.matches()) {
            return null;
        }
        // Missing parts are filled in so one pattern fits every match: 2024-03-05 becomes
        // 2024-03-05T00:00:00, and 2024-03-05T14:30Z becomes 2024-03-05T14:30:00 read in UTC.
        String time = matcher.group(2) == null ? "00:00" : matcher.group(2);
        String seconds = matcher.group(3) == null ? ":00" : matcher.group(3);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Strict parsing rejects values the regex lets through, such as month 13 or 2024-02-30,
        // and returns null instead of rolling them over to a later date.
        format.setLenient(false);
        String zone = matcher.group(4);
        // With ignoreZone set, the offset is matched but discarded, so the wall-clock time is read
        // in the device zone.
        if (zone == null || ignoreZone) {
            format.setTimeZone(TimeZone.getDefault());
        } else if (zone.equals("Z")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            // GMT followed by the offset, such as GMT-05:00 or GMT+0530, names a fixed-offset
            // zone; both forms the regex allows are accepted.
            format.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        }
        try {
            return format.parse(matcher.group(1) + "T" + time + seconds);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Gets the start (midnight in the device time zone) of the day of a date.
     *
     * @param date The date.
     * @return The start of its day.
     */
    @NonNull
    public static Date getBeginningOfDay(@NonNull Date date) {
        // Calendar.getInstance works in the device zone, so this midnight and every day boundary
        // built on it are local.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @return True if both dates are on the same day in the device time zone; false if either is null.
     */
    public static boolean isSameDay(@Nullable Date first, @Nullable Date second) {
        if (first == null || second == null) {
            return false;
        }
        return getBeginningOfDay(first).equals(getBeginningOfDay(second));
    }

    /**
     * @return True if the date is before today; false for null.
     */
    public static boolean isDateInPast(@Nullable Date date) {
        // Compares against today's midnight, so any time earlier today doesn't count as past.
        return date != null && date.before(getBeginningOfDay(new Date()));
    }

    /**
     * @return True if the date is today; false for null.
     */
    public static boolean isDateToday(@Nullable Date date) {
        // new Date() is read on each call, so the answer changes once the device clock passes
        // midnight.
        return isSameDay(date, new Date());
    }

    /**
     * @return True if the date is today; false for null.
     */
    public static boolean isToday(@Nullable Date date) {
        return isDateToday(date);
    }

    /**
     * @return True if the date is tomorrow; false for null.
     */
    public static boolean isDateTomorrow(@Nullable Date date) {
        return isSameDay(date, addDays(new Date(), 1));
    }

    /**
     * @return True if the date is tomorrow; false for null.
     */
    public static boolean isTomorrow(@Nullable Date date) {
        return isDateTomorrow(date);
    }

    /**
     * @return True if the date is yesterday; false for null.
     */
    public static boolean isDateYesterday(@Nullable Date date) {
        return isSameDay(date, addDays(new Date(), -1));
    }

    /**
     * @return True if the date is before the start of tomorrow; false for null.
     */
    public static boolean isDateBeforeTomorrow(@Nullable Date date) {
        // True for any date up to the end of today, past dates included.
        return date != null && date.before(getBeginningOfDay(addDays(new Date(), 1)));
    }

    /**
     * Adding to DAY_OF_YEAR lets Calendar carry over month and year ends; December 31 plus 1 gives
     * January 1 of the next year.
     */
    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }
}
