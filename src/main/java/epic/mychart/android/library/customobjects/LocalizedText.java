package epic.mychart.android.library.customobjects;

/**
 * A text that is resolved for the current language when it is shown.
 */
public abstract class LocalizedText extends TextProvider
{
}
