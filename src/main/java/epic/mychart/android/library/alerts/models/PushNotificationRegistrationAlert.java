/*
 * Models a prompt to register for push notifications, built from a patient index alone with no
 * source alert. The constructor sets the inherited count, type, patient index and priority itself.
 * The alert shows a fixed string and the account settings icon resource, and opens account
 * settings when tapped. isEnabled returns false, and the alert is navigable but not persistent.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;

/**
 * Wrapper class for a push notification registration Alert.
 */
public class PushNotificationRegistrationAlert extends BaseAlert implements IWPAlert {

    public PushNotificationRegistrationAlert(final int patientIndex) {
        // No source alert exists, so the four inherited fields below are assigned by hand.
        super(null);

        this.count = 1;
        this.alertType = AlertType.PUSH_NOTIFICATION_REGISTRATION;
        this.patientIndex = patientIndex;
        // Integer.MAX_VALUE is the largest int, placing this alert at the far end from the
        // Integer.MIN_VALUE priority of ProxyAccessExpirationAlert.
        this.priority = Integer.MAX_VALUE;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        return context.getString(R.string.wp_alert_pushnotifications);
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Nullable
    @Override
    public Intent getIntent(@NonNull Context context) {
        // Account settings is the destination; no alert data is passed to the activity.
        Intent fun = AccountSettingsActivity.createIntent(context);
        return fun;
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
