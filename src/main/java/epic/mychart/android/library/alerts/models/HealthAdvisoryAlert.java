package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPHealthRemindersAlert;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Generic Alert class for Health Advisories.
 */

public class HealthAdvisoryAlert extends BaseAlert implements IWPHealthRemindersAlert {

    private String healthReminderName;

    public HealthAdvisoryAlert(@NonNull DummyAlert alert) {
        super(alert);
        // May be null; getDisplayString treats null, empty and whitespace-only names alike.
        healthReminderName = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
    }

    @Nullable
    @Override
    public String getHealthReminderName() {
        return healthReminderName;
    }

    @Override
    public @NonNull
    String getDisplayString(@NonNull Context context) {
        int count = this.getCount();

        // StringUtils.isNullOrWhiteSpace makes a name of "  " count as missing, so that name falls
        // through to the text without a name.
        if (!StringUtils.isNullOrWhiteSpace(getHealthReminderName())) {
            if (TextViewUtils.shouldShowPatientName(getPatientAccess())) {
                // The format arguments go nickname, reminder name, then count. For one reminder, a
                // count of 1 picks the plural form and is also passed last.
                return context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt, count, this.getPatientAccess().getNickname(), this.getHealthReminderName(), count);
            }
            return context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory, count, this.getHealthReminderName(), count);
        }

        // Without a name, the alert text does not include one.
        if (TextViewUtils.shouldShowPatientName(this.getPatientAccess())) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt_2010, count, getPatientAccess().getNickname(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_2010, count, count);
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        // If ToDo is enabled in the current organization, link to ToDo
        IToDoComponentAPI iToDoComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (iToDoComponentAPI != null && iToDoComponentAPI.hasAccessForToDo(ContextProvider.get().getContext(SessionStore.getOrganization(), SessionStore.getUser(), SessionStore.getAccount(getPatientIndex()))) == ComponentAccessResult.ACCESS_ALLOWED) {
            return SpringboardFeature.TODO.getComponentIntent(context, ContextProvider.get().getContext(SessionStore.getOrganization(), SessionStore.getUser(), SessionStore.getAccount(getPatientIndex())));
        }
        return HealthAdvisoriesActivity.makeIntent(context, this);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_healthadvisories;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.HEALTH_REMINDERS_LIST.getBitmap();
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
        return false;
    }
}
