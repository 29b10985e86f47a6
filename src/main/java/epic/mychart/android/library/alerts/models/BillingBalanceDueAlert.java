/*
 * Builds a billing balance-due alert from the amount, the account id and the overdue flag in the
 * alert options. It uses them with the inherited count to pick either an overdue or a regular
 * plural message. Tapping always asks BillingUtil for an intent. isEnabled depends on login state,
 * billing availability and proxy context.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingBalanceDueAlert;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

public class BillingBalanceDueAlert extends BaseAlert implements IWPBillingBalanceDueAlert {
    private String balanceDue;
    private String accountId;
    private Boolean isOverdue;

    public BillingBalanceDueAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);

        this.balanceDue = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.AMOUNT_DUE);
        this.accountId = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        // Any non-empty option value, whatever its text, marks the alert overdue; a missing or
        // empty value means it is not overdue.
        this.isOverdue = !TextUtil.isEmpty(dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.IS_OVERDUE));
    }

    @Override
    @Nullable
    public String getBalanceDue() {
        return this.balanceDue;
    }

    @Override
    @Nullable
    public boolean getIsOverdue() {
        return this.isOverdue;
    }

    @Override
    public String getAccountId() {
        return this.accountId;
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();
        // Only a count of exactly one requires both values; counts of 0 or 2 fall through and
        // format the text even if the amount or the account id is empty.
        if (count == 1 && (TextUtil.isEmpty(getAccountId()) || TextUtil.isEmpty(getBalanceDue()))) {
            return "";
        }

        if (getIsOverdue()) {
            // The RTL-safe helper formats the amount and the account id into the text; both
            // branches pass the same arguments and differ only in the plural resource.
            return TextUtil.getRtlSafeQuantityString(context, R.plurals.wp_alert_billingbalancedue_overdue, count,
                    getBalanceDue(), getAccountId(), count);
        } else {
            return TextUtil.getRtlSafeQuantityString(context, R.plurals.wp_alert_billingbalancedue, count,
                    getBalanceDue(), getAccountId(), count);
        }
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        return BillingUtil.createIntent(context, this);
    }

    @Override
    @Nullable
    public Bitmap getIcon() {
        return SpringboardFeature.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    protected boolean isEnabled() {
        if (SessionStore.isLoggedIn()) {
            return true;
        }
        // When logged out, the alert is enabled only if billing is unavailable and the patient at
        // this index is in a proxy context.
        return !BillingUtil.isAvailable() && SessionStore.isProxyContext(getPatientIndex());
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
