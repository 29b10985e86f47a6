/*
 * Holds an optional title and message and shows them as a dialog through AlertDialogHelper, but
 * only when at least one of the two has visible text. An empty AlertInfo2 can therefore be passed
 * to show without producing a blank dialog.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.dialogs.AlertDialogHelper;

/**
 * A class that holds display data for and shows an alert.
 */
public class AlertInfo2 {
    @Nullable public String title;
    @Nullable public String message;

    /**
     * Constructor.
     * @param title The title to display.
     * @param msg The message to display.
     */
    public AlertInfo2(@Nullable String title, @Nullable String msg) {
        this.title = title;
        this.message = msg;
    }

    /**
     * @return Determines whether there is any content to show.
     */
    public boolean hasContent() {
        // A title of "  " together with a null message gives false, so the dialog is skipped. A
        // blank title with a message of "Saved" gives true, and the dialog shows with the blank
        // title.
        return !StringUtils.isNullOrWhiteSpace(title) || !StringUtils.isNullOrWhiteSpace(message);
    }

    /**
     * Shows an alert with the data inside this class on the given Context.
     *
     * @param activityContext The Context to use.
     */
    public void show(@NonNull Context activityContext) {
        if (hasContent()) {
            AlertDialogHelper.showAlert(activityContext, title, message);
        }
    }
}
