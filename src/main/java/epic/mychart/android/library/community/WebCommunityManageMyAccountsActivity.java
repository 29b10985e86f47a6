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
 * Web view of the linked accounts (other organizations whose data is shown with the user's own):
 * link, refresh or unlink them. When the screen closes, the community data is refreshed.
 */
public class WebCommunityManageMyAccountsActivity extends JavaScriptWebViewActivity
{
    private static final String EXTRA_UPDATE_CONTEXT = "WebCommunityManageMyAccountsActivity#updateContext";
    private static final String EXTRA_FROM_ALERT = "WebCommunityManageMyAccountsActivity#fromAlert";

    public static Intent createIntent(@NonNull Context context)
    {
        return makeIntent(context, CommunityUpdateContext.MANAGEMYACCOUNT);
    }

    /**
     * @param updateContext The feature the user came from, which the page refreshes first.
     */
    public static Intent makeIntent(@NonNull Context context, @NonNull CommunityUpdateContext updateContext)
    {
        Intent intent = new Intent(context, WebCommunityManageMyAccountsActivity.class);
        intent.putExtra(EXTRA_UPDATE_CONTEXT, updateContext.name());
        return intent;
    }

    /**
     * @param fromAlert True when opened from the new-connection alert.
     */
    public static Intent makeIntent(@NonNull Context context, boolean fromAlert)
    {
        Intent intent = makeIntent(context, CommunityUpdateContext.MANAGEMYACCOUNT);
        intent.putExtra(EXTRA_FROM_ALERT, fromAlert);
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = getString(R.string.wp_community_manage_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> parameters = new ArrayList<>();
        String updateContext = intent.getStringExtra(EXTRA_UPDATE_CONTEXT);
        parameters.add(new Parameter("context", updateContext == null ? CommunityUpdateContext.MANAGEMYACCOUNT.name() : updateContext));
        if (intent.getBooleanExtra(EXTRA_FROM_ALERT, false))
        {
            parameters.add(new Parameter("fromAlert", "true"));
        }
        loadWebApp("communitymanage", parameters, true);
    }

    @Override
    protected void closeActivity()
    {
        // Links may have changed: the screens that show community data reload.
        CommunityUtils.broadcastCommunityConnectionUpdate(this);
        super.closeActivity();
    }

    @Override
    protected boolean hasBottomBar()
    {
        return false;
    }

    @Override
    protected int getLayoutId()
    {
        return 0;
    }

    @Override
    protected void updateTitle()
    {
        setTitle(pageTitle);
    }
}
