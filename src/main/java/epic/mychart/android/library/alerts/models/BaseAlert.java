package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Base class for alerts.
 *
 */
public abstract class BaseAlert implements IPEAlert, IWPAlert {
    /**
     * These fields are package-private so subclasses in this package can read them directly;
     * TelemedicineAlert returns count this way.
     */
    int patientIndex;
    AlertType alertType; // Refers to the type of the alert sent from the server; null if no DummyAlert was given
    int count;
    int priority;

    /**
     * With a null alert every field keeps its Java default: index 0, count 0, priority 0, and a
     * null alertType.
     */
    public BaseAlert(@Nullable DummyAlert alert) {
        if (alert != null) {
            patientIndex = alert.getPatientIndex();
            alertType = alert.getAlertType();
            count = alert.getCount();
            priority = alert.getPriority();
        }
    }

    public int getPatientIndex() {
        return patientIndex;
    }

    public AlertType getAlertType() {
        return alertType;
    }

    /**
     * The order in which alerts are listed: higher first.
     * @return The priority.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns whether or not the alert should be hidden or not.
     * Alerts are hidden if {@link #isEnabled()} returns true or they don't contain any data to display.
     * @return Whether or not the alert should be hidden or not.
     */
    public boolean isHidden() {
        // An alert with a count of 0 is always hidden, whatever isEnabled() returns.
        return isEnabled() || getCount() == 0;
    }

    /**
     * The patient access for this alert.
     * @return The patient associated with the alert.
     */
    public PatientAccess getPatientAccess() {
        return SessionStore.getAccount(patientIndex);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public IWPPatient getPatient() {
        return getPatientAccess();
    }

    @Override
    public PEAlertType getType() {
        // This needs a non-null alertType. A switch on a null enum throws NullPointerException,
        // which happens when the constructor was given null.
        switch (getAlertType()) {
            case TODO_TASKS:
                return PEAlertType.ALERT_TYPE_TASK;
            case TODO_CHANGE_TASKS:
                return PEAlertType.ALERT_TYPE_TASK_CHANGES;
            case HEALTH_REMINDERS:
                return PEAlertType.ALERT_TYPE_HEALTH_REMINDER;
            // Both lab types fall through to the same outpatient lab type.
            case NEW_LABS:
            case NEW_OUTPATIENT_LAB:
                return PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB;
            case NEW_INPATIENT_LAB:
                return PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB;
            default:
                return PEAlertType.ALERT_TYPE_UNKNOWN;
        }
    }

    /**
     * Whether the alert should be hidden regardless of its count.
     * @return True if the alert should be hidden.
     */
    protected abstract boolean isEnabled();

    /**
     * Creates the intent to open for this alert
     *
     * @param c The context from which this call was made
     * @return The intent to start, or null if there is none
     */
    @Nullable
    public abstract Intent getIntent(@NonNull Context c);

    /**
     * Returns the drawable resource id for the alert icon
     * @return The drawable resource id for the alert icon.
     */
    public abstract int getIconResId();

    /**
     * Returns a bitmap for the alert icon.
     * @return A bitmap for the alert icon, or null.
     */
    @Nullable
    public abstract Bitmap getIcon();

    /**
     * Is the alert persistent (i.e. should it only be dismissed manually? or should it be dismissed once a screen has been viewed?
     * @return Whether or not the alert is persistent.
     */
    public abstract boolean isPersistent();

    /**
     * Is the alert navigable or is there just the option to dismiss the alert?
     * @return Whether or not the alert is actionable or not.
     */
    public abstract boolean isNavigable();
}
