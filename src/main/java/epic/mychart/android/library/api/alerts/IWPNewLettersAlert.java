package epic.mychart.android.library.api.alerts;

/**
 * Alert about new letters.
 */
public interface IWPNewLettersAlert extends IWPAlert {
}
