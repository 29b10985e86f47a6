/*
 * Models an insurance-invoice alert that keeps one extra value: an account identifier read from
 * the alert info's ACCOUNT entry when the alert is built. The display text comes from a plural
 * resource chosen by the alert count, with the identifier and the count as its format arguments. A
 * single-invoice alert with no usable identifier shows an empty string instead. Tapping opens the
 * web premium billing screen, and the alert is both persistent and navigable.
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
import epic.mychart.android.library.api.alerts.IWPNewInsuranceInvoicesAlert;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * An alert for new insurance invoices.
 */

public class NewInsuranceInvoicesAlert extends BaseAlert implements IWPNewInsuranceInvoicesAlert {

    /**
     * Assigned only in the constructor. It may be null when the alert info has no ACCOUNT value.
     */
    private String accountId;

    /**
     * Constructs a new NewInsuranceInvoicesAlert from a DummyAlert.
     */
    public NewInsuranceInvoicesAlert(@NonNull DummyAlert dA) {
        super(dA);

        accountId = dA.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
    }

    @Override
    @Nullable
    public String getAccountId() {
        return accountId;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // With a count of 1, a null, empty or whitespace-only identifier returns "" instead of
        // formatting the plural. With a count of 2 or more, the text is built even when the
        // identifier is missing, and the identifier is still passed as the first argument.
        if (getCount() == 1 && StringUtils.isNullOrWhiteSpace(getAccountId())) { return ""; }
        // The count appears twice here: first it picks the plural form, then it fills a format
        // argument. For example, a count of 3 selects the "other" form and puts 3 into the text.
        return context.getResources().getQuantityString(R.plurals.wp_alert_newinsuranceinvoice, getCount(), getAccountId(), getCount());
    }

    @Override
    protected boolean isEnabled() {
        // Enabled only while the server does not support the premium billing springboard feature.
        return !SpringboardFeature.PREMIUM_BILLING.isServerSupported();
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        return WebPremiumBillingActivity.createIntent(context, this);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_premium_billing;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.PREMIUM_BILLING.getBitmap();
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
