/*
 * Adds to IWPAlert one expiration date, given as an IWPFormattedDate, that may be null.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about password expire, with the details the server sent for it.
 */
public interface IWPPasswordExpireAlert extends IWPAlert {
    @Nullable IWPFormattedDate getExpirationDate();
}
