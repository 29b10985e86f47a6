/*
 * Video-visit alert. The constructor reads the appointment date, provider name, appointment id and
 * organization fields from the DummyAlert options, and classifies the visit by its description
 * option as on-demand, cross-organization or neither. Both getDisplayString and getIntent check
 * the cross-organization case first, which ignores the date and provider. For other visits they
 * branch on nickname display, on-demand status, today's date and the count. isEnabled always
 * returns false, so only a zero count hides this alert.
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
import epic.mychart.android.library.alerts.AlertInfo.AlertInfoKey;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPTelemedicineAlert;
import epic.mychart.android.library.appointments.AppointmentListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.telemedicine.TelemedicineHelper;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

public class TelemedicineAlert extends BaseAlert implements IWPTelemedicineAlert {

    private AlertDate appointmentDate;
    private String providerName;
    private String appointmentId;
    /**
     * Compared by exact, case-sensitive equality with the description option. Since the two
     * markers differ, isOnDemand and crossOrg are never both true.
     */
    private final String ondemandMarker = "ondemand";
    private final String xorgMarker = "xorg";
    private boolean isOnDemand;
    private boolean crossOrg;
    private String remoteOrgName;
    private String remoteOrgId;

    public TelemedicineAlert(@NonNull Context c, @NonNull DummyAlert alert) {
        super(alert);

        // Can be null, which makes getDisplayString return an empty string for visits that are not
        // cross-organization.
        appointmentDate = AlertDate.fromAlert(c, alert);
        providerName = alert.getOptions().getProviderName();
        appointmentId = alert.getOptions().getValue(AlertInfoKey.KEY);

        String description = alert.getOptions().getValue(AlertInfo.AlertInfoKey.DESCRIPTION);
        // Calling equals on the constant means a missing description just yields false for both
        // flags.
        isOnDemand = ondemandMarker.equals(description);
        crossOrg = xorgMarker.equals(description);
        remoteOrgName = alert.getOptions().getValue(AlertInfoKey.VIDEO_VISIT_REMOTE_ORGANIZATION_NAME);
        remoteOrgId = alert.getOptions().getValue(AlertInfoKey.VIDEO_VISIT_REMOTE_ORGANIZATION_ID);
    }

    @Nullable
    @Override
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
    public String getDisplayString(@NonNull Context c) {
        // if it is cross org and (telehealth enabled and no remote org name) show regular cross org message no org name
        // if it is cross org and telehealth disabled and no remote org name show disable-telehealth and no org message no org name.
        if(crossOrg){
            // Both candidate strings are built before choosing, so a null remoteOrgName is
            // formatted into the message that is then discarded.
            String crossOrgNoName;
            String crossOrgMessage;
            if(TelemedicineHelper.isTelehealthEnabled()) {
                crossOrgNoName = c.getString(R.string.wp_alert_cross_org_telemedicine_no_org_name);
                crossOrgMessage = c.getString(R.string.wp_alert_cross_org_telemedicine, remoteOrgName);
            } else {
                crossOrgNoName = c.getString(R.string.wp_alert_cross_org_disabled_telemedicine_no_org_name);
                crossOrgMessage = c.getString(R.string.wp_alert_cross_org_disabled_telemedicine, remoteOrgName);
            }
            // A null, empty or whitespace-only name such as "  " selects the no-name wording.
            return StringUtils.isNullOrWhiteSpace(remoteOrgName) ? crossOrgNoName : crossOrgMessage;
        }

        // Cross-organization alerts return before this point, so only regular visits need both a
        // date and a provider to produce a message.
        if (getAppointmentDate() == null || TextUtil.isEmpty(getProviderName())) {
            return "";
        }

        if (TextViewUtils.shouldShowPatientNickname(getPatientAccess())) {
            // On-demand is tested before isToday, so an on-demand visit never shows a date or time
            // even when one was parsed.
            if (isOnDemand) {
                return c.getString(R.string.wp_alert_telemedicine_pt_ondemand, getPatientAccess().getNickname(), getProviderName());
            } else if (getAppointmentDate().isToday()) {
                // Argument order is nickname, time and provider for today, and nickname, date,
                // time and provider otherwise. The plain branch below is the same without the
                // nickname.
                return c.getString(R.string.wp_alert_telemedicine_pt_today, getPatientAccess().getNickname(), getAppointmentDate().getFormattedTime(), getProviderName());
            } else {
                return c.getString(R.string.wp_alert_telemedicine_pt, getPatientAccess().getNickname(), getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
            }
        } else {
            if (isOnDemand) {
                return c.getString(R.string.wp_alert_telemedicine_ondemand, getProviderName());
            } else if (getAppointmentDate().isToday()) {
                return c.getString(R.string.wp_alert_telemedicine_today, getAppointmentDate().getFormattedTime(), getProviderName());
            } else {
                return c.getString(R.string.wp_alert_telemedicine, getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
            }
        }
    }

    @Override
    public Intent getIntent(@NonNull Context c) {
        //For a cross org alert we want to start a specific appointment detail view with info about the video visit
        if(isCrossOrg()){
            // Requires both telehealth and the future-appointment screen for this patient.
            // Otherwise the method returns null and no screen opens.
            if(TelemedicineHelper.isTelehealthEnabled() && FutureAppointmentFragment.isEnabledFor(getPatientIndex())) {
                // Carries only the remote organization id, with null in the second slot and true
                // in the third. It is passed with the appointment id to the appointment detail
                // screen.
                OrganizationInfo organizationInfo = new OrganizationInfo(remoteOrgId, null, true);
                return FutureAppointmentFragment.createIntentForCsn(c, getAppointmentId(), true, organizationInfo, null, false);
            } else {
                return null;
            }
        } else {
            Intent intent = null;
            // If there is more than 1 item under this menu item, then provide the AppointmentListFragment instead for the user to select one
            if (getCount() == 1 && FutureAppointmentFragment.isEnabledFor(getPatientIndex())) {
                intent = FutureAppointmentFragment.createIntentForCsn(c, getAppointmentId(), false, null, null, false);
            }
            if (intent == null && AppointmentListFragment.isPatientAllowed(getPatientIndex())) {
                intent = AppointmentListFragment.createIntent(c);
            }
            // Still null when neither screen is available for this patient.
            return intent;
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public int getCount() {
        // Returns the same field BaseAlert.getCount reads, so the count behaves as in the other
        // alerts.
        return count;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }

    public boolean isCrossOrg() {
        return crossOrg;
    }

    @Override
    protected boolean isEnabled() {
        // Always false, so BaseAlert.isHidden reduces to whether the count is zero.
        return false;
    }
}
