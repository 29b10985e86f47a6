package epic.mychart.android.library.custominterfaces;

/**
 * The same callback as {@link SimpleCallback}, under the name the screens use.
 */
public interface CompletionListener extends SimpleCallback
{
}
