/*
 * Loads the letters web app in the shared JavaScript web view, titled with the springboard feature
 * name. createIntent lets an alert open this screen, and handleIntent then loads the page for
 * whatever intent arrives.
 */
package epic.mychart.android.library.letters;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Web view for the Letters feature: the letters the organization has sent to the patient.
 */
public class WebLettersActivity extends JavaScriptWebViewActivity
{
    /**
     * Opens the letters of the patient the alert belongs to.
     */
    public static Intent createIntent(Context context, BaseAlert alert)
    {
        // Building the intent is left to the base class's makeAlertIntent, which is given this
        // activity class and the alert.
        return makeAlertIntent(context, WebLettersActivity.class, alert);
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.LETTERS.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebAppForIntent(intent, "letters");
    }
}
