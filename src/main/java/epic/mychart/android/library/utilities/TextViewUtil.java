/*
 * Forwards to TextViewUtils so callers using this class name get the same set-text-or-hide
 * behavior on a text view.
 */
package epic.mychart.android.library.utilities;

import android.widget.TextView;

/**
 * The text view helpers of {@link TextViewUtils} under the name some views use.
 */
public final class TextViewUtil
{
    private TextViewUtil() {
    }

    /** Same as {@link TextViewUtils#setTextOrHide(TextView, String)}. */
    public static void setTextOrHide(TextView view, String text) {
        TextViewUtils.setTextOrHide(view, text);
    }
}
