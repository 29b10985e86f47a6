package epic.mychart.android.library.api.alerts;

/**
 * Alert about no email on file.
 */
public interface IWPNoEmailOnFileAlert extends IWPAlert {
}
