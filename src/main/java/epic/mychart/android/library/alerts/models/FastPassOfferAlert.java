/*
 * Reads an appointment type from the alert options and shows a waitlist offer message. The message
 * varies on whether a type is present and whether the patient access is a proxy. Tapping opens the
 * appointment list only for allowed patients, and the alert is neither enabled, persistent nor
 * navigable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferAlert;
import epic.mychart.android.library.appointments.AppointmentListFragment;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.ProxyUtil;
import epic.mychart.android.library.utilities.TextUtil;

public class FastPassOfferAlert extends BaseAlert implements IWPFastPassOfferAlert {
    private String appointmentType;
    private String alertKey;

    public FastPassOfferAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);

        // The appointment type is read from the NAME option, not from a dedicated type key.
        this.appointmentType = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.NAME);
        this.alertKey = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    public String getAppointmentType() {
        return appointmentType;
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        // There are four cases: with a type, proxies get their nickname plus the type and others
        // get the type alone; without a type, proxies get just the nickname and others get a fixed
        // string.
        if (!TextUtil.isEmpty(appointmentType)) {
            if (ProxyUtil.isProxy(getPatientAccess())) {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_pt_visittype, getPatientAccess().getNickname(), appointmentType);
            } else {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_visittype, appointmentType);
            }
        } else {
            if (ProxyUtil.isProxy(getPatientAccess())) {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_pt, getPatientAccess().getNickname());
            } else {
                return context.getResources().getString(R.string.wp_alert_autowaitlist);
            }
        }
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        // Null when the patient at this index may not view the appointment list.
        return AppointmentListFragment.isPatientAllowed(getPatientIndex()) ?
                AppointmentListFragment.createIntent(context) : null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    @Nullable
    public Bitmap getIcon() {
        return SpringboardFeature.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    protected boolean isEnabled() {
        // Returns false unconditionally, unlike the billing alerts, which depend on session state.
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        return false;
    }
}
