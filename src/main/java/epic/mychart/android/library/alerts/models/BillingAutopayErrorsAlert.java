/*
 * Turns the alert options into a billing autopay-error alert. The constructor reads an account id
 * and a guarantor count. getDisplayString, getIntent and isEnabled then combine these values with
 * the inherited count, billing availability and login state. The display text is a plural resource
 * chosen by the count, and tapping leads into billing only while billing is available.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingAutopayErrorsAlert;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;

public class BillingAutopayErrorsAlert extends BaseAlert implements IWPBillingAutopayErrorsAlert {
    private String accountId;
    /**
     * Parsed from the options in the constructor, and never null after construction, because
     * missing or unparsable text leaves the default in place.
     */
    private Integer guarantorCount;

    public BillingAutopayErrorsAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);

        this.accountId = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        // Defaults to 1 when the value is missing or not a number
        Integer guarantorCount = 1;
        String guarantorCountValue = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT);
        if (guarantorCountValue != null) {
            try {
                // Whitespace is trimmed first, so " 3 " yields 3; text such as "3a" throws, the
                // exception is caught, and the default of 1 is kept.
                guarantorCount = Integer.valueOf(guarantorCountValue.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        this.guarantorCount = guarantorCount;
    }

    @Override
    @Nullable
    public String getAccountId() {
        return this.accountId;
    }

    @Override
    public Integer getGuarantorCount() {
        return this.guarantorCount;
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();
        // An alert with a count of one or less and no usable account id has nothing to show, so it
        // yields an empty string; with a count of 2 the plural text is used even when the account
        // id is null.
        if (count <= 1 && StringUtils.isNullOrWhiteSpace(getAccountId())) {
            return "";
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_billingautopayerror, count, getAccountId(), count);
        }
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        // Null when billing is unavailable, so callers must be ready for a missing intent.
        return BillingUtil.isAvailable() ? BillingUtil.createIntent(context, this) : null;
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
        // Being logged in always enables the alert; when logged out, it is enabled only while
        // billing is unavailable.
        if (SessionStore.isLoggedIn()) {
            return true;
        } else {
            return !BillingUtil.isAvailable();
        }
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
