package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * Web view for the Medications feature: the medication list and refill requests. An intent may
 * name another part of the web app to open first, such as "medrefill".
 */
public class MedicationsActivity extends JavaScriptWebViewActivity
{
    private static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.medications.MedicationsActivity#patientIndex";
    private static final String EXTRA_MODE = "epic.mychart.android.library.medications.MedicationsActivity#mode";

    /**
     * Opens the medication list of the patient the alert belongs to.
     */
    public static Intent makeIntent(Context context, BaseAlert alert)
    {
        return makeIntent(context, alert, null);
    }

    /**
     * Opens a part of the medications web app for the patient the alert belongs to.
     *
     * @param mode The part to open, such as "medrefill"; null opens the list.
     */
    public static Intent makeIntent(Context context, BaseAlert alert, String mode)
    {
        Intent intent = new Intent(context, MedicationsActivity.class);
        intent.putExtra(EXTRA_PATIENT_INDEX, alert.getPatientIndex());
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.MEDICATIONS_LIST.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        String mode = intent.getStringExtra(EXTRA_MODE);
        if (TextUtil.isEmpty(mode))
        {
            mode = "medslist";
        }
        // Deep links pass their query parameters on to the web app.
        List<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
        int patientIndex = intent.getIntExtra(EXTRA_PATIENT_INDEX, -1);
        if (patientIndex >= 0)
        {
            loadWorkflowForPatient(mode, parameters, true, patientIndex);
        }
        else
        {
            loadWebApp(mode, parameters, true);
        }
    }
}
