package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Static helpers that choose between API-level variants. The Build.VERSION_CODES.M branches split
 * at API 23, where the newer methods first appear.
 */
public final class CompatUtils
{
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    public static final Charset UTF16_CHARSET = StandardCharsets.UTF_16;
    /**
     * Charset.forName throws UnsupportedCharsetException during class initialisation if the
     * runtime lacks ISO-8859-15. The two UTF charsets are always present.
     */
    public static final Charset ISO_8859_15_CHARSET = Charset.forName("ISO-8859-15");

    /**
     * Get a color from the app resources based on the API level.
     * @param resources App resources object
     * @param colorId Resource ID of a color
     * @return The color from the resources object based on API level
     */
    public static int getResourceColor(Resources resources, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The two-argument getColor exists from API 23. With a null theme, colors that refer
            // to theme attributes are not resolved.
            return resources.getColor(colorId, null);
        }

        return resources.getColor(colorId);
    }

    public static CharSequence formatPhoneNumber(Editable text) {
        String phoneNumber = text.toString();
        // normalizeNumber strips formatting characters first. The result is then formatted for the
        // formatter locale's country, such as "US". formatNumber returns null when it cannot
        // format the number.
        String normalized = PhoneNumberUtils.normalizeNumber(phoneNumber);
        String locale = LocaleUtil.getFormatterLocale().getCountry();
        return PhoneNumberUtils.formatNumber(normalized, locale);
    }

    /**
     * Gets a drawable.
     * @return The desired drawable.
     */
    @Deprecated
    public static Drawable getDrawableCompat(Context context, @DrawableRes int id) {
        Drawable drawable;

        drawable = context.getDrawable(id);

        return drawable;
    }

    /**
     * Get a color from a context (useful if you want to check the theme of a subscreen)
     *
     * @param context Context object
     * @param colorId Resource ID of a color
     * @return The color from the resources object based on the themed context
     */
    public static int getContextColor(Context context, @ColorRes int colorId){
        // A null context returns light gray instead of throwing. getContextColorStateList has no
        // such guard.
        if(context == null){
            return Color.LTGRAY;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorId);
        } else {
            // Context.getColor applies this context's theme, so a themed subscreen context can
            // give a different color from the application context.
            return context.getColor(colorId);
        }
    }

    /**
     * Get a colorStateList from a context (useful if you want to check the theme of a subscreen)
     *
     * @param context Context object
     * @param colorId Resource ID of a color state list
     * @return The color state list colors from the resources object based on the themed context
     */
    public static ColorStateList getContextColorStateList(Context context, int colorId){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColorStateList(colorId);
        } else {
            return context.getColorStateList(colorId);
        }
    }

    /**
     * Set the type of the intent to an image.
     * @param intent The intent object
     * @param mimeTypes Optional mime types of image extensions.
     */
    public static void setImageIntentType(Intent intent, String[] mimeTypes) {
        if (mimeTypes != null && mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes); // Specify MIME types
        }
        intent.setType("image/*");
    }

    /**
     * Set the type of the intent to a video.
     * @param intent The intent object
     * @param videoTypes The mime types of image extensions.
     */
    public static void setVideoIntentType(Intent intent, String[] videoTypes) {
        // The extra is always set here, even when videoTypes is null or empty.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, videoTypes); // Specify MIME types
        intent.setType("video/*");
    }

    /**
     * Set the text appearance of the view based on the funcionality of the API.
     *
     * @param context Context to set the font style
     * @param view TextView whose font style to change
     * @param redId ID to the resource of the style
     */
    public static void setTextAppearanceCompat(Context context, TextView view, int redId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setTextAppearance(int) exists from API 23. Older levels need the context overload.
            view.setTextAppearance(redId);
        } else {
            view.setTextAppearance(context, redId);
        }
    }

    /**
     * Returns a newly generated ID that is unique within the current app and process.
     *
     * @param activity Activity context
     * @return the new ID
     */
    @Deprecated
    public static int newViewId(Activity activity) {
        return generateViewId(activity, new Random());
    }

    /**
     * Returns a newly generated ID that is unique within the current app and process.
     *
     * @param context Activity context
     * @param itemIdRandomGenerator not used
     * @return the new ID
     */
    @Deprecated
    public static int generateViewId(Activity context, Random itemIdRandomGenerator) {
        // Both arguments are ignored. View.generateViewId gives an id unique only within the
        // running process, so it may differ after a restart.
        return View.generateViewId();
    }

    /**
     * Compatible way of setting time on a TimePicker.
     *
     * @param picker TimePicker to modify
     * @param hour Hour to selected
     * @param minute Minute to be selected
     */
    public static void setTimePickerTime(TimePicker picker, int hour, int minute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setHour and setMinute exist from API 23. Older levels fall back to the boxed
            // setCurrentHour and setCurrentMinute.
            picker.setHour(hour);
            picker.setMinute(minute);
        } else {
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
        }
    }

    /**
     * Compatible way of getting the hour of a time selected on a TimePicker
     * @param picker TimePicker to get data from
     * @return the currently selected hour
     */
    public static int getTimePickerHour(TimePicker picker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return picker.getHour();
        } else {
            // getCurrentHour returns an Integer that is auto-unboxed here, as is getCurrentMinute
            // below.
            return picker.getCurrentHour();
        }
    }

    /**
     * Compatible way of getting the minute of the time selected on a TimePicker
     *
     * @param picker TimePicker to get data from
     * @return the currently selected minute
     */
    public static int getTimePickerMinute(TimePicker picker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return picker.getMinute();
        } else {
            return picker.getCurrentMinute();
        }
    }

    /**
     * Gets a ripple drawable.
     * @return a newly allocated ripple drawable.
     */
    public static Drawable getRippleDrawable(Context context) {
        // The ripple takes its color from SessionStore.getServerColor8, so it follows the current
        // server's colors.
        return createRippleDrawable(context, SessionStore.getServerColor8());
    }

    /**
     * Creates a ripple drawable.
     * @return a newly allocated ripple drawable.
     */
    public static Drawable createRippleDrawable(Context context, int color) {
        ColorStateList rippleColor = ColorStateList.valueOf(color);
        // With no content and no mask layer, the ripple has no bounding shape of its own and is
        // unbounded.
        RippleDrawable rippleDrawable = new RippleDrawable(rippleColor, null, null);

        return rippleDrawable;
    }
}
