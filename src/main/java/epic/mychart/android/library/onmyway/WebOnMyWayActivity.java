/*
 * Shows the web-based on-my-way page inside a JavaScript web view and turns links that carry a
 * destination query into a directions request. handleIntent sets the title and loading view before
 * asking the base class to load the web app. Once content is ready, alerts are refreshed for the
 * current account and an arrival check runs before the base class continues.
 */
package epic.mychart.android.library.onmyway;

import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.util.Set;

/**
 * Web On My Way Activity
 */

public class WebOnMyWayActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.ONMYWAY.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebApp("OnMyWay", null, true);
    }

    @Override
    protected void onContentReady()
    {
        AlertManager.getInstance().refreshAlerts(this, SessionStore.getCurrentAccount());
        ArrivalMonitor.checkArrival(this);
        super.onContentReady();
    }

    @Override
    protected boolean handleCustomUrl(Uri uri)
    {
        Set<String> queryParamNames = uri.getQueryParameterNames();
        String destination = uri.getQueryParameter("destination");
        // A link such as one ending in ?destination=Main%20St opens directions and returns true to
        // report the link as handled. Any link without a non-null destination value returns false.
        if (queryParamNames.contains("destination") && destination != null)
        {
            TextViewUtils.openDirections(this, destination, "for on my way", webView);
            return true;
        }
        return false;

    }

    @Override
    protected void updateTitle()
    {
        setTitle(pageTitle);
    }
}
