/*
 * Opens the linked-accounts management web app in the "communitymanage" mode. All three factories
 * end in the base makeIntent with this class. The alert variant also stores a flag, which
 * addParameters turns into a fromAlert=true parameter that follows the context parameter.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI.CommunityUpdateContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * Web view of the linked accounts (other organizations whose data is shown with the user's own):
 * link, refresh or unlink them. When the screen closes, the community data is refreshed.
 */
public class WebCommunityManageMyAccountsActivity extends WebCommunityAccountsActivity
{
    private static final String EXTRA_FROM_ALERT = "WebCommunityManageMyAccountsActivity#fromAlert";

    public static Intent createIntent(@NonNull Context context)
    {
        // The plain entry point counts the user as coming from account management itself.
        return makeIntent(context, CommunityUpdateContext.MANAGEMYACCOUNT);
    }

    /**
     * @param updateContext The feature the user came from, which the page refreshes first.
     */
    public static Intent makeIntent(@NonNull Context context, @NonNull CommunityUpdateContext updateContext)
    {
        // Resolves to the base class's three-argument makeIntent and fixes the screen to this
        // class.
        return makeIntent(context, WebCommunityManageMyAccountsActivity.class, updateContext);
    }

    /**
     * @param fromAlert True when opened from the new-connection alert.
     */
    public static Intent makeIntent(@NonNull Context context, boolean fromAlert)
    {
        // The normal intent is built first and the flag is added to it. The flag is stored even
        // when it is false.
        Intent intent = makeIntent(context, CommunityUpdateContext.MANAGEMYACCOUNT);
        intent.putExtra(EXTRA_FROM_ALERT, fromAlert);
        return intent;
    }

    @Override
    protected int getTitleId()
    {
        return R.string.wp_community_manage_title;
    }

    @Override
    protected String getMode()
    {
        return "communitymanage";
    }

    @Override
    protected void addParameters(Intent intent, List<Parameter> parameters)
    {
        // A missing extra reads as false, so intents from the other factories add nothing. false
        // is never sent to the page: it only omits the parameter.
        if (intent.getBooleanExtra(EXTRA_FROM_ALERT, false))
        {
            parameters.add(new Parameter("fromAlert", "true"));
        }
    }
}
