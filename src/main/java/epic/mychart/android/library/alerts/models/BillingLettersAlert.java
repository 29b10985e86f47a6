/*
 * Turns a DummyAlert's alert info into the text for a new billing letters alert, keeping the
 * account ID and the guarantor count that the constructor reads once. getDisplayString chooses
 * between two resource strings using those two values and the inherited count. The alert supplies
 * a billing icon bitmap, but it has no intent and its icon resource ID is 0. It reports itself
 * enabled, persistent and navigable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPNewBillingLettersAlert;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * Class that contains data used for the New Billing Letters Alert
 */
public class BillingLettersAlert extends BaseAlert implements IWPNewBillingLettersAlert {
    private String accountId;
    private Integer guarantorCount;

    public BillingLettersAlert(@NonNull DummyAlert alert) {
        super(alert);
        this.accountId = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        // if guarantor count is not set, then we default to one
        if (alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT) != null) {
            // The value must be a decimal integer string, because Integer.valueOf throws
            // NumberFormatException otherwise; a stored value of "3" gives 3.
            this.guarantorCount = Integer.valueOf(alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT));
        }
        else {
            this.guarantorCount = Integer.valueOf(1);
        }
    }

    @Override
    public @Nullable
    Integer getGuarantorCount() {
        return guarantorCount;
    }

    @Override
    public @Nullable
    String getAccountId() {
        return accountId;
    }

    @Override
    public @NonNull
    String getDisplayString(@NonNull Context context) {
        int count = this.getCount();
        String result = "";

        // Without an account ID and guarantor count, return an empty string
        if (!TextUtil.isEmpty(this.getAccountId()) && this.getGuarantorCount() != null) {
            // If the guarantor count is greater than 1, then we want to display the
            // guarantor count/statement count option
            if (this.getGuarantorCount() > 1) {
                // Worked case: a guarantor count of 2 and a count of 5 fill the multi-guarantor
                // string with "2" and "5" as text, and the account ID does not appear.
                result = context.getResources().getString(R.string.wp_alert_newbillingletter_multiguarantor, Integer.toString(this.getGuarantorCount()), Integer.toString(count));
            } else {
                // A guarantor count of 1 or less lands here. The count selects the plural form and
                // is also passed as the format argument after the account ID.
                result = context.getResources().getQuantityString(R.plurals.wp_alert_newbillingletter, count, this.getAccountId(), count);
            }
        }
        return result;
    }

    @Override
    public @Nullable
    Intent getIntent(@NonNull Context context) {
        return null;
    }

    @Override
    public @Nullable
    Bitmap getIcon() {
        return SpringboardFeature.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return 0;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }
}
