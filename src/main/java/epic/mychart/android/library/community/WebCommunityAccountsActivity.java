/*
 * Shared screen for the linked-account web apps. makeIntent stores the feature the user came from
 * as an enum name. handleIntent turns that name into a "context" parameter, lets the subclass
 * append its own parameters and loads the subclass's mode with the loading view shown. Subclasses
 * supply only a title and a mode. Closing the screen sends a community connection broadcast before
 * the normal close runs.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI.CommunityUpdateContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.utilities.CommunityUtils;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the web views of the linked accounts (other organizations whose data is shown with the
 * user's own). The page is told the feature the user came from, which it refreshes first; when
 * the screen closes, the community data is refreshed.
 */
public abstract class WebCommunityAccountsActivity extends JavaScriptWebViewActivity
{
    private static final String EXTRA_UPDATE_CONTEXT = "WebCommunityAccountsActivity#updateContext";

    /**
     * @param activityClass The screen to open.
     * @param updateContext The feature the user came from, which the page refreshes first.
     */
    static Intent makeIntent(@NonNull Context context, @NonNull Class<? extends WebCommunityAccountsActivity> activityClass,
            @NonNull CommunityUpdateContext updateContext)
    {
        Intent intent = new Intent(context, activityClass);
        // The enum is stored by name as a plain string extra and is read back as a string in
        // handleIntent.
        intent.putExtra(EXTRA_UPDATE_CONTEXT, updateContext.name());
        return intent;
    }

    /**
     * Returns the screen's title.
     */
    protected abstract int getTitleId();

    /**
     * Returns the web app's mode.
     */
    protected abstract String getMode();

    /**
     * Adds the screen's own parameters to the web app's; the feature the user came from is
     * already there.
     */
    protected void addParameters(Intent intent, List<Parameter> parameters)
    {
        // The base screen passes only the feature.
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        // buttonType, pageTitle and loadingContainer are base-class fields that must be set here,
        // before loadWebApp, because the title and loading view are read from them. The value 1 is
        // passed on as is.
        buttonType = 1;
        pageTitle = getString(getTitleId());
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> parameters = new ArrayList<>();
        String updateContext = intent.getStringExtra(EXTRA_UPDATE_CONTEXT);
        // An intent without the extra, for example one not built by makeIntent, falls back to
        // MANAGEMYACCOUNT, so the page always gets a context.
        parameters.add(new Parameter("context", updateContext == null ? CommunityUpdateContext.MANAGEMYACCOUNT.name() : updateContext));
        // The context is added first, so it leads the list that a subclass sees and the parameters
        // that are sent.
        addParameters(intent, parameters);
        loadWebApp(getMode(), parameters, true);
    }

    @Override
    protected void closeActivity()
    {
        // Links may have changed: the screens that show community data reload.
        CommunityUtils.broadcastCommunityConnectionUpdate(this);
        // The broadcast goes out before the base close, which finishes the screen.
        super.closeActivity();
    }

    @Override
    protected boolean hasBottomBar()
    {
        return false;
    }
}
