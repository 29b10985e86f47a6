/*
 * Picks the colors, raw animation resources and footer drawable for the to-do companion screen by
 * hour of day, unless the session theme turns that styling off. getCurrentTimeOfDay maps the
 * device clock to a TimeOfDay, which callers pass to each getter. setTheme must run first: it
 * stores the IPETheme and caches its opt-out flag in static state that every getter shares. When
 * the flag is set, colors come from that theme and every resource getter returns 0.
 */
package com.brivitra.patientengagement.todo.companion;

import android.content.Context;

import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;

public class CompanionTheme {

    public enum TimeOfDay {
        Morning,
        Midday,
        Night
    }

    /**
     * Reads the hour in the device's default time zone. Hours 5 to 9 give Morning, 10 to 17 give
     * Midday, and 18 through 4 wrap to Night, so 4:59 is still Night and 5:00 is Morning.
     */
    public static TimeOfDay getCurrentTimeOfDay() {
        Calendar nowCalendar = Calendar.getInstance();
        int hourOfDay = nowCalendar.get(Calendar.HOUR_OF_DAY);
        if (hourOfDay >= 5 && hourOfDay < 10) {
            return TimeOfDay.Morning;
        } else if (hourOfDay >= 10 && hourOfDay < 18) {
            return TimeOfDay.Midday;
        } else {
            return TimeOfDay.Night;
        }
    }

    private static IPETheme theme;
    /**
     * Cached once per setTheme call, so a later change in the theme's answer is not seen until
     * setTheme runs again.
     */
    private static boolean themeDisabled;

    public static void setTheme(IPETheme newTheme, Context context) {
        // A null theme is ignored, and both the previous theme and the previous flag stay in
        // place.
        if (newTheme == null) return;
        theme = newTheme;
        themeDisabled = theme.shouldTurnOffToDoTheme(context);
    }

    /**
     * Turns channel fractions in 0..1 into an opaque ARGB int, rounding each to the nearest of
     * 0..255. For example, .87f gives 221.85 + .5 = 222.35, truncated to 222, so (1, .87, .65)
     * packs to 0xFFFFDEA6.
     */
    private static int packColor(float red, float green, float blue) {
        return 0xFF000000 |
                ((int)(red * 255 + .5f) << 16) |
                ((int)(green * 255 + .5f) << 8) |
                (int)(blue * 255 + .5f);
    }

    public static int getBackgroundColor(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return theme.getBackgroundColor();
        }

        switch (timeOfDay) {
            case Morning: {
                return packColor(1.f, .87f, .65f);
            }
            case Midday: {
                return packColor(.78f, .91f, 1.f);
            }
            case Night: {
                return packColor(.11f, .18f, .36f);
            }
        }
        // Reached only for a TimeOfDay that the switch does not list; the method still needs a
        // return after the switch.
        return 0;
    }

    public static int getHeaderBackgroundColor(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            // Uses the theme's header text color with its alpha replaced by 76 out of 255, which
            // gives a translucent tint of that color.
            return ColorUtils.setAlphaComponent(theme.getPrimaryHeaderTextColor(), 76);
        }

        switch (timeOfDay) {
            case Morning: {
                return packColor(.94f, .58f, .66f);
            }
            case Midday: {
                return packColor(.27f, .67f, .95f);
            }
            case Night: {
                return packColor(.42f, .42f, .72f);
            }
        }
        return 0;
    }

    public static int getHeaderTextColor(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return theme.getPrimaryHeaderTextColor();
        }

        switch (timeOfDay) {
            case Morning: {
                return packColor(.77f, .09f, .27f);
            }
            case Midday: {
                return packColor(.05f, .41f, .67f);
            }
            case Night: {
                return packColor(.71f, .71f, 1.f);
            }
        }
        return 0;
    }

    public static int getHeaderBaseAnimationRes(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            // 0 tells the caller there is no animation resource to load.
            return 0;
        }

        switch (timeOfDay) {
            case Morning: {
                return R.raw.companion_morning_header_base_animation;
            }
            case Midday: {
                return R.raw.companion_midday_header_base_animation;
            }
            case Night: {
                return R.raw.companion_night_header_base_animation;
            }
        }
        return 0;
    }

    public static int getHeaderFeatureAnimationRes(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return 0;
        }

        switch (timeOfDay) {
            case Morning: {
                return R.raw.companion_morning_header_feature_animation;
            }
            case Midday: {
                return R.raw.companion_midday_header_feature_animation;
            }
            case Night: {
                return R.raw.companion_night_header_feature_animation;
            }
        }
        return 0;
    }

    public static int getFooterFeatureAnimationRes(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return 0;
        }

        // One animation serves every time of day; the argument is not consulted.
        return R.raw.companion_footer_feature_animation;
    }

    public static int getFooterDrawableRes(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return 0;
        }

        switch (timeOfDay) {
            case Morning: {
                return R.drawable.companion_morning_footer;
            }
            case Midday: {
                return R.drawable.companion_afternoon_footer;
            }
            case Night: {
                return R.drawable.companion_night_footer;
            }
        }
        return 0;
    }
}
