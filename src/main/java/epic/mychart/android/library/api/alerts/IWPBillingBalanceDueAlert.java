/*
 * Exposes a balance-due alert's amount, which may be null, whether it is overdue, and its account
 * id.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about billing balance due, with the details the server sent for it.
 */
public interface IWPBillingBalanceDueAlert extends IWPAlert {
    @Nullable String getBalanceDue();
    boolean getIsOverdue();
    String getAccountId();
}
