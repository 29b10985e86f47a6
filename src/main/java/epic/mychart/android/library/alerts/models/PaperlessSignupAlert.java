/*
 * Models an alert prompting the user to sign up for paperless billing. It shows fixed text from a
 * string resource, uses the billing icons, and opens the paperless signup screen when tapped. It
 * is persistent and navigable. isEnabled returns false unconditionally, so its enabled state does
 * not depend on server feature support.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPPaperlessSignupAlert;
import epic.mychart.android.library.billing.PaperlessSignupActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Wrapper class for an IWPPaperlessSignupAlert.
 */
public class PaperlessSignupAlert extends BaseAlert implements IWPPaperlessSignupAlert {
    /**
     * Constructs a new PaperlessSignupAlert from a DummyAlert.
     */
    public PaperlessSignupAlert(@NonNull DummyAlert dA) {
        super(dA);
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // A plain string with no plural or patient name, so neither the count nor the patient
        // index changes the text.
        return context.getString(R.string.wp_alert_paperlesssignup);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        // The alert itself is passed to the activity factory along with the context.
        return PaperlessSignupActivity.createIntent(context, this);
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.BILLING_ACCOUNTS_LIST.getBitmap();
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
