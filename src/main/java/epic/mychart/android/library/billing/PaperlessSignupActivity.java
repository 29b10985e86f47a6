/*
 * Web view that runs the paperless billing workflow for one patient, whose index arrives as a
 * billing extra.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;

/**
 * Web view in which the patient signs up for paperless billing statements.
 */
public class PaperlessSignupActivity extends JavaScriptWebViewActivity
{
    /**
     * Opens the paperless signup for the patient the alert belongs to.
     */
    public static Intent createIntent(Context context, BaseAlert alert)
    {
        Intent intent = new Intent(context, PaperlessSignupActivity.class);
        // Uses BillingHelper's patient index key, so one extra name serves the billing screens.
        intent.putExtra(BillingHelper.EXTRA_PATIENT_INDEX, alert.getPatientIndex());
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = getString(R.string.wp_billing_paperless_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        // When the extra is absent, the current index from getPatientIndex is used. The workflow
        // gets no parameters.
        loadWorkflowForPatient("paperlessbilling", null, true, intent.getIntExtra(BillingHelper.EXTRA_PATIENT_INDEX, getPatientIndex()));
    }

    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        return true;
    }
}
