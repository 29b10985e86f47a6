/*
 * Builds a new billing statement alert from a DummyAlert, reading the account ID, a statement date
 * and the guarantor count once in the constructor. getDisplayString chooses among a
 * multi-guarantor string, a per-account plural that includes the date, and a generic fallback.
 * getIntent hands this alert to BillingHelper to build the statement intent. isEnabled decides
 * visibility from community mode, then the billing restriction, then the patient's billing access,
 * in that order.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPNewBillingStatementsAlert;
import epic.mychart.android.library.billing.BillingHelper;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * The alert class for a new billing statement alert, AKA "New Statement" alert.
 */
public class BillingStatementsAlert extends BaseAlert implements IWPNewBillingStatementsAlert {

    private AlertDate statementAlert;
    private String accountId;
    /**
     * Stored as a primitive int, so getGuarantorCount never returns null even though it is
     * declared nullable.
     */
    private int guarantorCount;

    @Override
    public @Nullable
    IWPFormattedDate getStatementDate() {
        return getStatementAlert();
    }

    public @Nullable
    AlertDate getStatementAlert() {
        return statementAlert;
    }

    public BillingStatementsAlert(@NonNull Context context, @NonNull DummyAlert alert) {
        super(alert);
        accountId = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        // Built once here and reused by getStatementDate and getDisplayString. It can be null, and
        // then the text falls back to the generic string unless there is more than one guarantor.
        statementAlert = AlertDate.fromAlert(context, alert);

        if (alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT) != null) {
            // Integer.valueOf parses the value and it is unboxed into the int field; non-numeric
            // text throws NumberFormatException.
            guarantorCount = Integer.valueOf(alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT));
        }
        else {
            guarantorCount = Integer.valueOf(1);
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
        // Because the multi-guarantor test appears in both the outer condition and the inner
        // branch, more than one guarantor always wins, whatever the account ID or date. Examples:
        // account "A" with a date and 1 guarantor gives the per-account plural; an empty account
        // with 3 guarantors gives the multi-guarantor string; account "A" with no date and 1
        // guarantor gives the generic text.
        int count = this.getCount();
        String result;

        // Without an account ID and statement date (and a single guarantor), fall back to the generic text.
        if ((!TextUtil.isEmpty(this.getAccountId()) && this.getStatementAlert() != null) || this.getGuarantorCount() > 1) {
            // If the guarantor count is greater than 1, then we want to display the guarantor count/statement count option
            if (this.getGuarantorCount() > 1) {
                result = context.getResources().getString(R.string.wp_alerts_newstatement_multiguarantor, Integer.toString(this.getGuarantorCount()), Integer.toString(count));
            } else {
                result = context.getResources().getQuantityString(R.plurals.wp_alerts_newstatement, count, this.getStatementAlert(), this.getAccountId(), count);
            }
        }
        else {
            result = context.getResources().getString(R.string.wp_alerts_newstatement_2010);
        }

        return result;
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        return BillingHelper.makeStatementIntent(context, this);
    }

    @Override
    public @Nullable
    Bitmap getIcon() {
        return SpringboardFeature.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    protected boolean isEnabled() {
        // Community mode enables the alert before any billing check is made. Outside it, a billing
        // restriction disables the alert outright, and only after that does the patient's own
        // billing access decide.
        if (SessionStore.isCommunityMode()) {
            return true;
        } else if (BillingHelper.isBillingRestricted()) {
            return false;
        } else {
            return SessionStore.hasBillingAccess(getPatientIndex());
        }
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isNavigable() {
        return false;
    }

}
