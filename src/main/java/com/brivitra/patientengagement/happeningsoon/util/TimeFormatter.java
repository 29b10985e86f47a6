/*
 * Turns a date, or a start and end date, into localized display text chosen by a TimeDisplayType.
 * For a single date it gives the exact time, the rounded hour, the part of the day or a day label.
 * For a span it adds a duration, shown as hours once the span passes 90 minutes and as whole
 * minutes otherwise. formatHour and hoursBetween do the rounding, and every calendar step uses the
 * device's default time zone and locale.
 */
package com.brivitra.patientengagement.happeningsoon.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.model2.DayPeriod;
import com.brivitra.patientengagement.happeningsoon.model2.TimeDisplayType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {

    /**
     * Truncates toward zero, so 89 minutes 59 seconds gives 89. The result is negative when d2
     * comes before d1.
     */
    private static int minutesBetween(Date d1, Date d2) {
        long diffMillis = d2.getTime() - d1.getTime();
        return (int) TimeUnit.MINUTES.convert(diffMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Yesterday, today and tomorrow get fixed strings; any other date, past or future, gets a
     * medium date with no year.
     */
    public static String getDayLabel(Date date, Context context) {
        if (DateUtil.isDateYesterday(date)) {
            return context.getString(R.string.wp_happening_soon_time_yesterday);
        }
        else if(DateUtil.isDateToday(date)) {
            return context.getString(R.string.wp_happening_soon_time_today);
        }
        else if(DateUtil.isDateTomorrow(date)) {
            return context.getString(R.string.wp_happening_soon_time_tomorrow);
        }
        else {
            return DateUtil.dateToString(context, date, DateUtil.DateFormatType.MEDIUM_WITHOUT_YEAR);
        }
    }

    public static String getTimeDescription(Date date, TimeDisplayType timeDisplayType, Context context) {
        // Stays empty only if no case matches; a null timeDisplayType throws at the switch.
        String result = "";

        switch (timeDisplayType) {
            case EXACT:
                String time = DateUtil.dateToString(context, date, DateUtil.DateFormatType.TIME);
                result = context.getString(R.string.wp_happening_soon_time_exact, time);
                break;
            case NEARBY:
                String nearestHour = formatHour(date, context);
                result = context.getString(R.string.wp_happening_soon_time_nearby, nearestHour);
                break;
            case TIME_OF_DAY:
                // Only the part of the day is shown, and the date itself is dropped, so a morning
                // yesterday and a morning tomorrow read the same.
                DayPeriod dayPeriod = DayPeriod.fromDate(date);
                result = DayPeriod.getDisplayName(dayPeriod, context);
                break;
            case DAY_ONLY:
                result = getDayLabel(date, context);
                break;
        }

        return result;
    }

    public static String getTimespanDescription(Date start, Date end, TimeDisplayType timeDisplayType, Context context) {
        String result = "";
        // Computed once for every branch, though EXACT does not use it.
        int minutesDiff = minutesBetween(start, end);

        switch (timeDisplayType) {
            case EXACT:
                String startTime = DateUtil.dateToString(context, start, DateUtil.DateFormatType.TIME);
                String endTime = DateUtil.dateToString(context, end, DateUtil.DateFormatType.TIME);
                result = context.getString(R.string.wp_happening_soon_timespan_exact, startTime, endTime);
                break;
            case NEARBY:
                String nearestHour = formatHour(start, context);
                // Exactly 90 minutes still counts as minutes. For 10:00 to 11:31, minutesDiff is
                // 91, so hoursBetween gives 1, plus 1 for the 31 minutes, and the text uses 2
                // hours. A zero or negative difference, such as an end before the start, goes to
                // the minutes branch with that raw count.
                if (minutesDiff > 90) {
                    //return whole hours
                    int hours = hoursBetween(start, end);
                    // The count picks the plural form, and the format arguments are the rounded
                    // start hour and then the count.
                    result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_nearby_hours, hours, nearestHour, hours);
                }
                else {
                    //return minutes not rounded
                    result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_nearby_minutes, minutesDiff, nearestHour, minutesDiff);
                }
                break;
            case TIME_OF_DAY:
                // The period comes from the start alone, so a span from 15:00 to 17:00 still uses
                // the afternoon strings.
                DayPeriod dayPeriod = DayPeriod.fromDate(start);
                if (minutesDiff > 90) {
                    //return whole hours
                    int hours = hoursBetween(start, end);
                    switch (dayPeriod) {
                        case MORNING:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_morning_hours, hours, hours);
                            break;
                        case AFTERNOON:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_afternoon_hours, hours, hours);
                            break;
                        case EVENING:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_evening_hours, hours, hours);
                            break;
                        case NIGHT:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_night_hours, hours, hours);
                            break;
                    }
                }
                else {
                    //return minutes not rounded
                    switch (dayPeriod) {
                        case MORNING:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_morning_minutes, minutesDiff, minutesDiff);
                            break;
                        case AFTERNOON:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_afternoon_minutes, minutesDiff, minutesDiff);
                            break;
                        case EVENING:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_evening_minutes, minutesDiff, minutesDiff);
                            break;
                        case NIGHT:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_night_minutes, minutesDiff, minutesDiff);
                            break;
                    }
                }
               break;
            case DAY_ONLY:
                // Only the duration is formatted here; neither the day nor the start time appears
                // in the arguments.
                if (minutesDiff > 90) {
                    //return whole hours
                    int hours = hoursBetween(start, end);
                    result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_durationonly_hours, hours, hours);
                }
                else {
                    //return minutes not rounded
                    result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_durationonly_minutes, minutesDiff, minutesDiff);
                }
                break;
        }

        return result;
    }

    private static Date roundToNearestHour(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Only minutes past 30 round up: 8:30 becomes 8:00 and 8:31 becomes 9:00. Adding the hour
        // at 23:45 moves the date to 0:00 of the next day.
        if (calendar.get(Calendar.MINUTE) > 30) {
            calendar.add(Calendar.HOUR, 1);
        }

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTime();
    }

    /**
     * Counts the difference in hour of day, plus 24 for each day boundary crossed, plus one when the
     * minute difference is over 30. It does not count elapsed time. For example, 9:10 to 11:50 gives
     * 2 + 1 = 3, and 9:50 to 11:10 gives 2.
     */
    private static int hoursBetween(Date start, Date end) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(start);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);

        int hours = endCal.get(Calendar.HOUR_OF_DAY) - startCal.get(Calendar.HOUR_OF_DAY);
        int minutes = endCal.get(Calendar.MINUTE) - startCal.get(Calendar.MINUTE);
        // For 22:00 to 01:00 the next day, hours is 1 - 22 = -21. The elapsed 180 minutes, less
        // -1260 and 0, leaves 1440, which is one day, so 24 is added and the result is 3.
        hours += 24 * Math.round((minutesBetween(start, end) - hours * 60 - minutes) / 1440f);
        if (minutes > 30)  {
            hours++;
        }

        return hours;
    }

    /**
     * Returns just the hour of the provided Date rounded to the nearest hour. Minutes past
     * the half hour round up to the next hour.
     *
     * @param date
     * @return An hour string in the format of "h a" (e.g. 8 PM) when 24 hour is not set, otherwise "H"
     *         e.g. 20.
     */
    private static String formatHour(Date date, Context context) {
        // Rounding happens before formatting, so 8:45 PM shows as 9 PM, or as 21 with the 24-hour
        // setting.
        Date nearestHour = roundToNearestHour(date);
        // A new SimpleDateFormat is built on each call, so no instance is shared between threads.
        SimpleDateFormat sdf;
        if (DateFormat.is24HourFormat(context)) {
            sdf = new SimpleDateFormat("H", Locale.getDefault());
        }
        else {
            sdf = new SimpleDateFormat("h a", Locale.getDefault());
        }
        return sdf.format(nearestHour);
    }
}
