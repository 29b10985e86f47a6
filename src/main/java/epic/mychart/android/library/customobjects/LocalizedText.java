package epic.mychart.android.library.customobjects;

import android.content.Context;

/**
 * A text that is resolved for the current language when it is shown.
 */
public abstract class LocalizedText extends TextProvider
{
    /**
     * @return The text in the context's language; same as {@link #getString(Context)}.
     */
    public String getText(Context context) {
        return getString(context);
    }
}
