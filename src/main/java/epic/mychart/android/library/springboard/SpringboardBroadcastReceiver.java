/*
 * Works out which patient a local broadcast refers to and invalidates that patient's alerts. It
 * does nothing without a signed-in session or a matching patient.
 */
package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Receives the library's local broadcasts that change what the springboard shows: refreshed
 * campaigns of a patient and updated community connections. The patient's alerts are invalidated,
 * so that the springboard and the host load them again.
 */
public class SpringboardBroadcastReceiver extends BroadcastReceiver {
	/**
	 * The extra that names the patient's account index; without it the current patient is meant.
	 */
	private static final String EXTRA_PATIENT_INDEX = "patient_intent_index_key";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive after sign-out, or with no intent, are ignored.
		if (intent == null || !TextViewUtils.isAuthenticated()) {
			return;
		}

		PatientAccess patient;
		if (intent.hasExtra(EXTRA_PATIENT_INDEX)) {
			// The default of -1 only applies when the extra holds no int.
			int index = intent.getIntExtra(EXTRA_PATIENT_INDEX, -1);
			// An index outside the accounts gives no patient, and then nothing is invalidated.
			patient = index >= 0 && index < SessionStore.getAccountCount() ? SessionStore.getAccount(index) : null;
		} else {
			patient = SessionStore.getCurrentAccount();
		}

		if (patient != null) {
			AlertManager.getInstance().invalidateAlerts(context, patient);
		}
	}
}
