/*
 * Represents an onboarding alert for linking community accounts: its text names the app, and its
 * intent opens the web screen for managing linked accounts. It is tied to no patient, so the
 * constructor sets the patient index to -1, while getPatientAccess and getPatient both return the
 * session's first account. It is not enabled, not persistent, and navigable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewCommunityConnectionAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * Generic Alert class for community linkage.
 */
public class CommunityConnectionAlert extends BaseAlert implements IWPNewCommunityConnectionAlert {

    public CommunityConnectionAlert(@NonNull Context context, @NonNull DummyAlert alert) {
        super(alert);
        // This is a general alert that is not associated with a patient.
        patientIndex = -1;
    }

    @Override
    public @NonNull
    String getDisplayString(@NonNull Context context) {
        // The resource app name is only a default. A non-empty app name in SessionStore replaces
        // it, so the session value is used whenever one is set.
        String appName = context.getString(R.string.app_name);
        if (!TextUtil.isEmpty(SessionStore.getAppName())) {
            appName = SessionStore.getAppName();
        }

        return context.getString(R.string.wp_alert_happy_together_onboarding, appName);
    }

    @Override
    public @Nullable
    Intent getIntent(@NonNull Context context) {
        return WebCommunityManageMyAccountsActivity.makeIntent(context, true);
    }

    @Override
    public int getIconResId() {
        return R.drawable.wp_colored_external_data_icon;
    }

    /**
     * Overridden because the patient index is -1 here; index 0 gives callers that need a patient a
     * real account.
     */
    @Override
    public PatientAccess getPatientAccess() {
        // Get the default patient
        return SessionStore.getAccount(0);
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

    @Override
    public IWPPatient getPatient() {
        return getPatientAccess();
    }
}
