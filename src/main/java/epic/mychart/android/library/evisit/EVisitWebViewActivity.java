package epic.mychart.android.library.evisit;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.AppointmentListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.WebViewBridge;

/**
 * Hosts the evisit web app and closes itself when a loaded URL reports completion or asks for a
 * native appointment screen.
 */
public class EVisitWebViewActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.EVISIT.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Show web view
        loadWebApp("evisit", null, true);

        // Initialize alert manager
        AlertManager.getInstance().showAlerts(this, SessionStore.getUser());
    }

    @Override
    protected void handleUrl(String url)
    {
        Uri uri = Uri.parse(url);

        // A status of "finished" means the evisit is done and this activity should close.
        String status = uri.getQueryParameter("status");
        // Query values are matched exactly and case-sensitively, unlike the substring checks
        // below.
        boolean statusSubmitted = (status != null && status.equals("finished"));
        String moworkflow = uri.getQueryParameter("moworkflow");
        boolean moworkflowClosed = (moworkflow != null && moworkflow.equals("completeandclose"));

        // The evisit was submitted, show a confirmation message.
        if (statusSubmitted)
        {
            Toast.makeText(this, R.string.wp_evisit_submitted, Toast.LENGTH_SHORT).show();
        }

        // An evisit was submitted or a workflow was closed.  Refresh and close.
        if (statusSubmitted || moworkflowClosed)
        {
            setShouldRefresh(true);
            completeActivity();
        }

        // Open check-in, the visits list or the visit details when the URL asks for them.
        boolean isCheckin = uri.toString().toLowerCase().contains("echeckin");
        boolean isVisitsList = uri.toString().toLowerCase().contains("visitslist");
        boolean isVisitDetails = uri.toString().toLowerCase().contains("visitdetails");
        // Null when the URL has no csn parameter, and passed on as is.
        String csn = uri.getQueryParameter("csn");
        if (isCheckin || isVisitDetails || isVisitsList)
        {
            if (isCheckin)
            {
                startActivity(WebCheckInOnlineActivity.buildCheckInIntent(this, csn, new OrganizationInfo(false), null, true, true));
            }
            else if (isVisitsList)
            {
                startActivity(AppointmentListFragment.createIntent(this));
            }
            else if (isVisitDetails)
            {
                startActivity(FutureAppointmentFragment.createIntentForCsn(this, csn, true, null, null, false));
            }

            setShouldRefresh(true);
            completeActivity();
        }
    }

    @Override
    protected void updateTitle()
    {
        setTitle(pageTitle);
    }

    @Override
    protected void handleBackPressed()
    {
        // Action bar "back" button goes by evisit steps as long as it
        // can keep going back.
        if (webView.canGoBack())
        {
            webView.goBack();
            // goBack starts a new page load, so the finished flag is cleared to track it.
            loadFinished.set(false);
        }
        // Once all evisit steps are exhausted, leave the web view
        else
        {
            exitActivity();
        }
    }

    /**
     * Searches for previous step buttons on the evisit page.  If one is found, it clicks it.  If one is not found and
     * the user has logged out, it finishes the activity.
     */
    @Override
    protected void cancelWorkflow()
    {
        // The listener is installed before the probe script below runs, because the probe reports
        // its result through this listener.
        webViewBridge.setElementListener(new WebViewBridge.ElementListener()
        {
            @Override
            public void onElementMissing()
            {
                // If the user has already logged out, finish the activity.
                if (SessionStore.hasFeature(AuthenticateResponse.UserFeature.LOGOUT))
                {
                    exitActivity();
                }
            }

            @Override
            public void onElementFound()
            {
                // Since the elements have been found, click the element specified by the selector.
                String exp = "$('.button.previousstep').filter(':visible').each(function()"
                        + "{if($(this).css('display')==='none'){return;}$(this).click();return false;});";

                // If the click script throws, the page closes the window through the Android
                // bridge.
                evaluateJavascript("javascript:(function(){try{" + exp + "}catch(err){Android.closeWindow();}})()");
            }
        });

        // Reports 1 if any visible previous-step button is not hidden by display:none. Otherwise
        // it reports 0, and a script error also reports 0.
        evaluateJavascript("javascript:(function(){Android.findElement((function(){try{var n=0;"
                + "$('.button.previousstep').filter(':visible').each(function(){if($(this)"
                + ".css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}"
                + "})());})()");
    }

    @Override
    protected void onCloseRequested()
    {
        //Call beforeunload function on eVisit WebPages before closing.
        webView.evaluateJavascript("$$WP.EVisit.EVisitWorkflowController.triggerBeforeUnload()", new ValueCallback<String>()
        {
            @Override
            public void onReceiveValue(String value)
            {
                finishClose(value);
            }

            public void finishClose(String value) {
                EVisitWebViewActivity.super.onCloseRequested();
            }
        });
    }
}
