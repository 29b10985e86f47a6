/*
 * Builds an upcoming-appointment alert from the alert's date, its provider name and the
 * appointment key, and turns them into one of ten plural messages. The detailed messages need a
 * date and a count other than -1. They then vary on proxy access, on whether a provider is named
 * and on whether the date is today; otherwise one of two fallback messages is used. getIntent
 * opens a single appointment directly when it can and the appointment list otherwise. isNavigable
 * repeats the same two conditions.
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
import epic.mychart.android.library.api.alerts.IWPUpcomingAppointmentsAlert;
import epic.mychart.android.library.appointments.AppointmentListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.ProxyUtil;

public class UpcomingAppointmentsAlert extends BaseAlert implements IWPUpcomingAppointmentsAlert {
    private AlertDate appointmentDate;
    private String providerName;
    private String appointmentId;

    public UpcomingAppointmentsAlert(@NonNull Context context, @NonNull DummyAlert dummyAlert) {
        super(dummyAlert);

        // The result can be null, in which case getDisplayString uses the fallback messages.
        appointmentDate = AlertDate.fromAlert(context, dummyAlert);
        providerName = dummyAlert.getOptions().getProviderName();
        // The KEY option is kept as the appointment id and is later passed to createIntentForCsn.
        appointmentId = dummyAlert.getOptions().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    @Nullable
    public IWPFormattedDate getAppointmentDate() {
        return appointmentDate;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getAppointmentId() {
        return appointmentId;
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();

        // Example: a non-proxy patient with a named provider, today's date and a count of 1 gets
        // the singular form of the today message with only the provider inserted; the today
        // strings take no formatted date.
        if (getAppointmentDate() != null && count != -1) {
            if (ProxyUtil.isProxy(getPatientAccess())) {
                // A whitespace-only provider name counts as absent and selects the no-provider
                // strings.
                if (!StringUtils.isNullOrWhiteSpace(getProviderName())) {
                    if (getAppointmentDate().isToday()) {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_today, count,
                                getPatientAccess().getNickname(), getProviderName());
                    } else {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt, count,
                                getPatientAccess().getNickname(), getAppointmentDate().getFormattedDate(), getProviderName());
                    }
                } else {
                    if (getAppointmentDate().isToday()) {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_today_no_provider, count,
                                getPatientAccess().getNickname());
                    } else {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_no_provider, count,
                                getPatientAccess().getNickname(), getAppointmentDate().getFormattedDate());
                    }
                }
            } else {
                if (!StringUtils.isNullOrWhiteSpace(getProviderName())) {
                    if (getAppointmentDate().isToday()) {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_today, count,
                                getProviderName());
                    } else {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment, count,
                                getAppointmentDate().getFormattedDate(), getProviderName());
                    }
                } else {
                    if (getAppointmentDate().isToday()) {
                        // This is the only detailed variant with no format arguments; the count
                        // only picks the plural form.
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_today_no_provider, count);
                    } else {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_no_provider, count,
                                getAppointmentDate().getFormattedDate());
                    }
                }
            }
        } else {
            // Reached when the date is null or the count is -1; only the nickname is inserted, and
            // only for proxies.
            if (ProxyUtil.isProxy(getPatientAccess())) {
                return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_2010, count,
                        getPatientAccess().getNickname());
            } else {
                return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_2010, count);
            }
        }
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        Intent intent = null;
        // Both conditions must hold, so with a count of 2 the list is used even if the appointment
        // fragment is enabled.
        if (getCount() == 1 && FutureAppointmentFragment.isEnabledFor(getPatientIndex())) {
            // A single appointment opens directly instead of the list
            intent = FutureAppointmentFragment.createIntentForCsn(context, getAppointmentId(), false, null, null, false);
        }

        // Otherwise fall back to the appointment list when it is available
        if (intent == null && AppointmentListFragment.isPatientAllowed(getPatientIndex())) {
            // If the patient may not view the list either, getIntent returns null.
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
        // Uses the same two checks as getIntent, so navigability follows which destinations may
        // exist for this patient.
        return (getCount() == 1 && FutureAppointmentFragment.isEnabledFor(getPatientIndex()))
                || AppointmentListFragment.isPatientAllowed(getPatientIndex());
    }
}
