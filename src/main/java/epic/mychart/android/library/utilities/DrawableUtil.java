/*
 * Tints drawables in the accent color that ThemeUtil supplies, and ignores a null drawable.
 */
package epic.mychart.android.library.utilities;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable helpers.
 */
public final class DrawableUtil
{
    private DrawableUtil() {
    }

    /**
     * Tints a drawable in the organization's accent color; nothing for null.
     */
    public static void tint(Drawable drawable) {
        if (drawable != null) {
            // mutate() first, so the tint stays on this drawable and does not spread to others
            // that share its constant state.
            DrawableCompat.setTint(drawable.mutate(), ThemeUtil.getAccentColor());
        }
    }
}
