/*
 * Gives screens the organization's accent color, read from SessionStore on every call so it
 * follows the current session.
 */
package epic.mychart.android.library.utilities;

/**
 * The colors of the organization's theme for the logged-in session.
 */
public final class ThemeUtil
{
    private ThemeUtil() {
    }

    /** @return The organization's accent color. */
    public static int getAccentColor() {
        return SessionStore.getAccentColor();
    }
}
