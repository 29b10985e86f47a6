/*
 * Adds to IWPAlert one task change count, which is returned as a primitive int.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about to do change task, with the details the server sent for it.
 */
public interface IWPToDoChangeTaskAlert extends IWPAlert {
    @Nullable int getTaskChangeCount();
}
