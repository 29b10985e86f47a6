/*
 * Packs a questionnaire's id, name and URL into an intent. On launch, it loads the questionnaires
 * web app with them as parameters. Unlike the education screen, it treats empty values like
 * missing ones through TextUtil.isEmpty. Any event the web app sends is passed to
 * setWebAppFinished in the base activity.
 */
package epic.mychart.android.library.todo;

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
 * Shows a questionnaire that the care team assigned to the patient as a To Do task, in the
 * server's questionnaires web app. Closes with RESULT_OK once the questionnaire is submitted, so
 * the task list refreshes.
 */
public class PatientAssignedQuestionnaireWebViewActivity extends JavaScriptWebViewActivity
{
    /**
     * Prefixed with the class name; makeIntent writes these keys and handleIntent reads them back.
     */
    private static final String EXTRA_ID = "epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity#id";
    private static final String EXTRA_NAME = "epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity#name";
    private static final String EXTRA_URL = "epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity#url";

    /**
     * Creates the intent that shows an assigned questionnaire.
     *
     * @param questionnaireId   The questionnaire's id.
     * @param questionnaireName The questionnaire's name, shown as the title.
     * @param questionnaireUrl  The questionnaire's page in the web app. May be null.
     */
    public static Intent makeIntent(Context context, String questionnaireId, String questionnaireName, String questionnaireUrl)
    {
        Intent intent = new Intent(context, PatientAssignedQuestionnaireWebViewActivity.class);
        intent.putExtra(EXTRA_ID, questionnaireId);
        intent.putExtra(EXTRA_NAME, questionnaireName);
        intent.putExtra(EXTRA_URL, questionnaireUrl);
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        pageTitle = intent.getStringExtra(EXTRA_NAME);
        // Both a null name and an empty name fall back to the Questionnaires feature name, so an
        // empty string is never used as the title.
        if (TextUtil.isEmpty(pageTitle))
        {
            pageTitle = SpringboardFeature.QUESTIONNAIRES.getName(this);
        }

        List<Parameter> parameters = new ArrayList<>();
        // The id is always sent, even when it is null, but the URL is sent only when it is
        // non-empty. For example, id "7" and URL "" give the single parameter id=7.
        parameters.add(new Parameter("id", intent.getStringExtra(EXTRA_ID)));
        String url = intent.getStringExtra(EXTRA_URL);
        if (!TextUtil.isEmpty(url))
        {
            parameters.add(new Parameter("url", url));
        }
        loadWebApp("Questionnaires", parameters, true);
    }

    @Override
    protected void onWebAppEvent(String event)
    {
        // As in the questionnaires list, any event from the web app marks it finished.
        setWebAppFinished(true);
    }
}
