/*
 * Shows screening details in the "screeningdetails" web app, passing the intent's parameters
 * through unchanged and titling the page from the "type" parameter. Back steps through the web
 * view's history before leaving, and finishing the activity reports RESULT_OK to the caller.
 */
package epic.mychart.android.library.screenings;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.healthsummary.ScreeningType;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * Implementation of the JavaScriptWebViewActivity for displaying screening details
 */

public class WebScreeningsActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void handleIntent(final Intent extras)
    {
        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        // The title stays empty when there are no extras, no "type" parameter or a type with no
        // mapped title.
        pageTitle = "";
        if (extras != null)
        {
            List<Parameter> parameters = extras.getParcelableArrayListExtra("ExtraParameters");
            for (Parameter parameter : parameters)
            {
                // Each "type" value is parsed with Integer.parseInt, so it must be an integer
                // string. If several are present, the last one sets the title.
                if (parameter != null && "type".equals(parameter.getName()))
                {
                    pageTitle = getTitleForType(Integer.parseInt(parameter.getValue()));
                }
            }
            loadWebApp("screeningdetails", parameters, true);
        }
    }

    @Override
    protected void completeActivity()
    {
        // Set before the superclass completes the activity so that the caller receives RESULT_OK.
        this.setResult(RESULT_OK);
        super.completeActivity();
    }

    @Override
    protected void updateTitle()
    {
        this.setTitle(pageTitle);
    }

    @Override
    protected void handleBackPressed()
    {
        // Back first walks the web view's history and clears loadFinished. The activity exits
        // only when there is no history left.
        if (this.webView.canGoBack())
        {
            this.webView.goBack();
            this.loadFinished.set(false);
        }
        else
        {
            this.exitActivity();
        }
    }

    private String getTitleForType(final int typeValue)
    {
        // Only TB and Immunizations have titles; every other kind gives an empty string.
        ScreeningType.ScreeningTypeKind type = ScreeningType.ScreeningTypeKind.getEnum(typeValue);

        switch (type)
        {
            case TB:
                return getString(R.string.wp_screening_title_tb);
            case Immunizations:
                return getString(R.string.wp_screening_title_immhx);
            default:
                return "";
        }
    }
}
