/*
 * Models an alert telling the user that no email address is on file. It shows a fixed string
 * resource and the messages icon resource. It has no intent and no bitmap, is enabled and
 * navigable, and is not persistent. The constructor only hands the source alert to the base class.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNoEmailOnFileAlert;

/**
 * Wrapper class for a no email on file Alert.
 */
public class NoEmailOnFileAlert extends BaseAlert implements IWPNoEmailOnFileAlert {
    /**
     * Constructs a new NoEmailOnFileAlert from a DummyAlert.
     */
    public NoEmailOnFileAlert(@NonNull DummyAlert dA) {
        super(dA);
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // A plain string rather than a plural, so neither the count nor the patient changes the
        // wording.
        return context.getString(R.string.wp_alert_noemail);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_messages;
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        return null;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return null;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }
}
