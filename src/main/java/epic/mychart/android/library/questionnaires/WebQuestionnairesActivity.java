package epic.mychart.android.library.questionnaires;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A WebView activity responsible for displaying the user's questionnaires.
 */
public class WebQuestionnairesActivity extends JavaScriptWebViewActivity {
    /**
     * A read-only set of the questionnaire security points, built once when the class loads.
     */
    private static final Set<String> securityPoints = Collections.unmodifiableSet(SpringboardFeature.QUESTIONNAIRES.getSecurityPointStrings());

    /**
     * Creates an Intent to open the questionnaires for the patient of the given alert.
     * @param context The context of the current activity
     * @param data The alert whose patient the questionnaires are opened for
     * @return The Intent to start this activity, or null if that patient has no access to questionnaires
     */
    public static Intent createIntent(Context context, BaseAlert data) {
        // Access is checked for the patient the alert belongs to, chosen by index.
        int index = data.getPatientIndex();
        // Having any one of the security points is enough. Callers must handle a null Intent.
        if (!SessionStore.indexHasAnyFeature(securityPoints, index)) {
            return null;
        }
        return new Intent(context, WebQuestionnairesActivity.class);
    }

    @Override
    protected void handleIntent(Intent intent) {
        buttonType = 2;
        pageTitle = SpringboardFeature.QUESTIONNAIRES.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebApp("Questionnaires", (List) null, true);
        // Alerts are refreshed here at setup, and again after every page load.
        AlertManager.getInstance().refreshAlerts(this, SessionStore.getCurrentAccount());
    }

    @Override
    protected void updateTitle() {
        this.setTitle(pageTitle);
    }

    @Override
    protected void onWebAppEvent(String s) {
        // Any event from the web app, whatever its string, marks it finished.
        setWebAppFinished(true);
    }

    @Override
    protected void onPageLoaded(WebView webView, String s) {
        // The refresh runs before the superclass handles the loaded page.
        AlertManager.getInstance().refreshAlerts(this, SessionStore.getCurrentAccount());
        super.onPageLoaded(webView, s);
    }
}
