/*
 * Adds to IWPAlert one accessor, a health reminder name that may be null when it was not sent.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about health reminders, with the details the server sent for it.
 */
public interface IWPHealthRemindersAlert extends IWPAlert {
    @Nullable String getHealthReminderName();
}
