/*
 * Opens the financial assistance web workflow. makeIntent stores the patient index as an extra,
 * and handleIntent reads it back, sets the title and the loading view, and loads the workflow with
 * no extra parameters.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;

/**
 * Web view in which the patient applies for financial assistance.
 */
public class WebFinancialAssistanceActivity extends JavaScriptWebViewActivity
{
    /**
     * Opens financial assistance for a patient.
     *
     * @param patientIndex The patient's index.
     */
    public static Intent makeIntent(Context context, int patientIndex)
    {
        Intent intent = new Intent(context, WebFinancialAssistanceActivity.class);
        intent.putExtra(BillingHelper.EXTRA_PATIENT_INDEX, patientIndex);
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = getString(R.string.wp_billing_financial_assistance_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        // An absent extra falls back directly to getPatientIndex(). A value stored by makeIntent,
        // even a negative one, is passed through unchanged.
        loadWorkflowForPatient("financialassistance", null, true, intent.getIntExtra(BillingHelper.EXTRA_PATIENT_INDEX, getPatientIndex()));
    }

    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        return true;
    }
}
