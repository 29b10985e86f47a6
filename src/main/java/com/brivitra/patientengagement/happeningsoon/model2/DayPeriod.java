/*
 * Sorts a moment into one of four parts of the day by its hour in the device's default time zone,
 * and gives each part a localized name from string resources.
 */
package com.brivitra.patientengagement.happeningsoon.model2;

import android.content.Context;

import com.brivitra.patientengagement.happeningsoon.R;

import java.util.Calendar;
import java.util.Date;

public enum DayPeriod {
    MORNING,  //12am - 11:59am
    AFTERNOON,  //12pm - 3:59pm
    EVENING,  //4pm - 7:59pm
    NIGHT;  //8pm - 11:59pm

    public static DayPeriod fromDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // HOUR_OF_DAY runs 0 to 23, so 11:59 is MORNING, 15:59 is AFTERNOON, 16:00 is EVENING and
        // 20:00 onward is NIGHT.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour < 12) {
            return DayPeriod.MORNING;
        }
        else if (hour < 16) {
            return DayPeriod.AFTERNOON;
        }
        else if (hour < 20) {
            return DayPeriod.EVENING;
        }
        else {
            return DayPeriod.NIGHT;
        }
    }

    public static String getDisplayName(DayPeriod dayPeriod, Context context) {
        switch (dayPeriod) {
            case MORNING:
                return context.getString(R.string.wp_happening_soon_time_morning);
            case AFTERNOON:
                return context.getString(R.string.wp_happening_soon_time_afternoon);
            case EVENING:
                return context.getString(R.string.wp_happening_soon_time_evening);
            case NIGHT:
                return context.getString(R.string.wp_happening_soon_time_night);
            // Matches no constant; a null dayPeriod throws at the switch instead of reaching here.
            default:
                return "";
        }
    }
}
