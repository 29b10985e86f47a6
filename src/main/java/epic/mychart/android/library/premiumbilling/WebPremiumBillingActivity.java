/*
 * Shows the patient's insurance invoices in a JavaScript web view. createIntent builds an
 * alert-based intent for this screen, and handleIntent sets the title, button type and loading
 * view before loading the "premiumbilling" web app.
 */
package epic.mychart.android.library.premiumbilling;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Web view for the Premium Billing feature: the patient's insurance invoices and their payment.
 */
public class WebPremiumBillingActivity extends JavaScriptWebViewActivity
{
    /**
     * Opens the insurance invoices of the patient the alert belongs to.
     */
    public static Intent createIntent(Context context, BaseAlert alert)
    {
        return makeAlertIntent(context, WebPremiumBillingActivity.class, alert);
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.PREMIUM_BILLING.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        // The title, button type and loading container are all set before this load starts.
        loadWebAppForIntent(intent, "premiumbilling");
    }

    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        // A payment in progress is cancelled through the page before the screen closes.
        return true;
    }
}
