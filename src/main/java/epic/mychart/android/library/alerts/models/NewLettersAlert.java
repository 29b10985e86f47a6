/*
 * Models a new-letters alert that adds no data to the base alert. Its text comes from one of two
 * plural resources. The plain one is used when the alert is for patient index 0 and the user has
 * access only to themself; otherwise a variant naming the patient by nickname is used. Tapping
 * opens the web letters screen, and the alert is navigable but not persistent.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewLettersAlert;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * An IAlert implementation for new letters.
 */

public class NewLettersAlert extends BaseAlert implements IWPNewLettersAlert {

    /**
     * Constructs a new NewLettersAlert from a DummyAlert.
     */
    public NewLettersAlert(@NonNull DummyAlert dA) {
        super(dA);
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.LETTERS.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_letters;
    }


    @Override
    public String getDisplayString(@NonNull Context context) {
        // Both conditions must hold to get the plain wording. Any other patient index, or a user
        // who can act for other patients, gets the nickname variant. For example, index 0 for a
        // self-only user with a count of 3 passes 3 as both the plural quantity and the only
        // format argument.
        if (getPatientIndex() == 0 &&
            SessionStore.getUser().isSelfOnly()) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_newletter, this.getCount(), this.getCount());
        }
        return context.getResources().getQuantityString(R.plurals.wp_alert_newletter_pt, this.getCount(), getPatientAccess().getNickname(), this.getCount());
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        // Enabled only while the server does not support the letters springboard feature.
        return !SpringboardFeature.LETTERS.isServerSupported();
    }

    @Override
    @Nullable
    public Intent getIntent(@NonNull Context context) {
        // Route to WebLettersActivity
        return WebLettersActivity.createIntent(context, this);
    }

    @Override
    public boolean isNavigable() {
        return true;
    }
}
