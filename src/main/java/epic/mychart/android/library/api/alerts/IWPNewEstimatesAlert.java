package epic.mychart.android.library.api.alerts;

/**
 * Alert about new estimates.
 */
public interface IWPNewEstimatesAlert extends IWPAlert {
}
