package epic.mychart.android.library.customactivities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.LoadingDialog2;
import epic.mychart.android.library.fragments.BuilderDialogFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.custominterfaces.ChartEventListener;
import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.utilities.NetworkUtils;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ViewUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for the library's activities. It sets up the action bar, feeds user activity to the idle
 * timer, shows message, report and progress dialogs, maps service errors to those dialogs, and
 * drives the screen state through the abstract hooks below.
 */
public abstract class MyChartActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ChartEventListener
{
    protected ActionBar actionBar;
    protected TextView actionBarTitle;
    protected ImageView actionBarIcon;
    /**
     * True from the moment the overlay is shown until its dismiss listener runs.
     */
    private final AtomicBoolean progressShowing = new AtomicBoolean();
    private BuilderDialogFragment progressDialog;
    private SharedPreferences sharedPreferences = null;
    private PermissionHelper.PermissionRationaleCallback permissionCallback;
    private boolean initialized;
    private final AtomicBoolean resumed = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sharedPreferences = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        LoginOrganizations.loadOrganizationIds();
        initActionBar();

        // If there is no window or root view, only the accessibility hookup below is skipped; the
        // rest of setup has already run.
        Window w = getWindow();
        if (w == null)
        {
            return;
        }

        View v = w.getDecorView().getRootView();
        if (v == null)
        {
            return;
        }

        // Accessibility events count as user activity for the idle timer.
        v.setAccessibilityDelegate(new View.AccessibilityDelegate()
        {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event)
            {
                IdleTimerManager.resetIdleTimer();
                // The event is still passed on, so accessibility services receive it as usual.
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        IdleTimerManager.resetIdleTimer();
    }

    /**
     * Initialize the custom action bar for use in the app.  Also finds the action bar title and icon views.
     */
    protected void initActionBar()
    {
        // Without a support action bar, actionBar, actionBarTitle and actionBarIcon all stay null.
        actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setCustomView(R.layout.wp_action_bar);
            actionBar.setBackgroundDrawable(new ColorDrawable(ViewUtil.getThemeColor(this, R.attr.colorPrimary)));
            // The custom view's parent must be a Toolbar, or this cast throws.
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            if (parent != null)
            {
                // Remove the toolbar's content insets.
                parent.setContentInsetsAbsolute(0, 0);
            }

            actionBarTitle = actionBar.getCustomView().findViewById(R.id.wp_actionbar_title);
            actionBarIcon = actionBar.getCustomView().findViewById(R.id.wp_actionbar_icon);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Done in onStart rather than onCreate, so it runs again on every start.
        if (!shouldShowActionBar() && actionBar != null)
        {
            actionBar.hide();
        }
    }

    @Override
    public void setTitle(CharSequence t)
    {
        super.setTitle(t);

        // Set the title in the action bar.
        if (shouldShowActionBar() && actionBar != null)
        {
            actionBarTitle.setText(t);
        }
    }

    @Override
    public void setTitle(int tId)
    {
        setTitle(getString(tId));
    }

    /**
     * Set the icon into the left side of the action bar using a patient account to generate it.
     */
    protected void setIcon(PatientAccess account)
    {
        if (shouldShowActionBar() && actionBar != null)
        {
            actionBarIcon.setVisibility(View.VISIBLE);

            // Add padding around the icon.
            final int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);
            actionBarIcon.setPadding(padding, padding, padding, padding);

            // A null account shows the launcher icon instead of an avatar.
            if (account == null)
            {
                actionBarIcon.setImageResource(R.mipmap.branding_launcher_icon);
            }
            else
            {
                AvatarDrawable avatar = ViewUtil.createPatientAvatar(this, account);
                actionBarIcon.setImageDrawable(avatar);
            }
        }
    }

    /**
     * Set the visibility state of the action bar icon.
     */
    protected void setIconVisibility(int visibility)
    {
        if (actionBarIcon != null)
        {
            actionBarIcon.setVisibility(visibility);
        }
    }

    //
    // BEGIN LIFECYCLE METHODS
    //

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set PreferenceStore to the latest stored shared preferences for this device.
        PreferenceStore.refresh(this);

        // Set last, after PreferenceStore is refreshed. showProgress and hideProgress check this
        // flag.
        resumed.set(true);
    }

    @Override
    protected void onPause()
    {
        // Kill the existing progress overlay.
        if (progressDialog != null && progressShowing.get())
        {
            progressDialog.dismiss();
        }

        // And set the activity as unresumed.
        resumed.set(false);

        super.onPause();
    }

    //
    // END LIFECYCLE METHODS
    //

    //
    // BEGIN SAVE STATE FUNCTIONALITY
    //

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Runs after super, so the subclass writes into the bundle the framework has already
        // filled.
        saveState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This object comes back through getLastCustomNonConfigurationInstance and is passed to
        // accepts in restoreState.
        return getRetainedData();
    }

    //
    // END SAVE STATE FUNCTIONALITY
    //

    //
    // BEGIN MENU FUNCTIONALITY
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Add the preferences item if the menu doesn't have it yet and app preferences are enabled.
        if (menu.findItem(R.id.Menu_Preferences) == null && getResources().getBoolean(R.bool.Branding_Enable_App_Preferences))
        {
            getMenuInflater().inflate(R.menu.wp_preferences, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.Menu_Preferences)
        {
            openPreferences();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //
    // END MENU FUNCTIONALITY
    //

    //
    // BEGIN FRAGMENT CALLBACKS
    //

    @Override
    public void onFinishRequested(@NonNull MyChartFragment fragment)
    {
        // Default behavior, can override if needed.
        finish();
    }

    @Override
    public void handleServiceError(@Nullable ServiceResponse response, boolean fatal)
    {
        handleError(response, fatal);
    }

    @Override
    public void showProgress(@Nullable String message)
    {
        showProgressMessage(message);
    }

    @Override
    public void hideProgress2()
    {
        hideProgress();
    }

    @Override
    public void showResourceAlert(int messageId, int titleId, boolean fatal, Object... args)
    {
        showMessage(messageId, titleId, fatal, args);
    }

    @Override
    public void showAlert(String message, String title, boolean fatal)
    {
        showMessageDialog(message, title, fatal);
    }

    //
    // END FRAGMENT CALLBACKS
    //

    //
    // BEGIN STATE DIFFERENTIATION
    //

    protected abstract boolean accepts(Object data);

    protected abstract void prepareData();

    protected abstract boolean hasData();

    protected abstract void showFallback();

    protected abstract boolean isLoading();

    protected abstract void showContent();

    protected abstract Object getRetainedData();

    protected abstract void saveState(Bundle outState);

    protected abstract void loadState(Bundle savedInstanceState);

    //
    // END STATE DIFFERENTIATION
    //

    /**
     * Handles the logic of determining the current state of the activity.
     */
    protected void refreshState()
    {
        // After the first call, content is shown only when data exists and nothing is loading;
        // while data is still loading the screen is left as it is. The first call runs prepareData
        // and shows content or the fallback without checking isLoading.
        if (initialized)
        {
            if (hasData())
            {
                if (!isLoading())
                {
                    showContent();
                }
            }
            else
            {
                showFallback();
            }
        }
        else
        {
            prepareData();
            // Set right after prepareData, so prepareData runs at most once per instance.
            initialized = true;

            // We can continue with populating the data now as we have our data object.
            if (hasData())
            {
                showContent();
            }
            else
            {
                showFallback();
            }
        }
    }

    /**
     * Restores the activity's state from the saved bundle and the retained object.
     *
     * @param savedInstanceState The bundle of saved data.
     */
    protected void restoreState(Bundle savedInstanceState)
    {
        // Load the saved state if it can be restored.
        if (TextViewUtils.canRestore(savedInstanceState, this))
        {
            // loadState runs only when TextViewUtils allows it. accepts always runs, and receives
            // null when no object was retained, so subclasses must handle null.
            loadState(savedInstanceState);
        }

        // Hand the retained object back to the subclass.
        accepts(getLastCustomNonConfigurationInstance());
    }


    /**
     * Opens the Preferences screen.
     */
    protected void openPreferences()
    {
        int code = getPreferencesRequestCode();
        Intent i = new Intent(this, PreferencesFragmentActivity.class);

        // A negative code opens preferences without expecting a result. Zero or more is passed to
        // startActivityForResult as the request code.
        if (code < 0)
        {
            startActivity(i);
        }
        else
        {
            startActivityForResult(i, code);
        }
    }

    /**
     * Show a confirmation dialog
     *
     * @param messageId  The id of the string resource to use as the message.
     * @param titleId    The id of the string resource to use as the title. Or, if 0, empty string.
     * @param positiveId The id of the string resource to use as the text on the positive button
     * @param negativeId The id of the string resource to use as the text on the negative button
     * @param args       Format arguments for the message.
     */
    public void showConfirmDialog(int messageId, int titleId, int positiveId, int negativeId, Object... args)
    {
        // No dialog is built while the activity is finishing.
        if (isFinishing())
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(messageId, args))
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        onPositiveClick();
                    }
                })
                .setNegativeButton(negativeId, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        onNegativeClick();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        onCancelled();
                    }
                });

        // A titleId of 0 gives an empty title rather than no title.
        if (titleId != 0)
        {
            builder.setTitle(titleId);
        }
        else
        {
            builder.setTitle("");
        }

        final AlertDialog dialog = builder.create();

        try
        {
            // show() throws BadTokenException once the window is gone. cancel() still runs the
            // cancel listener, so onCancelled is called even though nothing appeared.
            dialog.show();
        }
        catch (WindowManager.BadTokenException exception)
        {
            // The app was probably closing...
            dialog.cancel();
        }
    }

    /**
     * Called when a positive button is clicked for this activity. Provides a hook to provide any additional positive
     * logic. Should be overridden for activities that need the functionality.
     */
    protected void onPositiveClick()
    {
    }

    /**
     * Called when a negative button is clicked for this activity. Provides a hook to provide any additional negative
     * logic. Should be overridden for activities that need the functionality.
     */
    protected void onNegativeClick()
    {
    }

    /**
     * Called when the confirmation dialog is cancelled.
     */
    protected void onCancelled()
    {

    }

    /**
     * Show a generic error message
     *
     * @param messageId The message to show
     */
    public void showError(int messageId)
    {
        // No title, and the activity stays open after OK.
        showMessage(messageId, 0, false);
    }

    /**
     * Show an informational message to the user.
     *
     * @param messageId  The message to show.
     * @param titleId    The title to use on the dialog show.
     * @param finish     Whether MyChartActivity should finish upon dismissing the dialog.
     * @param formatArgs If defined, any of the arguments to pass to the format string at messageId.
     */
    public void showMessage(int messageId, int titleId, boolean finish, Object... formatArgs)
    {
        String message = getString(messageId, formatArgs);
        // A titleId of 0 becomes null, which showMessageDialog turns into an empty title.
        String title = titleId != 0 ? getString(titleId) : null;
        showMessageDialog(message, title, finish);
    }

    /**
     * Show message dialog
     *
     * @param message     The message to show.
     * @param title       The title to use.
     * @param finishOnOk  Whether to finish on OK or not.
     */
    public void showMessageDialog(String message, String title, final boolean finishOnOk)
    {
        if (isFinishing())
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (finishOnOk)
                        {
                            finish();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (finishOnOk)
                        {
                            finish();
                        }
                    }
                });

        if (TextUtil.isEmpty(title))
        {
            builder.setTitle("");
        }
        else
        {
            builder.setTitle(title);
        }

        final AlertDialog dialog = builder.create();

        try
        {
            // As in showConfirmDialog, cancel() runs the cancel listener, so a finishOnOk dialog
            // still finishes the activity.
            dialog.show();
        }
        catch (WindowManager.BadTokenException exception)
        {
            // The app was probably closing...
            dialog.cancel();
        }
    }

    /**
     * Show dialog
     *
     * @param message     The message to show.
     * @param title       The title to use.
     * @param finishOnOk  Whether to finish on OK or not.
     * @param cancellable A flag signaling whether or not the dialog should be cancellable.
     */
    public void showDialog(String message, String title, final boolean finishOnOk, boolean cancellable)
    {
        if (isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // When not cancellable, neither back nor an outside tap closes the dialog, so only OK, and
        // its finishOnOk check, ends it.
        builder.setCancelable(cancellable);
        builder.setMessage(message)
                .setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (finishOnOk)
                            finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (finishOnOk)
                            finish();
                    }
                });

        if (TextUtil.isEmpty(title))
            builder.setTitle("");
        else
            builder.setTitle(title);

        final AlertDialog dialog = builder.create();

        try
        {
            dialog.show();
        }
        catch (WindowManager.BadTokenException exception)
        { // The app was probably closing...
            dialog.cancel();
        }
    }

    /**
     * Formats the report data into a request and shows the user a dialog.
     *
     * @param errorMessage    The message to use to describe the error.
     * @param errorTitle      The title to use with the message.
     * @param finishOnOk      Whether to finish on OK or not.
     * @param serviceResponse The response that caused the error.
     */
    private void showReportDialog(final int errorMessage, int errorTitle, final boolean finishOnOk, final ServiceResponse serviceResponse)
    {
        if (isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The connection state is captured when the dialog is built, not when Send is pressed, so
        // the report describes the moment of the error.
        serviceResponse.captureConnectionState(this);

        builder.setMessage(errorMessage)
                .setPositiveButton(R.string.wp_generic_button_send, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Send the report and tell the user once it has been sent.
                        ServiceRequest request = new ServiceRequest<>(MyChartActivity.this, new ResponseCallback<String>()
                        {
                            @Override
                            public void onSuccess(String response)
                            {
                                Toast.makeText(MyChartActivity.this, R.string.wp_generic_reportsent, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(ServiceResponse response)
                            {

                            }
                        });
                        // The report is sent once with no retries. A failed send shows nothing to
                        // the user.
                        request.setRetryEnabled(false);
                        // The address comes from PreferenceStore and falls back to the default
                        // given here.
                        request.send(PreferenceStore.getString("Preference_Report_Address", "https://service.example/web/Report"), serviceResponse.buildReport());
                        // The dialog closes, and the activity may finish, without waiting for the
                        // send. The success toast uses the activity as its context.
                        dialog.dismiss();
                        if (finishOnOk)
                        {
                            finish();
                        }

                    }
                })
                .setNegativeButton(R.string.wp_generic_button_donotsend, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Just dismiss the dialog.
                        dialog.dismiss();
                        if (finishOnOk)
                        {
                            finish();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                        if (finishOnOk)
                        {
                            finish();
                        }
                    }
                });

        if (errorTitle != 0)
            builder.setTitle(errorTitle);
        else
            builder.setTitle("");

        final AlertDialog dialog = builder.create();

        try
        {
            dialog.show();
        }
        catch (WindowManager.BadTokenException exception)
        {
            // The app was probably closing...
            dialog.cancel();
        }
    }

    /**
     * Show warning message to the user.
     *
     * @param errorMsgId The string resource id of message to show.
     */
    public void showWarning(int errorMsgId)
    {
        showMessageWithTitle(errorMsgId, R.string.wp_generic_warning);
    }

    /**
     * Show a message with a title; the activity finishes when it is dismissed.
     *
     * @param errorMsgId The string resource id of message to show.
     * @param titleId    The string resource id of the title.
     */
    public void showMessageWithTitle(int errorMsgId, int titleId)
    {
        // Always finishes the activity on dismiss, and showWarning goes through here as well.
        showMessage(errorMsgId, titleId, true);
    }

    /**
     * Shows the network error dialog or the standard report dialog depending on whether the network is available or not.
     *
     * @param finishOnOk      Whether to finish on OK or not.
     * @param serviceResponse The response that caused the error.
     */
    protected void showConnectionError(boolean finishOnOk, ServiceResponse serviceResponse, boolean isRetry)
    {
        // Without a network, the plain network error shows at once. Otherwise a test request
        // decides between the report dialog and the network error.
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            showMessageDialog(getString(R.string.wp_generic_networkerror), getString(R.string.wp_generic_networkerrortitle), finishOnOk);
        }
        else
        {
            showConnectionError(R.string.wp_generic_httperrorwithconnection, R.string.wp_generic_httperrorwithconnectiontitle, finishOnOk, serviceResponse, isRetry);
        }
    }

    /**
     * Shows the network error dialog or the standard report dialog depending on whether a test request succeeds.
     *
     * @param messageId       The message to use to describe the error.
     * @param titleId         The title to use with the message.
     * @param finishOnOk      Whether to finish on OK or not.
     * @param serviceResponse The response that caused the error.
     */
    private void showConnectionError(final int messageId, final int titleId, final boolean finishOnOk, final ServiceResponse serviceResponse, final boolean isRetry)
    {
        // Need to test the connection using an actual HTTP test.
        ServiceRequest request = new ServiceRequest<>(MyChartActivity.this, new ResponseCallback<String>()
        {
            @Override
            public void onSuccess(String response)
            {
                // A successful test request means the server was reached, so the failure is
                // offered as a report. A failed test shows the network error instead.
                showReportDialog(messageId, titleId, finishOnOk, serviceResponse);
            }

            @Override
            public void onError(ServiceResponse response)
            {
                showMessageDialog(getString(R.string.wp_generic_networkerror), getString(R.string.wp_generic_networkerrortitle), finishOnOk);
            }
        });
        // isRetry only controls retries of this test request. The timeout comes from the
        // ConnectionTestTimeout preference and defaults to 500.
        request.setRetryEnabled(isRetry);
        request.get("https://service.example/orginfo.xml", PreferenceStore.getInt("ConnectionTestTimeout", 500));
    }

    /**
     * Shows the server error dialog.
     *
     * @param finishOnOk      Whether to finish on OK or not.
     * @param serviceResponse The response that caused the error.
     */
    protected void showServerError(boolean finishOnOk, ServiceResponse serviceResponse)
    {
        showReportDialog(R.string.wp_generic_servererror_report, R.string.wp_generic_servererrortitle, finishOnOk, serviceResponse);
    }

    /**
     * Shows the device error dialog.
     *
     * @param finishOnOk      Whether to finish on OK or not.
     * @param serviceResponse The response that caused the error.
     */
    protected void showDeviceError(boolean finishOnOk, ServiceResponse serviceResponse)
    {
        showReportDialog(R.string.wp_generic_deviceerror, R.string.wp_generic_deviceerrortitle, finishOnOk, serviceResponse);
    }

    /**
     * Shows the unknown error dialog.
     *
     * @param finishOnOk      Whether to finish on OK or not.
     * @param serviceResponse The response that caused the error.
     */
    protected void showUnknownError(boolean finishOnOk, ServiceResponse serviceResponse, boolean isRetry)
    {
        // Unknown errors also go through the connection test, so they show the network error when
        // that test fails.
        showConnectionError(R.string.wp_generic_unknownerror, R.string.wp_generic_unknownerrortitle, finishOnOk, serviceResponse, isRetry);
    }

    /**
     * Shows the security error dialog.
     *
     * @param finishOnOk Whether to finish on OK or not.
     */
    protected void showSecurityError(boolean finishOnOk, ServiceResponse serviceResponse)
    {
        showReportDialog(R.string.wp_generic_badsecurityerror_report, R.string.wp_generic_badsecurityerrortitle, finishOnOk, serviceResponse);
    }

    /**
     * Show the app's progress overlay with the given message + cancellation event listeners
     *
     * @param message          The message to use in the progress UI.
     * @param listener         Called when the overlay is cancelled; if null, the activity finishes.
     * @param overrideFinish   Whether to show a cancel button.
     * @param positiveListener Click listener for the cancel button.
     */
    public void showProgress(String message, final DialogInterface.OnCancelListener listener, boolean overrideFinish, DialogInterface.OnClickListener positiveListener)
    {
        // Nothing is shown unless the activity is resumed. The dialog is built once and then
        // reused, so the message, cancel listener and cancel button from the first call stay in
        // effect for later calls.
        if (!resumed.get())
        {
            return;
        }

        if (progressDialog == null)
        {
            // Create the builder.
            LoadingDialog2 loadingDialog = new LoadingDialog2(this);

            // Set the parameters.
            if (overrideFinish && positiveListener != null)
            {
                loadingDialog.setPositiveButton(R.string.wp_generic_cancel, positiveListener);
            }

            loadingDialog.setIndeterminate(true);
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(true);

            // Create the dialog fragment with this builder.
            progressDialog = BuilderDialogFragment.newInstance();
            progressDialog.setBuilder(loadingDialog);
            progressDialog.setDismissListener(new BuilderDialogFragment.DialogEventListener()
            {
                @Override
                public void onDismissed(DialogInterface dialog)
                {
                    progressShowing.set(false);
                }

                @Override
                public void onCancelled(DialogInterface dialog)
                {
                    // With no listener, a cancel finishes the activity, so an overlay from
                    // showProgressMessage closes the screen when the user backs out of it.
                    if (listener != null)
                    {
                        listener.onCancel(dialog);
                    }
                    else
                    {
                        // Default action for a cancellation event is to finish.
                        finish();
                    }
                }
            });
        }

        // getAndSet does the check and the flag update in one step, so repeated calls show the
        // fragment only once. The dismiss listener clears the flag again.
        if (!progressShowing.getAndSet(true))
        {
            progressDialog.show(getSupportFragmentManager(), "epic.mychart.android.customactiviies.MyChartActivity#progressDialog");
        }
    }

    /**
     * Show the app's progress overlay with a given message. Defaults the cancellation event listener
     * to user-finish (back button or hardware button press).
     *
     * @param message The message to show in the progress UI.
     */
    public void showProgressMessage(String message)
    {
        showProgress(message, null, false, null);
    }

    /**
     * Hide the progress UI.
     */
    public void hideProgress()
    {
        // Acts only while resumed. After a pause, onPause has already dismissed the overlay.
        if (resumed.get() && progressDialog != null && progressShowing.get())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Generic, shared polymorphic function to handle error responses.
     *
     * @param serviceResponse The response that caused the error.
     * @param fatal           Whether to finish the activity once the error is dismissed.
     */
    public void handleError(ServiceResponse serviceResponse, boolean fatal)
    {
        //Set the default for isRetry to false for these methods
        handleErrorResponse(serviceResponse, fatal, false);
    }

    /**
     * Generic, shared polymorphic function to handle error responses.
     *
     * @param response The response that caused the error.
     * @param fatal    Error is fatal, so on dismiss for this error on this activity, close this down.
     * @param isRetry  Passed on to the connection test request.
     */
    public void handleErrorResponse(ServiceResponse response, boolean fatal, boolean isRetry)
    {
        // A null response gets only a short toast and no dialog, but the activity still finishes
        // when fatal.
        if (response == null)
        {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();

            if (fatal)
            {
                finish();
            }

            return;
        }

        // Security errors are checked before the exception type. Any RuntimeException, XML parse
        // error or VirtualMachineError is shown as a device error. An IOException runs the
        // connection test first.
        if (response.hasException())
        {
            if (response.isSecurityError())
            {
                showSecurityError(fatal, response);
            }
            else if (response.getException() instanceof ClassCastException || response.getException() instanceof RuntimeException || response.getException() instanceof XmlPullParserException || response.getException() instanceof VirtualMachineError)
            {
                // These exceptions, including malformed XML, are reported as device errors.
                showDeviceError(fatal, response);
            }
            else if (response.getException() instanceof IOException)
            {
                showConnectionError(fatal, response, isRetry);
            }
            else
            {
                //Any other exception should just be reported regardless of origination.
                showUnknownError(fatal, response, isRetry);
            }
        }
        else
        {
            int statusCode = response.getStatusCode();

            // Only codes 400–599 are mapped here. 400 is a device error, 401 a security error,
            // 402–499 goes through the connection test, and 500–599 is a server error. Any other
            // code, such as 200 or 0, takes the unknown-error path, which also runs the connection
            // test.
            if (statusCode >= 400 && statusCode < 600)
            {
                if (statusCode == 400)
                {
                    showDeviceError(fatal, response);
                }
                else if (statusCode == 401)
                {
                    showSecurityError(fatal, response);
                }
                else if (statusCode >= 402 && statusCode < 500)
                {
                    showConnectionError(fatal, response, isRetry);
                }
                else if (statusCode >= 500 && statusCode < 600)
                {
                    showServerError(fatal, response);
                }
            }
            else
            {
                showUnknownError(fatal, response, isRetry);
            }
        }
    }

    public void requestPermissions(String[] permissions, PermissionHelper.PermissionRationaleCallback callback)
    {
        permissionCallback = callback;
        // Request code 1 must match the check in onRequestPermissionsResult. A later call replaces
        // the callback of an earlier request that is still pending.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean permanentlyDenied = false;
        boolean allGranted = false; // Flag to determine if all permissions were granted

        // The first denied permission stops the scan and alone decides permanentlyDenied. That
        // flag is true when shouldShowRequestPermissionRationale returns false for that
        // permission. allGranted is set only on reaching the last index, so any single denial
        // leaves it false.
        if (grantResults.length > 0)
        {
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    break; // No need to check further if one permission is denied
                }
                else if (i == grantResults.length - 1)
                {
                    allGranted = true; // This was the last permission and it wasn't denied.
                }
            }
        }

        if (requestCode == 1 && permissionCallback != null) // 1 is our request code.
        {
            // An empty result array goes to onNoResult. The callback is not cleared after use, and
            // results with any request code other than 1 are ignored.
            if (grantResults.length > 0)
            {
                if (permanentlyDenied)
                {
                    permissionCallback.onPermanentlyDenied();
                }
                else if (allGranted)
                {
                    permissionCallback.onGranted();
                }
                else
                {
                    permissionCallback.onDenied();
                }
            }
            else
            {
                permissionCallback.onNoResult();
            }
        }
    }

    //
    // BEGIN CONFIGURATION METHODS
    //

    /**
     * Returns whether we should show the action bar for this activity. Override this to show the action bar for a
     * specific activity.
     */
    protected boolean shouldShowActionBar()
    {
        // With the default false, onStart hides the action bar, and setTitle and setIcon leave it
        // alone.
        return false;
    }

    /**
     * Returns the request code to use for the preferences function. Must have a value of less than 0 in order to
     * not be used.
     */
    protected int getPreferencesRequestCode()
    {
        // The default of -1 makes openPreferences use startActivity.
        return -1;
    }

    //
    // END CONFIGURATION METHODS
    //
}
