/*
 * Adds to IWPAlert a statement date, a boxed guarantor count and an account id, all of which may
 * be null.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about new billing statements, with the details the server sent for it.
 */
public interface IWPNewBillingStatementsAlert extends IWPAlert {
    @Nullable IWPFormattedDate getStatementDate();
    @Nullable Integer getGuarantorCount();
    @Nullable String getAccountId();
}
