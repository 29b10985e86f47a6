/*
 * Gives TextProvider.ResourceTextProvider a top-level name. Both constructors pass their arguments
 * to the nested class unchanged.
 */
package epic.mychart.android.library.customobjects;

/**
 * {@link TextProvider.ResourceTextProvider} under the top-level name the view models import.
 */
public class ResourceTextProvider extends TextProvider.ResourceTextProvider
{
    public ResourceTextProvider(int resId) {
        super(resId);
    }

    public ResourceTextProvider(int resId, Object... formatArgs) {
        // formatArgs go to the nested class as they are; this class does not format them.
        super(resId, formatArgs);
    }
}
