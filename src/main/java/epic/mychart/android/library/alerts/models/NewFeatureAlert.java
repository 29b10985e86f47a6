package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The Alert object to display new feature alerts.
 */
public class NewFeatureAlert extends BaseAlert implements IWPNewFeatureAlert {

    private String text;
    private int iconResId;
    private Intent intent;
    private WPNewFeatureKey featureKey;

    @Override
    public IWPPatient getPatient() {
        return getPatientAccess();
    }

    /**
     * {@link NewFeatureAlert} constructor.
     * @param text The text for the alert.
     * @param iconResId The resource id for the icon image.
     * @param intent What the alert should launch.
     * @param patientIndex The index of the patient this applies to.
     * @param featureKey The alert key
     */
    public NewFeatureAlert(String text, int iconResId, Intent intent, int patientIndex, WPNewFeatureKey featureKey) {
        // Not backed by a DummyAlert. The base fields are set directly, and count is fixed at 1.
        super(null);
        this.count = 1;
        this.alertType = AlertType.NEW_FEATURE;
        // patientIndex is stored, but getPatientAccess below ignores it and always returns account
        // 0.
        this.patientIndex = patientIndex;

        // Set the priority to the lowest
        this.priority = Integer.MIN_VALUE;

        this.text = text;
        this.iconResId = iconResId;
        this.intent = intent;
        this.featureKey = featureKey;
    }

    @Override
    public @NonNull
    String getDisplayString(@NonNull Context context) {
        // Returns the constructor text unchanged, with no resource lookup or pluralization.
        return text;
    }

    @Override
    public @Nullable
    Intent getIntent(@NonNull Context context) {
        // The same Intent instance passed to the constructor is returned on every call.
        return intent;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public PatientAccess getPatientAccess() {
        // Return the first patient
        return SessionStore.getAccount(0);
    }

    @Override
    public WPNewFeatureKey getNewFeatureKey() {
        return featureKey;
    }

    @Override
    public @Nullable
    Bitmap getIcon() {
        return null;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }
}
