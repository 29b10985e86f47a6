package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Web view for the Track My Health feature: the patient-entered flowsheets.
 */
public class TrackMyHealthActivity extends JavaScriptWebViewActivity
{
    /**
     * Carries no extras. The screen needs nothing from the caller.
     */
    public static Intent makeIntent(Context context)
    {
        return new Intent(context, TrackMyHealthActivity.class);
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.TRACK_MY_HEALTH.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebAppForIntent(intent, "pefltlst");
    }
}
