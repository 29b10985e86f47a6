/*
 * Models a password-expiration alert that builds its expiration date from the source alert during
 * construction, which is why the constructor needs a Context. The display string puts that date's
 * formatted text into a string resource, or is empty when no date was built. Tapping opens account
 * settings. The alert is enabled only while account settings are reported unavailable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.alerts.AlertDate;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPPasswordExpireAlert;

/**
 * Wrapper class for a password expired Alert.
 */
public class PasswordExpireAlert extends BaseAlert implements IWPPasswordExpireAlert {

    /**
     * Null whenever AlertDate.fromAlert yields no date; getDisplayString then returns "".
     */
    private AlertDate expirationDate;

    /**
     * Constructs a new PasswordExpireAlert from a DummyAlert.
     */
    public PasswordExpireAlert(@NonNull final Context context, @NonNull DummyAlert dA) {
        super(dA);

        expirationDate = AlertDate.fromAlert(context, dA);
    }

    @Nullable
    @Override
    public IWPFormattedDate getExpirationDate() {
        return expirationDate;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // Guards the dereference on the next line; without it, a missing date would throw a
        // NullPointerException.
        if(getExpirationDate() == null) { return ""; }
        return context.getString(R.string.wp_alert_passwordexpire, getExpirationDate().getFormattedDate());
    }

    @Override
    protected boolean isEnabled() {
        // Enabled exactly when AccountSettingsHelper reports account settings unavailable.
        return !AccountSettingsHelper.isAccountSettingsAvailable();
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        return AccountSettingsActivity.createIntent(context);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_accountsettings;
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
}
