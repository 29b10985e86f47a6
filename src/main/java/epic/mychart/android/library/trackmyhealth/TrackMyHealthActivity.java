/*
 * Opens the patient-entered flowsheet list in the web app. When Google Fit is enabled, it also
 * adds a menu item that opens the Google Fit connections screen. handleIntent sets the inherited
 * title, button type and loading view, then hands the whole intent to loadWebAppForIntent along
 * with the app name.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.googlefit.GoogleFitLinksActivity;
import epic.mychart.android.library.googlefit.GoogleFitRequests;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Google Fit readings are synced into these flowsheets; its link is managed from here.
        if (GoogleFitRequests.isFitEnabled())
        {
            // The item carries its intent directly, so selecting it starts the connections screen
            // without any item-selection handler in this class. The null and false arguments are
            // passed to createIntent as given.
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.wp_manage_connections_title)
                    .setIntent(GoogleFitLinksActivity.createIntent(this, null, null, null, null, false));
        }
        return super.onCreateOptionsMenu(menu);
    }
}
