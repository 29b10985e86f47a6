/*
 * Builds the logged-in screens that have a title bar, on top of the post-login base. onCreate sets
 * the layout from getLayoutId and then calls onInitialize; later the base class calls
 * onViewsReady, which fills the action bar and shows or hides the bottom bar. Boolean hooks
 * (shouldShowProfileImage, hasBottomBar, hasMenu, supportsRefresh, canLogoutWithoutConfirmation)
 * let subclasses change the defaults without overriding the flow. Location-settings results end in
 * exactly one call, to requestGeolocation or to onGeolocationDenied, whether they arrive directly
 * or through the system's resolution dialog. All other activity results go on to
 * handleActivityResult.
 */
package epic.mychart.android.library.customactivities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import epic.mychart.android.library.R;
import epic.mychart.android.library.geofence.LocationSettingsCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Base for the logged-in screens that show a title bar: it sets the layout given by
 * {@link #getLayoutId()}, shows the patient's picture in the action bar, offers log out (and
 * refresh, where supported) in the menu, and hands location-settings and activity results to
 * its subclasses.
 */
public abstract class TitledMyChartActivity extends PostLoginMyChartActivity implements LocationSettingsCallback
{
    /**
     * Request code used to resolve the location settings.
     */
    private static final int REQUEST_LOCATION_SETTINGS = 7001;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super runs first so the base activity is set up before the layout is set and before
        // subclasses read their state.
        super.onCreate(savedInstanceState);

        int layoutId = getLayoutId();
        // A layout id of 0 skips setContentView, leaving the content to a subclass that sets it in
        // onInitialize.
        if (layoutId != 0)
        {
            setContentView(layoutId);
        }

        // Called after setContentView, so views from the layout can already be found here.
        onInitialize(savedInstanceState);
    }

    /**
     * Returns the layout of the screen, or 0 if the screen sets its content itself.
     */
    protected abstract int getLayoutId();

    /**
     * Called from onCreate once the layout is set, before the views are set up. Subclasses read
     * their extras or find retained fragments here and call through to this method.
     *
     * @param savedInstanceState The previously saved state. May be null.
     */
    protected void onInitialize(Bundle savedInstanceState)
    {
        // The base screen has nothing to read before its views are set up.
    }

    @Override
    protected boolean shouldShowActionBar()
    {
        // Every titled screen shows the action bar, overriding the pre-login rule.
        return true;
    }

    /**
     * Shows the patient's picture in the action bar, if this screen shows it, and the bottom bar,
     * if the layout has one and this screen uses it.
     */
    @Override
    protected void onViewsReady()
    {
        // Replaces the post-login behavior of always hiding the icon: the icon now depends on
        // shouldShowProfileImage.
        updateActionBar();

        View bottomBar = findViewById(R.id.wp_bottom_bar);
        // Layouts without a view with id wp_bottom_bar are left alone; findViewById returns null
        // for them.
        if (bottomBar != null)
        {
            // The bar exists in the layout, but a screen can still hide it by returning false from
            // hasBottomBar.
            bottomBar.setVisibility(hasBottomBar() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the action bar: its logo and its icon.
     */
    protected void updateActionBar()
    {
        // The logo is updated before the icon; both are separate hooks that subclasses can
        // override one at a time.
        updateActionBarLogo();
        updateNotificationsIcon();
    }

    /**
     * Shows the logo in the action bar. By default the title is shown and the logo is hidden.
     */
    protected void updateActionBarLogo()
    {
        // Both the action bar and its custom view may be missing, for example when the bar is not
        // set up yet; in that case nothing is changed.
        if (actionBar != null && actionBar.getCustomView() != null)
        {
            View logo = actionBar.getCustomView().findViewById(R.id.wp_actionbar_logo);
            if (logo != null)
            {
                // The default hides the logo, which leaves the title showing; a subclass that
                // wants the logo overrides this method.
                logo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the icon of the action bar. By default it shows the current patient's picture, if
     * this screen shows it.
     */
    protected void updateNotificationsIcon()
    {
        if (shouldShowProfileImage())
        {
            // Shows the picture of the account SessionStore holds as current; when the user
            // switches patient, calling updateActionBar again refreshes it.
            setIcon(SessionStore.getCurrentAccount());
        }
        else
        {
            // Hidden explicitly, so an icon left over from an earlier call is removed when the
            // hook changes to false.
            setIconVisibility(View.GONE);
        }
    }

    /**
     * Whether the current patient's picture is shown in the action bar.
     */
    protected boolean shouldShowProfileImage()
    {
        return true;
    }

    /**
     * Whether the layout's bottom bar is shown.
     */
    protected boolean hasBottomBar()
    {
        return true;
    }

    /**
     * Whether the menu offers the log out item.
     */
    protected boolean hasMenu()
    {
        return true;
    }

    /**
     * Whether the menu offers a refresh item, which loads the data again.
     */
    protected boolean supportsRefresh()
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The findItem check stops a second logout item from being inflated when the menu is built
        // again or a subclass has already added one.
        if (hasMenu() && menu.findItem(R.id.wp_menu_logout) == null)
        {
            getMenuInflater().inflate(R.menu.wp_titled_logout, menu);
        }

        // The refresh item is added only for screens that opt in through supportsRefresh, and it
        // gets the same guard against duplicates.
        if (supportsRefresh() && menu.findItem(R.id.wp_menu_refresh) == null)
        {
            getMenuInflater().inflate(R.menu.wp_titled_refresh, menu);
        }

        // Calls super so that the base classes can add their own items; its return value decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.wp_menu_logout)
        {
            // Screens that return false from canLogoutWithoutConfirmation ask the user first,
            // through showLogoutConfirmation.
            if (canLogoutWithoutConfirmation())
            {
                logout();
            }
            else
            {
                showLogoutConfirmation();
            }
            // Returns true in both branches, so the logout item never reaches super.
            return true;
        }
        else if (item.getItemId() == R.id.wp_menu_refresh)
        {
            // Refresh calls showFallback and then prepareData, both inherited, running the same
            // loading path as when the screen first opens.
            showFallback();
            prepareData();
            return true;
        }

        // Items this class does not know, such as the home button, go to the base classes.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Whether the user may log out from the menu without being asked first.
     */
    protected boolean canLogoutWithoutConfirmation()
    {
        return true;
    }

    /**
     * Asks the user whether to log out; logs out if confirmed.
     */
    protected void showLogoutConfirmation()
    {
        // No dialog is built on a finishing activity; showing one there can fail because the
        // window is going away.
        if (isFinishing())
        {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.wp_titledmychartactivity_logout_confirm)
                .setPositiveButton(R.string.wp_titledmychartactivity_logout, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Logout happens only when the user taps the positive button; the null
                        // listener on cancel just closes the dialog.
                        logout();
                    }
                })
                .setNegativeButton(R.string.wp_generic_cancel, null)
                .show();
    }

    /**
     * Shows a short toast telling the user that an action failed.
     *
     * @param messageId The message.
     */
    protected void showErrorToast(int messageId)
    {
        // Uses the activity as context, so the toast can only be shown while this screen exists.
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the user out.
     */
    protected void logout()
    {
        // Both flags are false for a logout the user asked for from the menu.
        TextViewUtils.logout(this, false, false);
    }

    //
    // BEGIN LOCATION AND RESULT HANDLING
    //

    @Override
    public void onSettingsSatisfied()
    {
        // Called when the settings already allow location, so the request goes ahead at once.
        requestGeolocation();
    }

    @Override
    public void onSettingsUnresolved()
    {
        // Handled like any other settings failure, so subclasses have one place to handle denial.
        onGeolocationDenied();
    }

    /**
     * Asks the user to change the location settings when that can resolve them; otherwise the
     * location request is denied.
     */
    @Override
    public void onLocationSettingsResult(LocationSettingsResult result)
    {
        Status status = result.getStatus();
        switch (status.getStatusCode())
        {
            // SUCCESS: the settings already allow it, so no dialog is needed.
            case LocationSettingsStatusCodes.SUCCESS:
                requestGeolocation();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // RESOLUTION_REQUIRED: the system dialog is opened with REQUEST_LOCATION_SETTINGS,
                // and its answer comes back through onActivityResult.
                try
                {
                    status.startResolutionForResult(this, REQUEST_LOCATION_SETTINGS);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // If the dialog cannot be started, the request counts as denied, so the screen
                    // is never left waiting.
                    onGeolocationDenied();
                }
                break;
            default:
                // Any other status code, where the user cannot change the settings, also ends in
                // denial.
                onGeolocationDenied();
                break;
        }
    }

    /**
     * Called once the location settings allow a location request.
     */
    public void requestGeolocation()
    {
        // Screens that ask for the location override this.
    }

    /**
     * Called when the location settings could not be satisfied.
     */
    public void onGeolocationDenied()
    {
        // Screens that ask for the location override this.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super still sees every result, including the location one.
        super.onActivityResult(requestCode, resultCode, data);

        // Results with request code 7001 are handled here and never reach handleActivityResult, so
        // subclasses must not use that code for their own requests.
        if (requestCode == REQUEST_LOCATION_SETTINGS)
        {
            // Only RESULT_OK counts as the user having turned location on; cancelling the dialog
            // ends in onGeolocationDenied.
            if (resultCode == RESULT_OK)
            {
                requestGeolocation();
            }
            else
            {
                onGeolocationDenied();
            }
        }
        else
        {
            // All other results are passed on unchanged, with data possibly null.
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Receives the results of the screens and pickers that this screen started.
     *
     * @param requestCode The request code the picker was started with.
     * @param resultCode  The result code of the picker.
     * @param intent      The returned data. May be null.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Screens that start others for a result override this.
    }

    //
    // END LOCATION AND RESULT HANDLING
    //
}
