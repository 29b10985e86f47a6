package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The Alert object to display web only alerts.
 */
public class WebOnlyAlert extends BaseAlert implements IWPAlert {

    private String label;
    private int itemCount;

    /**
     * {@link WebOnlyAlert} constructor.
     * @param label The label shown in the alert.
     * @param numAlerts The number of {@link BaseAlert}s about the item.
     * @param patientIndex The index of the patient this applies to.
     */
    public WebOnlyAlert(String label, int numAlerts, int patientIndex) {
        // No DummyAlert backs this alert, so the base fields are assigned directly here.
        super(null);
        this.patientIndex = patientIndex;
        // count is fixed at 1. The number of underlying alerts lives in itemCount instead.
        this.count = 1;
        this.alertType = AlertType.WEB_ONLY;

        // Lowest priority
        this.priority = Integer.MIN_VALUE;

        this.label = label;
        this.itemCount = numAlerts;
    }

    /**
     * The label (key) of these alerts.
     */
    public String getLabel() {
        return label;
    }

    /**
     * The number of {@link BaseAlert}s that go through the defined label.
     */
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public @NonNull
    String getDisplayString(@NonNull Context context) {
        boolean isFeatureJump = SessionStore.hasFeature(AuthenticateResponse.UserFeature.WEB_ONLY_ALERT_JUMP);
        // With more than one patient, or in community mode, the text is pluralized by itemCount
        // and formatted with the label only. Otherwise a fixed string is used. WEB_ONLY_ALERT_JUMP
        // selects the jump variant in both branches.
        return SessionStore.getPatientCount() > 1 || SessionStore.isCommunityMode() ?
                context.getResources().getQuantityString((isFeatureJump ? R.plurals.wp_alert_webonly_pt_jump : R.plurals.wp_alert_webonly_pt), getItemCount(), getLabel()) :
                context.getResources().getString((isFeatureJump ? R.string.wp_alert_webonly_jump : R.string.wp_alert_webonly));
    }

    @Override
    public int getIconResId() {
        return R.drawable.wp_alert_jump;
    }

    @Override
    public @Nullable
    Intent getIntent(@NonNull Context context) {
        return null;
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
