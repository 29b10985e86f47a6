/*
 * Builds a visit summary alert from a visit key, a visit type, a visit date and a provider name in
 * the alert options. getDisplayString picks a single-visit message, varying on proxy access and on
 * whether a provider is named, or else a multiple-visit message that carries the count. getIntent
 * opens the after-visit summary for a single visit with a key, and otherwise opens the appointment
 * list when the patient is allowed to view it.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPVisitSummaryAlert;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentListFragment;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.ProxyUtil;
import epic.mychart.android.library.utilities.TextUtil;

public class VisitSummaryAlert extends BaseAlert implements IWPVisitSummaryAlert {
    private String visitKey;
    private String visitType;
    private AlertDate visitDate;
    private String providerName;

    public VisitSummaryAlert(@NonNull Context context, @NonNull DummyAlert dummyAlert) {
        super(dummyAlert);

        // The KEY option is stored as the visit key and exposed through getVisitDAT, which
        // getIntent uses to open the summary.
        this.visitKey = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.KEY);
        this.visitType = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.VISIT_TYPE);
        // The extra true argument is passed through to AlertDate.fromAlert; the result may be
        // null, which getDisplayString checks for.
        this.visitDate = AlertDate.fromAlert(context, dummyAlert, true);
        this.providerName = dummyAlert.getOptions().getProviderName();
    }

    @Override
    public String getVisitDAT() {
        return visitKey;
    }

    @Override
    public IWPFormattedDate getVisitDate() {
        return visitDate;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getVisitType() {
        return visitType;
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        // Only a count of exactly 1 shows visit details; any other count, including 0, takes the
        // multiple-visit branch.
        if (getCount() == 1) {
            // Without a date there is no sensible string to display.
            if (getVisitDate() == null) {
                return "";
            } else if (ProxyUtil.isProxy(getPatientAccess())) {
                if (StringUtils.isNullOrWhiteSpace(getProviderName())) {
                    // The date object itself is the format argument, so the text shows its string
                    // form.
                    return context.getString(R.string.wp_alert_visitsummary_pt_no_provider, getPatientAccess().getNickname(), getVisitDate());
                } else {
                    return context.getString(R.string.wp_alert_visitsummary_pt, getPatientAccess().getNickname(), getProviderName(), getVisitDate());
                }
            } else {
                if (StringUtils.isNullOrWhiteSpace(getProviderName())) {
                    return context.getString(R.string.wp_alert_visitsummary_no_provider, getVisitDate());
                } else {
                    return context.getString(R.string.wp_alert_visitsummary, getProviderName(), getVisitDate());
                }
            }
        } else {
            if (ProxyUtil.isProxy(getPatientAccess())) {
                // The count is converted to text first, so a count of 3 is inserted as "3";
                // proxies also get the nickname before it.
                return context.getString(R.string.wp_alert_visitsummary_pt_multiple, getPatientAccess().getNickname(), String.valueOf(getCount()));
            } else {
                return context.getString(R.string.wp_alert_visitsummary_multiple, String.valueOf(getCount()));
            }
        }
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        Intent intent = null;

        // Only return an avs if they only have one (otherwise we jump to the list)
        if (getCount() == 1 && !TextUtil.isEmpty(getVisitDAT())) {
            // If this returns null, the list fallback below still applies.
            intent = AppointmentAfterVisitSummaryActivity.makeAvsIntent(context, getVisitDAT());
        }

        // With no summary intent and no permission to view the list, the method returns null.
        if (intent == null && AppointmentListFragment.isPatientAllowed(getPatientIndex())) {
            intent = AppointmentListFragment.createIntent(context);
        }

        return intent;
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
