/*
 * Reads an email, a phone number and a caret-separated list of causes from the alert options. The
 * causes set two flags, which isEnabled checks together with whether the account settings feature
 * is on. The display text is fixed. Tapping opens notification preferences, with this alert passed
 * to the activity.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPUpdateNotificationPreferencesAlert;

import java.util.Arrays;
import java.util.List;

/**
 * Alert model for notifying the user that he/she needs to update their notification preferences.
 * Opening the alert leads to the notification preferences.
 */
public class UpdateNotificationPreferencesAlert extends BaseAlert implements IWPUpdateNotificationPreferencesAlert {
    private String email;
    private String phoneNumber;

    /**
     * Both flags stay false unless the matching token appears in the causes option.
     */
    private boolean contactInfoNeeded;
    private boolean commPrefsNeeded;

    public UpdateNotificationPreferencesAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
        this.email = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.EMAIL);
        this.phoneNumber = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.PHONE);

        String notificationPreferencesCauses = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.NotificationPreferencesCauses);
        // Parsing runs in the constructor, so the flags are set before isEnabled can read them.
        parseNotificationCauses(notificationPreferencesCauses);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Override
    public Bitmap getIcon() {
        return null;
    }

    @Nullable
    @Override
    public String getDisplayString(@NonNull Context context) {
        return context.getString(R.string.wp_alert_update_notification_preferences);
    }

    @Nullable
    @Override
    public Intent getIntent(@NonNull Context context) {
        return NotificationPreferencesActivity.createIntent(context, this);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Nullable
    @Override
    public String getEmail() {
        return this.email;
    }

    @Nullable
    @Override
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }

    @Override
    protected boolean isEnabled() {
        // With the feature off, the alert is enabled whatever the causes; with it on, a
        // contact-info cause disables it even when commPrefs is also present, so
        // "contactInfo^commPrefs" yields false and "commPrefs" alone yields true.
        if (!AccountSettingsHelper.isFeatureEnabled()) {
            return true;
        } else if (contactInfoNeeded) {
            return false;
        }else if (commPrefsNeeded) {
            return true;
        } else {
            return false;
        }
    }

    private void parseNotificationCauses(String notificationPreferencesCauses) {
        // Null or blank input returns early, leaving both flags false.
        if (StringUtils.isNullOrWhiteSpace(notificationPreferencesCauses)) return;

        // Causes are separated by a caret
        List<String> causes = Arrays.asList(notificationPreferencesCauses.split("\\^"));
        // Each token must match exactly, so a different case or surrounding spaces, as in
        // "commPrefs ", do not match.
        contactInfoNeeded = causes.contains("contactInfo");
        commPrefsNeeded = causes.contains("commPrefs");
    }
}
