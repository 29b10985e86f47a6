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
 * Web view that refreshes the data of the linked accounts (other organizations whose data is
 * shown with the user's own) for a feature, used when the server loads that data in the
 * background. When the screen closes, the community data is refreshed.
 */
public class WebCommunityUpdateMyAccountsActivity extends JavaScriptWebViewActivity
{
    private static final String EXTRA_UPDATE_CONTEXT = "WebCommunityUpdateMyAccountsActivity#updateContext";

    /**
     * @param updateContext The feature the user came from, which the page refreshes first.
     */
    public static Intent makeIntent(@NonNull Context context, @NonNull CommunityUpdateContext updateContext)
    {
        Intent intent = new Intent(context, WebCommunityUpdateMyAccountsActivity.class);
        intent.putExtra(EXTRA_UPDATE_CONTEXT, updateContext.name());
        return intent;
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = getString(R.string.wp_community_update_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> parameters = new ArrayList<>();
        String updateContext = intent.getStringExtra(EXTRA_UPDATE_CONTEXT);
        parameters.add(new Parameter("context", updateContext == null ? CommunityUpdateContext.MANAGEMYACCOUNT.name() : updateContext));
        loadWebApp("communityupdate", parameters, true);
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
