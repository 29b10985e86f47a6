package epic.mychart.android.library.api.alerts;

/**
 * Alert about rx refills delivered.
 */
public interface IWPRxRefillsDeliveredAlert extends IWPAlert {
}
