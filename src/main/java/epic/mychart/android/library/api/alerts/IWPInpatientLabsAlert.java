/*
 * Inpatient lab alert joining the encounter alert contract with lab name, id and date, each
 * possibly null.
 */
package epic.mychart.android.library.api.alerts;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;

public interface IWPInpatientLabsAlert extends IPEEncounterAlert, IWPAlert {
    @Nullable String getLabName();
    @Nullable String getLabId();
    @Nullable IWPFormattedDate getLabDate();
}
