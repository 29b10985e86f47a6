/*
 * Opens the symptom checker web app in a JavaScript web view and tells the page whether telehealth
 * is enabled. handleIntent sets the title, button type and loading container before it calls
 * loadWebApp. The cancel workflow is turned on for this screen.
 */
package epic.mychart.android.library.symptomchecker;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.telemedicine.TelemedicineHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Web view for the Symptom Checker feature.
 */
public class SymptomCheckerWebViewActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.SYMPTOMCHECKER.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // As for the custom "symptomchecker" mode, the page is told whether telemedicine is available.
        List<Parameter> parameters = new ArrayList<>();
        // The flag reaches the page as the text "true" or "false", produced by Boolean.toString.
        parameters.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(TelemedicineHelper.isTelehealthEnabled())));
        loadWebApp("symptomchecker", parameters, true);
    }

    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        return true;
    }
}
