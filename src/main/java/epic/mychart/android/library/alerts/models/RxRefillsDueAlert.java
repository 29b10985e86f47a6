/*
 * The constructor reads the day count, prescription name and key from the alert's options once.
 * getDisplayString then fills one of four PatientContext2 instruction types, chosen by whether the
 * patient nickname is shown and whether the count is exactly 1. It returns an empty string when
 * the data needed for the chosen form is missing. A tap always opens the medication list with the
 * "medrefill" argument. The alert is hidden when the session's medication-alert setting is on or
 * the count is zero.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo.AlertInfoKey;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDueAlert;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A prescription due alert which displays the number of days until submission deadline and the name of the prescription to be refilled.
 *
 */
public class RxRefillsDueAlert extends BaseAlert implements IWPRxRefillsDueAlert {
    // Fields
    private Integer numberOfDays;
    /**
     * Copied from the options in the constructor and never re-read, so a later change to the
     * DummyAlert's options has no effect here.
     */
    private String rxName;
    private String key;

    public RxRefillsDueAlert(@NonNull DummyAlert alert) {
        super(alert);
        // A missing option leaves numberOfDays null, which blanks the display string later. A
        // present value is parsed with Integer.valueOf, so "5" becomes 5 and a non-numeric value
        // throws NumberFormatException out of the constructor.
        if(alert.getOptions().getValue(AlertInfoKey.NUMBER_OF_DAY) != null) {
            numberOfDays = Integer.valueOf(alert.getOptions().getValue(AlertInfoKey.NUMBER_OF_DAY));
        } else {
            numberOfDays = null;
        }
        rxName = alert.getOptions().getValue(AlertInfoKey.NAME);
        key = alert.getOptions().getValue(AlertInfoKey.KEY);
    }

    /**
     * Get the number of days until submission deadline
     *
     * @return the number of days
     */
    @Override
    @Nullable
    public Integer getNumberOfDays() {
        return numberOfDays;
    }

    /**
     * Get the name of the single prescription in the alert or null if alert has multiple prescriptions.
     *
     * @return the name
     */
    @Override
    @Nullable
    public String getRxName() {
        return rxName;
    }

    /**
     * Gets the key associated with this alert, if it exists.
     *
     * @return The key for this alert if it exists. Otherwise, null.
     */
    @NonNull
    public String getKey() {
        return key;
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();

        // The day count is required in every form, but the name matters only for a single
        // prescription. With a count of 1 and an empty name the result is "". With a count of 3
        // and no name the multiple-prescription form is still used.
        if (getNumberOfDays() == null || (count == 1 && TextUtil.isEmpty(getRxName()))) {
            return "";
        } else if (TextViewUtils.shouldShowPatientNickname(getPatientAccess())) {
            // Each branch builds a fresh map of string values for formatInstruction, so numbers go
            // through String.valueOf. For example, 7 days becomes "7".
            if (count == 1) {
                Map<String, String> contextMap = new HashMap<>();
                contextMap.put("PatientNickname", getPatientAccess().getNickname());
                contextMap.put("PrescriptionName", getRxName());
                contextMap.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return PatientContext2.formatInstruction(context, PatientContext2.InstructionType.RxRefillDueAlertProxySingle, contextMap);
            } else {
                Map<String, String> contextMap = new HashMap<>();
                contextMap.put("PatientNickname", getPatientAccess().getNickname());
                contextMap.put("NumberOfPrescriptions", String.valueOf(count));
                contextMap.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return PatientContext2.formatInstruction(context, PatientContext2.InstructionType.RxRefillDueAlertProxyMultiple, contextMap);
            }
        } else {
            if (count == 1) {
                Map<String, String> contextMap = new HashMap<>();
                contextMap.put("PrescriptionName", getRxName());
                contextMap.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return PatientContext2.formatInstruction(context, PatientContext2.InstructionType.RxRefillDueAlertPatientSingle, contextMap);
            } else {
                Map<String, String> contextMap = new HashMap<>();
                contextMap.put("NumberOfPrescriptions", String.valueOf(count));
                contextMap.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return PatientContext2.formatInstruction(context, PatientContext2.InstructionType.RxRefillDueAlertPatientMultiple, contextMap);
            }
        }
    }

    @Override
    public Intent getIntent(@NonNull Context c) {
        // Unlike the other medication alerts, this ignores the count and never opens a single
        // medication's screen.
        return MedicationsActivity.makeIntent(c, this, "medrefill");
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
        // True hides the alert regardless of count, via BaseAlert.isHidden.
        return SessionStore.shouldHideMedicationAlerts();
    }
}
