/*
 * Alert about ticket-based scheduling that reports itself as not navigable and not persistent. Its
 * visibility depends on isTicketSchedulingEnabled, which checks a web setting and two per-patient
 * feature codes. Its message uses the patient nickname when one should be shown.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPSchedulingTicketAlert;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.webapp.WebRequestHelper;

public class SchedulingTicketAlert extends BaseAlert implements IWPSchedulingTicketAlert {

    public SchedulingTicketAlert(@NonNull DummyAlert alert) {
        super(alert);
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context c) {
        return TextViewUtils.shouldShowPatientNickname(getPatientAccess()) ? c.getString(R.string.wp_alert_schedulingticket_pt, getPatientAccess().getNickname()) : c.getString(R.string.wp_alert_schedulingticket);
    }

    @Override
    public Intent getIntent(@NonNull Context c) {
        // Only when the session has the TICKET_SCHEDULING feature does this use the default
        // scheduling intent. Otherwise it opens WebSchedulingActivity with a bare intent carrying
        // no extras.
        if (SessionStore.hasFeature(AuthenticateResponse.MyChartFeature.TICKET_SCHEDULING)) {
            return WebSchedulingActivity.createDefaultSchedulingIntent(c);
        }
        return new Intent(c, WebSchedulingActivity.class);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.SCHEDULE_APPOINTMENT.getBitmap();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        // Per BaseAlert's contract, false means only dismissal is offered, even though getIntent
        // still builds an intent.
        return false;
    }

    /**
     * Returns true if Ticket-Based Scheduling is enabled.
     *
     * @return True if Ticket-Based Scheduling is enabled, false otherwise
     */
    private boolean isTicketSchedulingEnabled() {
        // All three must hold for the given patient index: mobile-optimized web on, "MOBSCHED"
        // absent and "TKTSCHED" present. If a patient has both codes, the result is false and the
        // alert is hidden.
        return WebRequestHelper.isMobileOptimizedWebEnabled() && !SessionStore.indexHasFeature("MOBSCHED", getPatientIndex()) && SessionStore.indexHasFeature("TKTSCHED", getPatientIndex());
    }

    @Override
    protected boolean isEnabled() {
        // Inverted because true from isEnabled hides the alert in BaseAlert.isHidden. The alert
        // therefore shows only when ticket scheduling is on and the count is nonzero.
        return !isTicketSchedulingEnabled();
    }
}
