package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * A utility class to provide methods to operate on visual elements.
 */

public class UiUtil {

    private UiUtil(){}

    /**
     * Colorize a drawable to the given color.
     *
     * @param drawable Drawable to colorize.
     * @param color The color to apply.
     */
    public static void colorifyDrawable(Drawable drawable, @ColorInt int color) {
        if (drawable == null) {
            return;
        }

        PorterDuffColorFilter colorFilter =
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // mutate() comes before the filter so the color stays on this drawable. Without it, other
        // drawables loaded from the same resource share the state and would change color too.
        drawable.mutate();
        drawable.setColorFilter(colorFilter);
    }

    /**
     * Color a switch to provide feedback to the user. The thumb is light grey when disabled and the
     * given color when checked; the track uses alpha-128 grey when disabled or unchecked and alpha-64
     * of the color when checked.
     *
     * @param theSwitch The switch to color.
     * @param color The color to apply to theSwitch.
     */
    public static void applyColorToSwitch(SwitchCompat theSwitch, @ColorInt int color) {
        if (theSwitch == null) {
            return;
        }

        final int disabledColor = Color.LTGRAY;

        // ColorStateList uses the first row that matches, so order matters. Disabled comes first,
        // so a disabled but checked switch is grey. The empty last row matches everything left,
        // which is enabled and unchecked.
        int[][] androidStates = new int[][]{
                new int[]{-android.R.attr.state_enabled},  // disabled
                new int[]{android.R.attr.state_checked},//enabled
                new int[]{}//disabled
        };

        int[] thumbColors = new int[]{
                disabledColor, // disabled
                color, // enabled
                disabledColor//disabled
        };

        // Alpha is out of 255: 64 is about 25% opacity and 128 about 50%.
        int alpha64 = 64;
        int alpha128 = 128;

        int[] trackColors = new int[]{
                ColorUtils.setAlphaComponent(disabledColor, alpha128), // disabled, 50% opacity
                ColorUtils.setAlphaComponent(color, alpha64), // enabled, 25% opacity
                ColorUtils.setAlphaComponent(disabledColor, alpha128)//disabled, 50% opacity
        };

        ColorStateList thumbStateList = new ColorStateList(androidStates, thumbColors);
        DrawableCompat.setTintList(theSwitch.getThumbDrawable(), thumbStateList);

        ColorStateList trackStateList = new ColorStateList(androidStates, trackColors);
        DrawableCompat.setTintList(theSwitch.getTrackDrawable(), trackStateList);
    }

    /**
     * Converts Device independent pixels to absolute pixels.
     *
     * @param context Context used to convert.
     * @param dp The device independent pixels to convert.
     * @return The device's pixels equivalent of the dp.
     */
    public static float convertDPtoPX(Context context, float dp){
        if(context!=null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        } else {
            // With no context, a density of 2 is assumed: 10dp gives 20px.
            return dp*2;
        }
    }

    /**
     * Converts device pixels to device independent pixels.
     *
     * @param context Context used to convert.
     * @param px The device pixels to convert.
     * @return The device independent pixels equivalent to px
     */
    public static float convertPXtoDP(Context context, float px) {
        if (context != null) {
            return px / context.getResources().getDisplayMetrics().density;
        } else {
            // Same assumed density of 2 as convertDPtoPX: 20px gives 10dp.
            return px / 2;
        }
    }

    /**
     * Checks to see if a TextView's text is truncated due to size contraints.
     * NOTE: This relies on the view to already have been laid out with textview.requestLayout() or similar.
     * @param textView TextView to get the status of the text.
     * @return whether or not text is truncated in the laid out view.
     */
    public static boolean isTextViewTruncated(@NonNull TextView textView) {
        Layout layout = textView.getLayout();
        // Before the first layout pass there is no Layout, and the view counts as not truncated.
        if (layout == null) {
            return false;
        }

        int lineCount = layout.getLineCount();
        if (lineCount == 0) {
            return false;
        }

        // Only the last line's ellipsis is checked. Text cut off by size or maxLines without
        // ellipsize shows no ellipsis and reports false.
        int lastLine = lineCount - 1;
        int ellipsisCount = layout.getEllipsisCount(lastLine);
        if (ellipsisCount > 0) {
            return true;
        }

        return false;
    }
}
