/*
 * Adds to IWPAlert an email address and a phone number, each of which may be null when not sent.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about update notification preferences, with the details the server sent for it.
 */
public interface IWPUpdateNotificationPreferencesAlert extends IWPAlert {
    @Nullable String getEmail();
    @Nullable String getPhoneNumber();
}
