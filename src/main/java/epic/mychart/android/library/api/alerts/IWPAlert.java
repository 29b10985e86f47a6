/*
 * Common view of an alert: a count, the patient it belongs to, and display text built from a
 * Context, which may be null.
 */
package epic.mychart.android.library.api.alerts;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.api.patient.IWPPatient;

public interface IWPAlert {
    int getCount();
    IWPPatient getPatient();
    @Nullable
    String getDisplayString(@NonNull Context context);
}
