/*
 * Adds to IWPAlert one account id for the alert's invoices, which may be null.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about new insurance invoices, with the details the server sent for it.
 */
public interface IWPNewInsuranceInvoicesAlert extends IWPAlert {
    @Nullable String getAccountId();
}
