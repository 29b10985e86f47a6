/*
 * The same linked-account web app in the "communityupdate" mode with its own title. Unlike the
 * manage screen, it adds no parameters beyond the feature context the base class always sends.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI.CommunityUpdateContext;

import epic.mychart.android.library.R;

/**
 * Web view that refreshes the data of the linked accounts (other organizations whose data is
 * shown with the user's own) for a feature, used when the server loads that data in the
 * background. When the screen closes, the community data is refreshed.
 */
public class WebCommunityUpdateMyAccountsActivity extends WebCommunityAccountsActivity
{
    /**
     * @param updateContext The feature the user came from, which the page refreshes first.
     */
    public static Intent makeIntent(@NonNull Context context, @NonNull CommunityUpdateContext updateContext)
    {
        // Passing this class makes the base intent open this screen rather than the manage screen.
        return makeIntent(context, WebCommunityUpdateMyAccountsActivity.class, updateContext);
    }

    @Override
    protected int getTitleId()
    {
        return R.string.wp_community_update_title;
    }

    @Override
    protected String getMode()
    {
        return "communityupdate";
    }
}
