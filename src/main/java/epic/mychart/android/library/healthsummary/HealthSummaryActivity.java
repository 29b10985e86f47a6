package epic.mychart.android.library.healthsummary;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Web view for the Health Summary feature: allergies, immunizations, health issues and
 * screenings. A "tab" query parameter (see the deep links) selects the tab shown first.
 */
public class HealthSummaryActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.HEALTH_SUMMARY.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebAppForIntent(intent, "snapshot");
    }
}
