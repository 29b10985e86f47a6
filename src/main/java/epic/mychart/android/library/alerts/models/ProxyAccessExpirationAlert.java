/*
 * Models an alert that proxy access to a patient will expire. It is created directly from a
 * patient index and a date string rather than from a source alert. The constructor passes null to
 * the base class and then fills the inherited fields itself. The display text combines the patient
 * nickname with the parsed date's formatted text, and the alert has no intent and no bitmap.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertDate;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPProxyAccessExpirationAlert;

/**
 * An Alert to indicate that proxy access to a patient will expire.
 */
public class ProxyAccessExpirationAlert extends BaseAlert implements IWPProxyAccessExpirationAlert {

    private AlertDate expirationDate;

    public ProxyAccessExpirationAlert(int patientIndex, String expirationDateString) {
        // There is no source alert, so the inherited patient index, count, type and priority are
        // set explicitly below instead of being read from one.
        super(null);

        this.patientIndex = patientIndex;
        count = 1;
        alertType = AlertType.PROXY_ACCESS_EXPIRATION;
        // Integer.MIN_VALUE is the smallest int, the opposite extreme from the Integer.MAX_VALUE
        // that PushNotificationRegistrationAlert uses.
        priority = Integer.MIN_VALUE;

        // The result of AlertDate.parse is stored without a null check.
        expirationDate = AlertDate.parse(expirationDateString);
    }

    @Override
    public IWPFormattedDate getExpirationDate() {
        return expirationDate;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // Dereferences both the patient access and the parsed date, so both must be non-null
        // whenever the text is requested.
        return context.getString(R.string.wp_alert_proxyaccessexpiration, getPatientAccess().getNickname(),
                getExpirationDate().getFormattedDate());
    }

    @Override
    public int getIconResId() {
        return R.drawable.wp_alert_access_expiry;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Nullable
    @Override
    public Intent getIntent(@NonNull Context context) {
        return null;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return null;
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
