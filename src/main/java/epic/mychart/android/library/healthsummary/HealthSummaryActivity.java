/*
 * Shows the summary web app and, at the same time, fetches the patient's screening list so that
 * the options menu can offer one entry per screening. handleIntent starts both the page load and
 * the service call. When the service completes, it stores the list in mScreenings and asks for the
 * menu to be rebuilt. onCreateOptionsMenu then turns each screening into an item whose intent
 * opens the screenings web view for that screening's type.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Intent;
import android.view.Menu;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.screenings.ScreeningsServiceProvider;
import epic.mychart.android.library.screenings.WebScreeningsActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

/**
 * Web view for the Health Summary feature: allergies, immunizations, health issues and
 * screenings. A "tab" query parameter (see the deep links) selects the tab shown first. The
 * patient's screenings are loaded alongside, and the menu opens each one's details.
 */
public class HealthSummaryActivity extends JavaScriptWebViewActivity
{
    private ScreeningList mScreenings;

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.HEALTH_SUMMARY.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebAppForIntent(intent, "snapshot");
        // The service runs for the current account's context. Until it completes, mScreenings
        // stays null and the menu has no screening items.
        ScreeningsServiceProvider.getInstance().createService(ContextProvider.get().getContext(SessionStore.getServer(),
                SessionStore.getUser(), SessionStore.getCurrentAccount()))
                .setCompleteListener(new OnWebServiceCompleteListener<ScreeningList>()
                {
                    @Override
                    public void onWebServiceComplete(ScreeningList screenings)
                    {
                        mScreenings = screenings;
                        // Invalidating the menu makes onCreateOptionsMenu run again, now with the
                        // list set.
                        supportInvalidateOptionsMenu();
                    }
                })
                .run();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (mScreenings != null)
        {
            // Item ids count up from Menu.FIRST by list position, so the first screening gets
            // Menu.FIRST and the second gets Menu.FIRST + 1.
            for (int i = 0; i < mScreenings.getScreenings().size(); i++)
            {
                ScreeningType screening = mScreenings.getScreenings().get(i);
                ArrayList<Parameter> parameters = new ArrayList<>();
                parameters.add(new Parameter("type", String.valueOf(screening.getType())));
                // The item carries its own intent, so choosing it starts WebScreeningsActivity
                // with the numeric type parameter unless a selection handler consumes it first.
                menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, screening.getName())
                        .setIntent(new Intent(this, WebScreeningsActivity.class).putParcelableArrayListExtra("ExtraParameters", parameters));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
