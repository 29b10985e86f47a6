package epic.mychart.android.library.api.alerts;

/**
 * Alert about rx refills ready.
 */
public interface IWPRxRefillsReadyAlert extends IWPAlert {
}
