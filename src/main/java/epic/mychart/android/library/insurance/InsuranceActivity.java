package epic.mychart.android.library.insurance;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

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

        // Deep links pass their query parameters on to the web app.
        List<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
        loadWebApp("insurance", parameters, true);
    }
}
