package epic.mychart.android.library.api.alerts;

/**
 * Alert about fast pass offer expired.
 */
public interface IWPFastPassOfferExpiredAlert extends IWPAlert {
}
