/*
 * Adds to IWPAlert a boxed guarantor count and an account id, either of which may be null.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about new billing letters, with the details the server sent for it.
 */
public interface IWPNewBillingLettersAlert extends IWPAlert {
    @Nullable Integer getGuarantorCount();
    @Nullable String getAccountId();
}
