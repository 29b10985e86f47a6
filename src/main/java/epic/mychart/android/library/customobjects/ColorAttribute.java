/*
 * Holds a color resolved from a theme attribute, either as a single color value or as a
 * ColorStateList. Callers check getColorStateList for null first, then fall back to getColor. The
 * class has no logic of its own; it is only a holder.
 */
package epic.mychart.android.library.customobjects;

import android.content.res.ColorStateList;

import androidx.annotation.ColorInt;

/**
 * A theme attribute's color: a plain color or a color state list.
 */
public class ColorAttribute
{
    /**
     * Until setColor is called this is 0, so a caller cannot tell an unset color from one set to
     * 0.
     */
    @ColorInt
    private int mColor;
    /**
     * Left null for a plain color; set only when the attribute resolves to a state list.
     */
    private ColorStateList mColorStateList;

    /** @return The plain color. */
    @ColorInt
    public int getColor() {
        return mColor;
    }

    /** @param color The plain color. */
    public void setColor(@ColorInt int color) {
        mColor = color;
    }

    /** @return The color state list, or null when the attribute is a plain color. */
    public ColorStateList getColorStateList() {
        return mColorStateList;
    }

    /** @param colorStateList The color state list. */
    public void setColorStateList(ColorStateList colorStateList) {
        mColorStateList = colorStateList;
    }
}
