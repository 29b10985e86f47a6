/*
 * Opens the patient estimates web app: handleIntent sets the title from the springboard feature
 * and the loading view, then hands the whole intent to loadWebAppForIntent with the mode
 * "patientestimates".
 */
package epic.mychart.android.library.billing;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Web view for the patient's cost estimates.
 */
public class WebPatientEstimatesActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.PATIENT_ESTIMATES.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebAppForIntent(intent, "patientestimates");
    }
}
