/*
 * Shows a new financial assistance letters alert whose text depends on the letter count, the
 * patient index and whether the signed-in user is a proxy. getDisplayString reads the proxy flag
 * from the session user and passes both values to buildDisplayText as parameters. The intent opens
 * the financial assistance web screen for this alert's patient index. getLettersCount exposes the
 * same inherited count that the text uses.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewFinancialAssistanceLettersAlert;
import epic.mychart.android.library.billing.BillingHelper;
import epic.mychart.android.library.billing.WebFinancialAssistanceActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;

public class FinancialAssistanceAlert extends BaseAlert implements IWPNewFinancialAssistanceLettersAlert {

    public FinancialAssistanceAlert(@NonNull DummyAlert alert) {
        super(alert);
    }

    @Override
    public @Nullable
    String getDisplayString(@NonNull Context context) {
        int patientIndex = this.getPatientIndex();
        // The proxy flag comes from the session user, so SessionStore must hold a user when the
        // text is built.
        boolean isProx = SessionStore.getUser().isProxy();
        return buildDisplayText(context, patientIndex, isProx);
    }

    /**
     * Returns "" when count is 0. Index 0, or any alert for a non-proxy user, omits the name.
     * For example, a proxy at index 2 with 3 letters gets the
     * nickname and 3.
     */
    protected String buildDisplayText(final @NonNull Context context, int patientIndex, boolean isProx) {
        int count = this.getCount();
        String result = "";

        if (count == 0) {
            return result;
        }

        // Either condition sends the alert to the count-only text. A nickname is therefore looked
        // up only for a proxy viewing a patient at a non-zero index.
        if (patientIndex == 0 || !isProx) {
            // Default patient: count only
            result = context.getResources().getQuantityString(R.plurals.wp_alert_newfaletter, count, count);
        } else {
            // Patient name + count
            result = context.getResources().getQuantityString(R.plurals.wp_alert_newfaletter_pt, count, this.getPatientAccess().getNickname(), count);
        }

        return result;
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
        // This checks only community mode and the global billing restriction, with no per-patient
        // access test, so every patient's alert gets the same answer.
        return SessionStore.isCommunityMode() || !BillingHelper.isBillingRestricted();
    }

    @Override
    public @Nullable
    Intent getIntent(@NonNull Context context) {
        return WebFinancialAssistanceActivity.makeIntent(context, getPatientIndex());
    }

    @Override
    public int getLettersCount() {
        return this.getCount();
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
