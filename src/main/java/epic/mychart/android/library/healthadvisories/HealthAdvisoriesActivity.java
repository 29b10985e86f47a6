package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * Web view for the Health Reminders feature: the patient's health maintenance topics.
 */
public class HealthAdvisoriesActivity extends JavaScriptWebViewActivity
{
    private static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity#patientIndex";

    /**
     * Opens the health reminders of the patient the alert belongs to.
     */
    public static Intent makeIntent(Context context, BaseAlert alert)
    {
        Intent intent = new Intent(context, HealthAdvisoriesActivity.class);
        intent.putExtra(EXTRA_PATIENT_INDEX, alert.getPatientIndex());
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.HEALTH_REMINDERS_LIST.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Deep links pass their query parameters on to the web app.
        List<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
        int patientIndex = intent.getIntExtra(EXTRA_PATIENT_INDEX, -1);
        if (patientIndex >= 0)
        {
            loadWorkflowForPatient("healthmaint", parameters, true, patientIndex);
        }
        else
        {
            loadWebApp("healthmaint", parameters, true);
        }
    }
}
