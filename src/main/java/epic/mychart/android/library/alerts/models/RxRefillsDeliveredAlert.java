/*
 * Alert whose message and destination depend on how many refills it counts. BaseAlert copies the
 * patient index, type, count and priority from the parsed DummyAlert. getDisplayString picks a
 * plural form by that count, getIntent opens one medication's screen or the medication list, and
 * BaseAlert.isHidden hides the alert when the session-wide medication-alert setting is on or the
 * count is zero.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDeliveredAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

public class RxRefillsDeliveredAlert extends BaseAlert implements IWPRxRefillsDeliveredAlert {

    /**
     * Reads nothing from the alert's options; the fields BaseAlert copies are all this class uses.
     */
    public RxRefillsDeliveredAlert(@NonNull DummyAlert alert) {
        super(alert);
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context c) {
        int count = getCount();

        // The nickname variant takes the nickname as its first format argument and the count as
        // its second. The plain variant takes only the count, which is also what selects the
        // plural form, for example the "other" form for a count of 3 in English.
        if (TextViewUtils.shouldShowPatientNickname(getPatientAccess())) {
            return c.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered_pt, count, getPatientAccess().getNickname(), count);
        }
        return c.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered, count, count);
    }

    @Override
    public Intent getIntent(@NonNull Context c) {
        int count = getCount();
        Intent intent = null;
        // If there is more than 1 item under this menu item, then provide the MedicationsActivity instead for the user to select one
        if (count == 1) {
            intent = MedicationBodyActivity.makeIntent(c, null, getPatientIndex());
        }
        if (intent == null) {
            intent = MedicationsActivity.makeIntent(c, this);
        }

        return intent;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_medications;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.MEDICATIONS_LIST.getBitmap();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }

    @Override
    protected boolean isEnabled() {
        // Returning true here hides the alert whatever its count, because BaseAlert.isHidden ORs
        // this with a zero-count check.
        return SessionStore.shouldHideMedicationAlerts();
    }

}
