/*
 * makeIntent builds an alert intent through the inherited makeAlertIntent, and handleIntent sets
 * the inherited button type, title and loading container before loading the healthmaint web app
 * for that intent.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Web view for the Health Reminders feature: the patient's health maintenance topics.
 */
public class HealthAdvisoriesActivity extends JavaScriptWebViewActivity
{
    /**
     * Opens the health reminders of the patient the alert belongs to.
     */
    public static Intent makeIntent(Context context, BaseAlert alert)
    {
        return makeAlertIntent(context, HealthAdvisoriesActivity.class, alert);
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        // The title is the Health Reminders springboard feature's name, the same one the
        // mark-complete screen uses.
        pageTitle = SpringboardFeature.HEALTH_REMINDERS_LIST.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebAppForIntent(intent, "healthmaint");
    }
}
