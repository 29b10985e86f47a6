/*
 * Adds to IWPAlert a boxed number of days and an Rx name, both of which may be null.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about rx refills due, with the details the server sent for it.
 */
public interface IWPRxRefillsDueAlert extends IWPAlert {
    @Nullable Integer getNumberOfDays();
    @Nullable String getRxName();
}
