/*
 * Opens the Family Access web app in the shared JavaScript web view screen, with its title from a
 * string resource, and records the Family Access new-feature alert key in DeviceCredentialStore.
 */
package epic.mychart.android.library.familyaccess;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.utilities.DeviceCredentialStore;

/**
 * Web view for the Family Access feature.
 */
public class WebFamilyAccessActivity extends JavaScriptWebViewActivity
{
    /**
     * Builds an explicit intent with no extras, which is enough because handleIntent ignores the
     * intent and always loads the fixed familyaccess app.
     */
    public static Intent createIntent(Context context)
    {
        return new Intent(context, WebFamilyAccessActivity.class);
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        buttonType = 1;
        pageTitle = getString(R.string.wp_family_access_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Show web view
        loadWebApp("familyaccess", null, true);

        // Update the new feature alert for Family Access
        DeviceCredentialStore.setNewFeatureAlert(String.valueOf(IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyFamilyAccess));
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
        // Reuses the pageTitle that handleIntent sets, so the title matches the loaded app.
        setTitle(pageTitle);
    }
}
