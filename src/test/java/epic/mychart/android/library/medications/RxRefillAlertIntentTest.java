/*
 * Parses a refill alert with a count of 1 and patient index 0, wraps it in RxRefillsReadyAlert,
 * and checks that its intent targets MedicationsActivity. It also checks that
 * MedicationBodyActivity.makeIntent gives null when no medication is passed.
 */
package epic.mychart.android.library.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.RxRefillsReadyAlert;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 71: a refill alert opens the medication list, since a detail screen needs a medication.
 */
@RunWith(RobolectricTestRunner.class)
public class RxRefillAlertIntentTest {

    @Test
    public void singleRefillAlertFallsBackToTheMedicationList() {
        Context context = RuntimeEnvironment.getApplication();
        DummyAlert dummy = XmlUtils.parse("<Alert><Count>1</Count><PatientIndex>0</PatientIndex></Alert>", null, DummyAlert.class);
        RxRefillsReadyAlert alert = new RxRefillsReadyAlert(dummy);

        // Even a single refill opens the medication list.
        Intent intent = alert.getIntent(context);

        assertEquals(MedicationsActivity.class.getName(), intent.getComponent().getClassName());
        // With a null medication, makeIntent returns null rather than an intent for the detail
        // screen.
        assertNull(MedicationBodyActivity.makeIntent(context, null, 0));
    }
}
