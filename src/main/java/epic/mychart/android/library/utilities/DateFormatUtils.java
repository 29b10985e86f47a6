package epic.mychart.android.library.utilities;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates for display (in the formatter locale) and reads and writes the server's date
 * formats.
 */
public final class DateFormatUtils
{
    /**
     * The date formats of the library. The server styles are fixed, locale-independent formats.
     */
    public enum DateStyle {
        /** Server date and time, for example 2024-03-05T14:30:00. */
        SERVER("yyyy-MM-dd'T'HH:mm:ss", true),
        /** Server date and time with its UTC offset, for example 2024-03-05T14:30:00-0600. */
        SERVER_WITH_TIMEZONE("yyyy-MM-dd'T'HH:mm:ssZ", true),
        /** Server date, for example 2024-03-05. */
        SERVER_DATE("yyyy-MM-dd", true),
        /** ISO 8601 instant in UTC, for example 2024-03-05T20:30:00Z. */
        ISO_8601("yyyy-MM-dd'T'HH:mm:ss'Z'", true),
        /** Time, for example 2:30 PM. */
        TIME("hma", false),
        /** 24-hour time, for example 14:30. */
        TIME_24("Hm", false),
        /** Short date, for example 3/5/2024. */
        DATE("yMd", false),
        /** Full date, for example Tuesday, March 5, 2024. */
        FULL("yMMMMEEEEd", false),
        /** Long date, for example March 5, 2024. */
        LONG("yMMMMd", false),
        /** Long date without the year, for example March 5. */
        LONG_WITHOUT_YEAR("MMMMd", false),
        /** Day of week and month, for example Tuesday, March 5. */
        DAY_IN_WEEK_AND_FULL_MONTH("MMMMEEEEd", false),
        /** Full date without time or year, for example Tuesday, March 5. */
        FULL_WITHOUT_TIME_OR_YEAR("MMMMEEEEd", false),
        /** Full date and time, for example Tuesday, March 5, 2024 2:30 PM. */
        FULL_DATE_AND_TIME("yMMMMEEEEdhma", false),
        /** Medium date and time, for example Mar 5, 2024 2:30 PM. */
        MEDIUM_DATE_AND_TIME("yMMMdhma", false),
        /** Abbreviated month, for example Mar. */
        MONTH("MMM", false),
        /** Day of the month, for example 5. */
        DAY("d", false),
        /** Year, for example 2024. */
        YEAR("y", false);

        private final String mPattern;
        private final boolean mServer;

        DateStyle(String pattern, boolean server) {
            mPattern = pattern;
            mServer = server;
        }

        /**
         * @return A formatter for the style: server styles use their fixed pattern in the root
         * locale (ISO 8601 in UTC); display styles use the formatter locale's best pattern for
         * their fields.
         */
        SimpleDateFormat createFormat() {
            if (mServer) {
                SimpleDateFormat format = new SimpleDateFormat(mPattern, Locale.ROOT);
                if (this == ISO_8601) {
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                return format;
            }
            Locale locale = LocaleUtil.getFormatterLocale();
            return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, mPattern), locale);
        }
    }

    /**
     * The locale's standard date formats.
     */
    public enum DateFormatType {
        MEDIUM_DATE(DateFormat.MEDIUM);

        private final int mStyle;

        DateFormatType(int style) {
            mStyle = style;
        }
    }

    private DateFormatUtils() {
    }

    /**
     * @param context Unused for the fixed styles; may be null.
     * @return The date in the style, or "" for null.
     */
    public static String formatDate(Context context, Date date, DateStyle style) {
        if (date == null) {
            return "";
        }
        return style.createFormat().format(date);
    }

    /** Same as {@link #formatDateInTimeZone(Context, Date, DateStyle, TimeZone)}. */
    public static String formatDate(Context context, Date date, DateStyle style, TimeZone timeZone) {
        return formatDateInTimeZone(context, date, style, timeZone);
    }

    /** Same as {@link #formatDate(Context, Date, DateStyle)}. */
    public static String format(Context context, Date date, DateStyle style) {
        return formatDate(context, date, style);
    }

    /**
     * @return The date read in the style, or null for empty or malformed text.
     */
    public static Date parseDate(String text, DateStyle style) {
        if (TextUtil.isEmpty(text)) {
            return null;
        }
        try {
            return style.createFormat().parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return The date read in any server style, or null.
     */
    public static Date parseDate(String text) {
        Date date = parseDate(text, DateStyle.SERVER_WITH_TIMEZONE);
        if (date == null) {
            date = parseDate(text, DateStyle.SERVER);
        }
        if (date == null) {
            date = parseDate(text, DateStyle.SERVER_DATE);
        }
        return date;
    }

    /** Same as {@link #parseDate(String)}. */
    public static Date parseDefaultDate(String text) {
        return parseDate(text);
    }

    /**
     * @return The formatter locale's date format of the type.
     */
    public static DateFormat getDateFormat(DateFormatType type) {
        return DateFormat.getDateInstance(type.mStyle, LocaleUtil.getFormatterLocale());
    }

    /**
     * @return The date in the style and time zone (the device's zone for null), or "" for null.
     */
    public static String formatDateInTimeZone(Context context, Date date, DateStyle style, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = style.createFormat();
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    /** Same as {@link #formatDateInTimeZone(Context, Date, DateStyle, TimeZone)}. */
    public static String formatDateInZone(Context context, Date date, DateStyle style, TimeZone timeZone) {
        return formatDateInTimeZone(context, date, style, timeZone);
    }

    /** Same as {@link #formatDateInTimeZone(Context, Date, DateStyle, TimeZone)}. */
    public static String formatTimeInZone(Context context, Date date, DateStyle style, TimeZone timeZone) {
        return formatDateInTimeZone(context, date, style, timeZone);
    }

    /** Same as {@link #formatDateInTimeZone(Context, Date, DateStyle, TimeZone)}. */
    public static String formatTime(Context context, Date date, DateStyle style, TimeZone timeZone) {
        return formatDateInTimeZone(context, date, style, timeZone);
    }

    /** @return The long date (March 5, 2024) in the time zone. */
    public static String formatLongDate(Date date, TimeZone timeZone) {
        return formatDateInTimeZone(null, date, DateStyle.LONG, timeZone);
    }

    /** @return The short date (3/5/2024) in the time zone. */
    public static String formatShortDate(Date date, TimeZone timeZone) {
        return formatDateInTimeZone(null, date, DateStyle.DATE, timeZone);
    }

    /** @return The time (2:30 PM) in the time zone. */
    public static String formatTime(Date date, TimeZone timeZone) {
        return formatDateInTimeZone(null, date, DateStyle.TIME, timeZone);
    }

    /** @return The short name of the time zone at the date (CST, CDT), or "" for no zone. */
    public static String formatTimeZone(Date date, TimeZone timeZone) {
        if (date == null || timeZone == null) {
            return "";
        }
        return timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.SHORT, LocaleUtil.getFormatterLocale());
    }

    /**
     * @return The start of the trailing week: midnight six days before today.
     */
    public static Date getWeekStartDate() {
        Calendar calendar = calendar(getStartOfDay(new Date()));
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        return calendar.getTime();
    }

    /**
     * @return The start of the trailing month: midnight of the day after this day last month.
     */
    public static Date getMonthStartDate() {
        Calendar calendar = calendar(getStartOfDay(new Date()));
        calendar.add(Calendar.MONTH, -1);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * @return The start of the trailing year: midnight of the day after this day last year.
     */
    public static Date getYearStartDate() {
        Calendar calendar = calendar(getStartOfDay(new Date()));
        calendar.add(Calendar.YEAR, -1);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
        calendar.setTime(date);
        return calendar;
    }

    /** @return Midnight at the start of the date's day. */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** @return The last millisecond of the date's day. */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = calendar(getStartOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /** @return True if both dates fall on the same day. */
    public static boolean isSameDate(Date a, Date b) {
        return a != null && b != null && getStartOfDay(a).equals(getStartOfDay(b));
    }

    /** @return True if the date is today. */
    public static boolean isToday(Date date) {
        return isSameDate(date, new Date());
    }

    /** @return True if the date is tomorrow. */
    public static boolean isTomorrow(Date date) {
        Calendar tomorrow = calendar(new Date());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        return isSameDate(date, tomorrow.getTime());
    }

    /** @return True if the date is in the current year. */
    public static boolean isInCurrentYear(Date date) {
        return date != null && calendar(date).get(Calendar.YEAR) == calendar(new Date()).get(Calendar.YEAR);
    }
}
