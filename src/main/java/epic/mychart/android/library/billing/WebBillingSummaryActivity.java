/*
 * Opens the billing web workflow in a JavaScript web view. handleIntent sets the title and the
 * loading view, then builds the parameter list from the intent's query parameters plus an optional
 * account id. It then loads the workflow named by getMode() for the chosen patient.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Web view for the billing summary: the patient's billing accounts, their balances and payment.
 * The intent may name a patient and an account (see {@link BillingHelper}).
 */
public class WebBillingSummaryActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.BILLING_ACCOUNTS_LIST.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Query parameters passed in the intent come first. The account id, when present, is
        // appended after them.
        List<Parameter> parameters = new ArrayList<>();
        List<Parameter> queryParameters = intent.getParcelableArrayListExtra("queryparameters");
        if (queryParameters != null)
        {
            parameters.addAll(queryParameters);
        }
        String accountId = intent.getStringExtra(BillingHelper.EXTRA_ACCOUNT_ID);
        if (!TextUtil.isEmpty(accountId))
        {
            parameters.add(new Parameter("accountid", accountId));
        }

        // -1 marks an absent extra, and any negative index falls back to getPatientIndex(). For
        // example, an extra of 2 loads patient 2, while a missing extra gives -1, so the current
        // patient is used.
        int patientIndex = intent.getIntExtra(BillingHelper.EXTRA_PATIENT_INDEX, -1);
        loadWorkflowForPatient(getMode(), parameters, true, patientIndex >= 0 ? patientIndex : getPatientIndex());
    }

    /**
     * Returns the web app's mode.
     */
    protected String getMode()
    {
        return "billing";
    }

    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        // A payment in progress is cancelled through the page before the screen closes.
        return true;
    }
}
