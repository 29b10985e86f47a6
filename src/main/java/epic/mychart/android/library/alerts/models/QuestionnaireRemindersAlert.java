/*
 * Models a questionnaire reminder alert that adds no data to the base alert. Its text is a plural
 * resource chosen by the count, with a variant naming the patient by nickname when the patient
 * name should be shown. Tapping opens the web questionnaires screen, and the alert is navigable
 * but not persistent. It is enabled only while mobile-optimized web content is reported disabled.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPQuestionnaireRemindersAlert;
import epic.mychart.android.library.questionnaires.WebQuestionnairesActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.webapp.WebRequestHelper;

/**
 * An IAlert for questionnaire reminders.
 */
public class QuestionnaireRemindersAlert extends BaseAlert implements IWPQuestionnaireRemindersAlert {

    /**
     * Constructs a new QuestionnaireRemindersAlert from a DummyAlert.
     */
    public QuestionnaireRemindersAlert(@NonNull DummyAlert dA) {
        super(dA);
    }

    @Override
    protected boolean isEnabled() {
        // Enabled exactly when WebRequestHelper reports mobile-optimized web content as not
        // enabled.
        return !WebRequestHelper.isMobileOptimizedWebEnabled();
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();
        String message;
        if (TextViewUtils.shouldShowPatientName(getPatientAccess())) {
            // The count appears twice: first it picks the plural form, then it fills the last
            // format argument. For example, a count of 1 selects the "one" form, and a count of 4
            // selects the "other" form with 4 in the text.
            message = context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire_pt, count, getPatientAccess().getNickname(), count);
        } else {
            message = context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire, count, count);
        }
        return message;
    }

    @Override
    public Intent getIntent(@NonNull Context context){
        // The alert itself is passed to the activity factory along with the context.
        return WebQuestionnairesActivity.createIntent(context, this);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_questionnaires;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return SpringboardFeature.QUESTIONNAIRES.getBitmap();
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
