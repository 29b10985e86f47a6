/*
 * Callback for a picked medication. It passes the medication, its encounter context, a flag for a
 * linked entry, the theme, a provider listener and a push-notification flag.
 */
package com.brivitra.patientengagement.happeningsoon.listener;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;

public interface MedicationSelectionListener {

    void onMedicationSelected(EventDetails.Medication2 medication, EncounterContext encounterContext, Boolean isLinkedMedication, IPETheme theme, ProviderSelectionListener providerSelectionListener, Boolean handlePushMedNotifications);

}
