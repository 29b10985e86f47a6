package epic.mychart.android.library.premiumbilling;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * Web view for the Premium Billing feature: the patient's insurance invoices and their payment.
 */
public class WebPremiumBillingActivity extends JavaScriptWebViewActivity
{
    private static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity#patientIndex";

    /**
     * Opens the insurance invoices of the patient the alert belongs to.
     */
    public static Intent createIntent(Context context, BaseAlert alert)
    {
        Intent intent = new Intent(context, WebPremiumBillingActivity.class);
        intent.putExtra(EXTRA_PATIENT_INDEX, alert.getPatientIndex());
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.PREMIUM_BILLING.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Deep links pass their query parameters on to the web app.
        List<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
        int patientIndex = intent.getIntExtra(EXTRA_PATIENT_INDEX, -1);
        if (patientIndex >= 0)
        {
            loadWorkflowForPatient("premiumbilling", parameters, true, patientIndex);
        }
        else
        {
            loadWebApp("premiumbilling", parameters, true);
        }
    }

    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        // A payment in progress is cancelled through the page before the screen closes.
        return true;
    }
}
