/*
 * Upcoming appointment alert exposing its id, provider name and date, any of which may be null.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

public interface IWPUpcomingAppointmentsAlert extends IWPAlert {
    @Nullable
    String getAppointmentId();
    @Nullable
    String getProviderName();
    @Nullable
    IWPFormattedDate getAppointmentDate();
}
