package epic.mychart.android.library.custominterfaces;

/**
 * Told when a background task has finished.
 */
public interface SimpleCallback
{
    /** The task has finished. */
    void onComplete();
}
