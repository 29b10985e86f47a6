/*
 * Adds to IWPAlert an appointment date that may be null, plus a provider name and appointment id
 * without nullability stated.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

/**
 * Alert about telemedicine, with the details the server sent for it.
 */
public interface IWPTelemedicineAlert extends IWPAlert {
    @Nullable IWPFormattedDate getAppointmentDate();
    String getProviderName();
    String getAppointmentId();
}
