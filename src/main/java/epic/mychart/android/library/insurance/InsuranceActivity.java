/*
 * Loads the insurance web app in the shared JavaScript web view. handleIntent sets the title from
 * the springboard feature and binds the loading container, then loads the page for the incoming
 * intent with the name "insurance".
 */
package epic.mychart.android.library.insurance;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Web view for the Insurance feature: the patient's coverages and insurance cards.
 */
public class InsuranceActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.INSURANCE.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebAppForIntent(intent, "insurance");
    }
}
