/*
 * Builds the patient estimates alert, whose text is a plural string keyed on the inherited count.
 * The patient's nickname is added when TextViewUtils says names should be shown. Its intent comes
 * from the billing API's estimates screen and it uses the estimates icon; it is navigable but
 * neither enabled nor persistent.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewEstimatesAlert;
import epic.mychart.android.library.api.billing.WPAPIBilling;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Generic Alert class for Estimates.
 */

public class EstimatesAlert extends BaseAlert implements IWPNewEstimatesAlert {

    public EstimatesAlert(@NonNull DummyAlert alert) {
        super(alert);
    }

    @Override
    public @NonNull
    String getDisplayString(@NonNull Context context) {
        int count = this.getCount();

        // Show the patient nickname when needed
        if (TextViewUtils.shouldShowPatientName(this.getPatientAccess())) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument after the nickname. For a count of 2, the form for 2 is chosen and filled
            // with the nickname and 2.
            return context.getResources().getQuantityString(R.plurals.wp_alerts_estimates_pt, count, this.getPatientAccess().getNickname(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alerts_estimates, count, count);
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        return WPAPIBilling.makeBillingEstimatesIntent(context);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_estimates;
    }

    @Override
    public @Nullable
    Bitmap getIcon() {
        return SpringboardFeature.PATIENT_ESTIMATES.getBitmap();
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }
}
