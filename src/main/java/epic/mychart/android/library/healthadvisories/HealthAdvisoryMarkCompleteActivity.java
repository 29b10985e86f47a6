/*
 * makeIntent packs the url, topic id, cover id and service line into extras. handleIntent turns
 * them back into web app parameters, dropping empty ones, and loads the healthmaintcomplete web
 * app with the same title, button type and loading container as the reminders list.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Web view in which the patient marks a health maintenance topic complete. Closes with RESULT_OK
 * once the web app reports the workflow complete, so the caller refreshes its list.
 */
public class HealthAdvisoryMarkCompleteActivity extends JavaScriptWebViewActivity
{
    /**
     * Keys are private, so callers go through makeIntent rather than filling the extras
     * themselves.
     */
    private static final String EXTRA_URL = "epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity#url";
    private static final String EXTRA_TOPIC_ID = "epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity#topicId";
    private static final String EXTRA_COVER_ID = "epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity#coverId";
    private static final String EXTRA_SERVICE_LINE = "epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity#serviceLine";

    /**
     * Creates the intent that marks a topic complete.
     *
     * @param url         The page of the topic. May be null.
     * @param topicId     The topic's id.
     * @param coverId     The topic's cover id. May be null.
     * @param serviceLine The topic's service line. May be null.
     */
    public static Intent makeIntent(Context context, String url, String topicId, String coverId, String serviceLine)
    {
        Intent intent = new Intent(context, HealthAdvisoryMarkCompleteActivity.class);
        // Null values are stored as null extras and read back as null by getStringExtra in
        // handleIntent.
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TOPIC_ID, topicId);
        intent.putExtra(EXTRA_COVER_ID, coverId);
        intent.putExtra(EXTRA_SERVICE_LINE, serviceLine);
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = SpringboardFeature.HEALTH_REMINDERS_LIST.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Parameter names are the lowercase ones the web app receives; e.g. a null cover id leaves
        // only url, topicid and serviceline in the list, in that order.
        List<Parameter> parameters = new ArrayList<>();
        addParameter(parameters, "url", intent.getStringExtra(EXTRA_URL));
        addParameter(parameters, "topicid", intent.getStringExtra(EXTRA_TOPIC_ID));
        addParameter(parameters, "coverid", intent.getStringExtra(EXTRA_COVER_ID));
        addParameter(parameters, "serviceline", intent.getStringExtra(EXTRA_SERVICE_LINE));
        loadWebApp("healthmaintcomplete", parameters, true);
    }

    private static void addParameter(List<Parameter> parameters, String name, String value)
    {
        // Values TextUtil.isEmpty rejects are left out entirely instead of being sent blank, and
        // this check covers the topic id as well.
        if (!TextUtil.isEmpty(value))
        {
            parameters.add(new Parameter(name, value));
        }
    }

    /**
     * Always true for this screen; what it enables is decided by the base activity.
     */
    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        return true;
    }
}
