/*
 * Gives one wait list entry its cell text, built by AppointmentHelper from the entry only when a
 * Context is supplied.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customobjects.TextProvider.StringTextProvider;

public class WaitListEntryItem implements AppointmentViewModel3 {

    @Nullable
    private TextProvider text;

    public WaitListEntryItem(@NonNull final WaitListEntry waitListEntry) {
        // The entry is captured by the source, so each getText call builds the text again from it.
        text = new StringTextProvider(new StringTextProvider.StringSource() {
            @Nullable
            @Override
            public String resolve(@NonNull Context context) {
                return AppointmentHelper.getWaitListOfferCellText(context, waitListEntry);
            }
        });
    }

    @Nullable
    public String getText(Context context) {
        // Resolves with the given Context; the result may be null when resolution yields no text.
        return text == null ? null : text.getString(context);
    }
}
