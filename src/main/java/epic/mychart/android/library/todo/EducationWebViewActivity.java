/*
 * Builds an intent that carries a material's token, name, page and activity. On launch, it turns
 * those extras into the parameters of the education web app. makeIntent is the only writer of the
 * extra keys and handleIntent the only reader, so both must use the same constants. handleIntent
 * also sets the inherited title, button type and loading view before it loads the app.
 */
package epic.mychart.android.library.todo;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a patient education material in the server's education web app. PDFs it links to open
 * in the PDF viewer under the education title.
 */
public class EducationWebViewActivity extends JavaScriptWebViewActivity
{
    /**
     * Each key is prefixed with the class name so it stays distinct from extras set by other
     * screens.
     */
    private static final String EXTRA_TOKEN = "epic.mychart.android.library.todo.EducationWebViewActivity#token";
    private static final String EXTRA_NAME = "epic.mychart.android.library.todo.EducationWebViewActivity#name";
    private static final String EXTRA_PAGE = "epic.mychart.android.library.todo.EducationWebViewActivity#page";
    private static final String EXTRA_ACTIVITY = "epic.mychart.android.library.todo.EducationWebViewActivity#activity";

    /**
     * Creates the intent that shows an education material.
     *
     * @param materialToken The material's token.
     * @param materialName  The material's name, shown as the title.
     * @param page          The page of the material to open. May be null.
     * @param activity      The activity the material belongs to. May be null.
     */
    public static Intent makeIntent(Context context, String materialToken, String materialName, String page, String activity)
    {
        Intent intent = new Intent(context, EducationWebViewActivity.class);
        intent.putExtra(EXTRA_TOKEN, materialToken);
        intent.putExtra(EXTRA_NAME, materialName);
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(EXTRA_ACTIVITY, activity);
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        // These inherited fields are all assigned before loadWebApp runs at the end of this
        // method.
        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        pageTitle = intent.getStringExtra(EXTRA_NAME);
        // Only null falls back to the generic education title; an empty name is kept as the title.
        if (pageTitle == null)
        {
            pageTitle = getString(R.string.wp_todo_education_title);
        }

        List<Parameter> parameters = new ArrayList<>();
        // The token is always added, even when it is null, while page and activity are added only
        // when non-null. For example, token "T", page null and activity "A" give the parameters
        // token=T and activity=A.
        parameters.add(new Parameter("token", intent.getStringExtra(EXTRA_TOKEN)));
        String page = intent.getStringExtra(EXTRA_PAGE);
        if (page != null)
        {
            parameters.add(new Parameter("page", page));
        }
        String activity = intent.getStringExtra(EXTRA_ACTIVITY);
        if (activity != null)
        {
            parameters.add(new Parameter("activity", activity));
        }
        loadWebApp("education", parameters, true);
    }
}
