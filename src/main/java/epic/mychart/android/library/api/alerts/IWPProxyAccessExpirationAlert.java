/*
 * Adds to IWPAlert one expiration date, an IWPFormattedDate with no nullability stated.
 */
package epic.mychart.android.library.api.alerts;

/**
 * Alert about proxy access expiration, with the details the server sent for it.
 */
public interface IWPProxyAccessExpirationAlert extends IWPAlert {
    IWPFormattedDate getExpirationDate();
}
