package epic.mychart.android.library.api.alerts;

/**
 * Alert about rx refills ready for pickup.
 */
public interface IWPRxRefillsReadyForPickupAlert extends IWPAlert {
}
