/*
 * Adds to IWPAlert a lab name, a lab date and a lab id, each of which may be null.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about outpatient labs, with the details the server sent for it.
 */
public interface IWPOutpatientLabsAlert extends IWPAlert {
    @Nullable String getLabName();
    @Nullable IWPFormattedDate getLabDate();
    @Nullable String getLabId();
}
