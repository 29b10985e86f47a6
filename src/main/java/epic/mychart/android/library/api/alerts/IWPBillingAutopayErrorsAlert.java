/*
 * Exposes an autopay errors alert's account id, which may be null, and its guarantor count.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about billing autopay errors, with the details the server sent for it.
 */
public interface IWPBillingAutopayErrorsAlert extends IWPAlert {
    @Nullable String getAccountId();
    Integer getGuarantorCount();
}
