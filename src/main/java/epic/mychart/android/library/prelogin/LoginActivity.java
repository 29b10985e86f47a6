/*
 * Runs the pre-login screen: a swipeable pager of saved organizations (WebServer entries), each
 * themed with its own colors, from which the user starts a password, secondary (passcode or
 * fingerprint) or saved-credential login through AuthenticationService. onCreate gates on the EULA
 * flag, the saved org id list and any live session, and prepareData then calls initServerList,
 * which fills _servers from the launching intent, a fetch by saved ids or a single default server
 * before onDataLoaded picks the page to show through showServer. The static s_accountIndex holds
 * the selected page and is clamped by getSelectedIndex, and _servers is handed by reference to
 * LoginPagerAdapter, so it is always refilled rather than replaced. _loginInProgress admits one
 * outstanding login until onActivityResult receives the REQUEST_LOGIN result.
 */
package epic.mychart.android.library.prelogin;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.utilities.AnimationUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.customviews.LockingViewPager;
import epic.mychart.android.library.general.BrandingColors;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.pushnotifications.PushSettings;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.UrlUtils;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The afterTextChanged, onGlobalLayout and page-change callbacks further down come from the three
 * listener interfaces named here; the positive, negative and cancel handlers and getContext near
 * the end are overrides as well.
 */
public class LoginActivity extends PreLoginMyChartActivity implements TextWatcher, ViewTreeObserver.OnGlobalLayoutListener, ViewPager.OnPageChangeListener, AuthenticationService.ActivityHost
{
    @Override
    public boolean isLoginScreen()
    {
        return true;
    }

    /**
     * Intent extra keys; the org list and selected index are read both from the launching intent
     * in initServerList and from PreferredProvidersActivity results in restoreServersFromIntent
     * and hasPreferredOrgs.
     */
    private static final String EXTRAS_SELECTED_ORG = "mychart.prelogin.LoginActivity.Extras_Selected_Org";
    private static final String EXTRAS_PREFERRED_ORGS = "mychart.prelogin.LoginActivity.Extras_Preferred_Orgs";
    /**
     * Read only by initServerList, which stores a non-blank value under the selected org's id;
     * createIntent never writes it.
     */
    private static final String EXTRAS_CREDENTIAL_USERNAME = "mychart.prelogin.LoginActivity.Extras_UserName";

    /**
     * Preference key for the org id of the page last shown; showServer and onPageSelected write
     * it, and onDataLoaded clears it through the same literal when the list is empty.
     */
    private static final String PREFERREDORGID = "PrefOrgId";

    /**
     * Request codes routed by onActivityResult; the preferences screen uses 4 from
     * getPreferencesRequestCode, which that switch matches with a bare case 4.
     */
    private static final int REQUEST_PREFERRED_PROVIDERS = 2;
    private static final int REQUEST_EULA = 3;
    /**
     * Passed to every AuthenticationService login call so its outcome returns to onActivityResult.
     */
    private static final int REQUEST_LOGIN = 56446;

    // Result code reported while the login is still in progress
    private static final int RESULT_LOGIN_IN_PROGRESS = 10000;

    /**
     * Public and static, so any class can mark the list out of date; while it is true hasData
     * reports false, and initServerList then refetches servers by saved ids and clears it.
     */
    public static boolean orgListStale;

    /**
     * Static, so the selected page outlives this activity instance; always read through
     * getSelectedIndex, which pulls it back when the list shrinks, e.g. 3 with two servers becomes
     * 1.
     */
    private static int s_accountIndex;
    /**
     * Final because setupViews hands this very list to LoginPagerAdapter; every reload clears and
     * refills it so the adapter sees the change.
     */
    private final ArrayList<WebServer> _servers = new ArrayList<>();
    /**
     * Username per org id, filled by getSavedUsername, afterTextChanged and the intent username
     * extra, and carried across recreation by saveState.
     */
    private final HashMap<String, String> _usernames = new HashMap<>();
    private LockingViewPager _pager;
    private LoginPagerAdapter _adapter;
    private ViewGroup _indicatorParent;
    private ObjectAnimator _toolbarAnim;
    private ObjectAnimator _frameAnim;

    /**
     * Recorded only by attemptSecondaryLogin, together with _loginCallbackType; handleLoginResult
     * and reportLoginCallback use them to switch or reset the secondary login mode once the result
     * is back.
     */
    private LoginItemHelper _loginCallback;
    private LoginItemHelper.SecondaryLoginState _loginCallbackType;

    /**
     * Password field of the last password login; handleLoginResult gives it focus again after a
     * failed login.
     */
    private View _passwordField;

    private boolean _skipKeypad = false;

    private View _leftArrow;
    public Button switchOrgButton;
    private View _rightArrow;
    private View _frameParent;

    /**
     * Toggled by onGlobalLayout only when the keyboard appears or disappears, so neighbour
     * refreshes happen once per change.
     */
    public boolean keyboardVisible;

    /**
     * Saved org id list as a single string split on '^'; loadSavedServerIds caches it from
     * LoginPreferences, and an empty value means no orgs are saved.
     */
    private String _savedServerIDs;
    /**
     * _toolbarColor and _frameColor are created on the first applyServerTheme and then animated in
     * place, so later org changes fade instead of jumping.
     */
    private ColorDrawable _toolbarColor;
    private ColorDrawable _frameColor;

    /**
     * Set once this screen hands off to the main activity or restores as having done so; while
     * true canShowLogin returns false and prepareData loads nothing.
     */
    private boolean _loadedSuccessfully;

    /**
     * Set by loadState; onCreate then skips to the main activity only if the saved state had
     * _loadedSuccessfully, and openPreferredProviders clears it again.
     */
    private boolean _restoredInstance = false;

    private boolean eulaAccepted = false;

    /**
     * Passed to UrlUtils.open by onPositiveClick; each dialog button clears it to an empty string.
     */
    private String _message;
    /**
     * Cleared at the start of initServerList and set after onDataLoaded picks a page; isLoading
     * returns it.
     */
    private boolean _serversReadyAtResume = false;

    private boolean _isInFingerprintAuth = false;

    /**
     * Fingerprint dialog set through setDialog; onPause and each completed login dismiss it.
     */
    private FingerprintLoginDialog _dialog;

    /**
     * Each attempt method calls getAndSet(true) and stops if it was already set; onActivityResult
     * clears it for every REQUEST_LOGIN result except RESULT_LOGIN_IN_PROGRESS.
     */
    private final AtomicBoolean _loginInProgress = new AtomicBoolean(false);

    /**
     * Read by onPrepareOptionsMenu to show or hide the preferences and home items.
     */
    private boolean _isMenuVisible = true;

    /**
     * Carries the org list and the index to show; initServerList reads them only while _servers is
     * empty, and a non-zero s_accountIndex wins over the index passed here.
     */
    public static Intent createIntent(Activity callingActivity, int savedOrgIndex, ArrayList<WebServer> savedServers)
    {
        final Intent intent = buildBaseIntent(callingActivity);
        putExtras(intent, savedOrgIndex, savedServers);
        return intent;
    }

    private static Intent buildBaseIntent(Activity callingActivity)
    {
        return new Intent(callingActivity, LoginActivity.class);
    }

    private static void putExtras(Intent intent, int savedOrgIndex, ArrayList<WebServer> savedServers)
    {
        intent.putExtra(EXTRAS_SELECTED_ORG, savedOrgIndex);
        intent.putExtra(EXTRAS_PREFERRED_ORGS, savedServers);
    }

    @Override
    protected int getPreferencesRequestCode()
    {
        // Matched in onActivityResult by case 4, where branded apps rebuild the options menu after
        // the preferences screen returns.
        return 4;
    }

    /**
     * No data is retained across recreation, and no retained result is ever accepted.
     */
    @Override
    protected Object getRetainedData() { return null; }

    @Override
    protected boolean accepts(Object result) { return false; }

    /**
     * Routes the launch: a pending organization reset or no saved org ids opens the provider list,
     * an unaccepted EULA opens EulaActivity, and a live session that has not idled out goes
     * straight to the main activity.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wp_login);

        // Black until applyServerTheme sets the selected org's status bar tint.
        ViewUtil.setStatusBarColor(this, getResources().getColor(R.color.wp_Black));

        // Cleared so hasData does not treat the freshly created list as stale.
        orgListStale = false;

        // A one-shot flag: it is cleared before the provider list opens, so the reset runs only
        // once.
        if (PreferenceStore.getBoolean(TextViewUtils.getResetOrganizationsKey(), false))
        {
            PreferenceStore.putBoolean(TextViewUtils.getResetOrganizationsKey(), false);
            openPreferredProviders();
        }

        if (isFinishing())
        {
            return;
        }

        // Self-submitted apps never need the EULA flag, both here and in canShowLogin.
        eulaAccepted = PreferenceStore.getBoolean("Preference_EULAAccepted_01", false);

        if (!eulaAccepted && !MyChartManager.isSelfSubmittedApp())
        {
            // Its answer returns as REQUEST_EULA, where acceptance opens the provider list and
            // cancellation finishes the app.
            showEula();
            return;
        }

        // can't do anything without the prefs list
        if (!loadSavedServerIds(false))
        {
            // Kick off preferred providers if we don't have any saved orgs
            openPreferredProviders();
            return;
        }

        // A restored instance skips ahead only when its saved state had already loaded
        // successfully; a live but idle-timed-out session stays on the login screen.
        if (TextViewUtils.isLoggedIn() && !shouldStayOnLogin() && (!_restoredInstance || _loadedSuccessfully))
        {
            _loadedSuccessfully = true;
            launchMainActivity();
        }
        else
        {
            // Left false so prepareData loads the server list and canShowLogin allows the login
            // UI.
            _loadedSuccessfully = false;
        }
    }

    /**
     * Its checks run before super.onStart, and passing true makes canShowLogin reread the saved
     * org ids instead of using the cache.
     */
    @Override
    protected void onStart()
    {
        if (canShowLogin(true))
        {
            LocaleUtil.resetToDeviceLocale(getResources());

            //The user is now at the login screen.  They are safe to clear out the patient context and perform the actions.
            PatientContext2.clear();

            DeviceUtils.onLoginShown(this);
        }
        super.onStart();
    }

    /**
     * Replaces the stock title with a custom layout holding a title, an icon and the
     * switch-organization button; non-branded apps show the button in place of the title.
     */
    @Override
    protected void initActionBar()
    {
        actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setCustomView(R.layout.wp_login_action_bar);
            actionBar.setBackgroundDrawable(new ColorDrawable(ViewUtil.getThemeColor(this, R.attr.colorPrimary)));
            // The custom view's parent is cast to a Toolbar; its padding and content insets are
            // zeroed so the custom layout starts at the edge.
            Toolbar toolbar = (Toolbar) actionBar.getCustomView().getParent();
            if (toolbar != null)
            {
                toolbar.setPadding(0, 0, 0, 0);
                toolbar.setContentInsetsAbsolute(0,0);
            }

            actionBarTitle = (TextView)actionBar.getCustomView().findViewById(R.id.wp_actionbar_title);
            actionBarIcon = (ImageView)actionBar.getCustomView().findViewById(R.id.wp_actionbar_icon);
            switchOrgButton = (Button) actionBar.getCustomView().findViewById(R.id.wp_switchorganization_button);
            setupSwitchButton();

            if(!MyChartManager.isBrandedApp())
            {
                switchOrgButton.setVisibility(View.VISIBLE);
                actionBarTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whatever title is set, the switch button keeps its fixed label; applyServerTheme calls this
     * with the org's brand name.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);

        if (switchOrgButton != null)
        {
            switchOrgButton.setText(R.string.wp_switch_organizations_button);
        }
    }

    /** Sets up the switch organization button */
    private void setupSwitchButton()
    {
        // Each tap opens the provider list, whose result returns as REQUEST_PREFERRED_PROVIDERS.
        switchOrgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPreferredProviders();
            }
        });
        switchOrgButton.setTextColor(getContext().getResources().getColor(R.color.wp_Black));
    }

    /** Applies the server branding theme */
    private void applyServerTheme(int index)
    {
        if(_servers.isEmpty())
        {
            return;
        }
        final WebServer webServer = _servers.get(index);
        BrandingColors brandColors = new BrandingColors(this, webServer);
        int toolbarColor = brandColors.getLoginActionBarTint();
        int backgroundColor = brandColors.getLoginBackgroundColor();
        int statusColor = brandColors.getLoginStatusBarTint();
        ViewUtil.setStatusBarColor(this, statusColor);
        // Status bar and title are always set, but toolbar and frame colors only when an action
        // bar exists.
        if(actionBar != null)
        {
            if(_toolbarColor == null)
            {
                _toolbarColor = new ColorDrawable(toolbarColor);
                _frameColor = new ColorDrawable(backgroundColor);
                actionBar.setBackgroundDrawable(_toolbarColor);
                _frameParent.setBackground(_frameColor);
            }
            else
            {
                // Each later call passes the previous animator back in and fades both drawables to
                // the new colors over 300 ms.
                _toolbarAnim = AnimationUtil.animateDrawable(_toolbarColor, _toolbarAnim, toolbarColor, 300);
                _toolbarAnim.start();

                _frameAnim = AnimationUtil.animateDrawable(_frameColor, _frameAnim, backgroundColor, 300);
                _frameAnim.start();
            }
        }
        setTitle(webServer.getMyChartBrandName());
    }

    @Override
    protected void onPause()
    {
        // Dismissing here keeps the fingerprint dialog from outliving the paused screen.
        super.onPause();
        dismissDialog();
    }

    @Override
    protected void onResume()
    {
        // if we're tied to an active session, log out
        if (canShowLogin(false))
        {
            SessionStore.clear();
        }

        // If the pushed org is not already in the list, selectPushServer fetches it. Until the list
        // has loaded, onDataLoaded does this instead.
        if (hasData() && !TextUtil.isEmpty(PushSettings.getInstance().getOrganizationId()) && !selectSavedServer())
        {
            selectPushServer();
        }

        super.onResume();

        // Re-apply the current page after a resume so the current org is kept.
        if (_pager != null && _adapter != null && _adapter.getCount() > 0)
        {
            _pager.setCurrentItem(_pager.getCurrentItem(), false);
        }
    }

    /**
     * Shows the page whose org matches getSavedServerId, returning false and changing nothing when
     * no page matches.
     */
    private boolean selectSavedServer()
    {
        final int serverIndex = findServerIndex(getSavedServerId());
        if (serverIndex >= 0)
        {
            s_accountIndex = serverIndex;
            showServer(s_accountIndex);
            return true;
        }

        return false;
    }

    /**
     * Maps the push organization id through LoginOrganizations.findOrganizationId and falls back
     * to the raw push id when that gives an empty result.
     */
    private String getSavedServerId()
    {
        String serverId = LoginOrganizations.findOrganizationId(PushSettings.getInstance().getOrganizationId());
        if(TextUtil.isEmpty(serverId))
        {
            serverId = PushSettings.getInstance().getOrganizationId();
        }
        return serverId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_PREFERRED_PROVIDERS:
                // The saved id list is reread by force after the provider screen; with none left
                // there is nowhere to log in, so the app finishes.
                if (!loadSavedServerIds(true))
                {
                    finish();
                    return;
                }

                switch (resultCode)
                {
                    case RESULT_OK:
                    // Both results take the list from data; restoreServersFromIntent leaves
                    // everything untouched when data is null.
                    case RESULT_CANCELED:
                        // server list changed
                        restoreServersFromIntent(data);
                        break;

                    default:
                        break;
                }

                break;
            case REQUEST_EULA:
                switch (resultCode)
                {
                    case RESULT_OK:
                        // move onto login
                        eulaAccepted = true;
                        openPreferredProviders();
                        break;
                    case RESULT_CANCELED:
                        // close app
                        finish();
                        return;
                    default:
                        break;
                }
                break;
            // Success hands off to the main activity, RESULT_LOGIN_IN_PROGRESS keeps the guard set
            // so no second login starts, and any other code is shown as an error.
            case REQUEST_LOGIN:
                if (resultCode == RESULT_OK)
                {
                    hideProgress();
                    dismissDialog();
                    // Cleared before continuing, so a later attempt is not rejected as a
                    // duplicate.
                    _loginInProgress.set(false);
                    hideKeyboardAndContinue();
                }
                else if (resultCode == RESULT_LOGIN_IN_PROGRESS)
                {
                    _loginInProgress.set(true);
                }
                else
                {
                    hideProgress();
                    dismissDialog();
                    _loginInProgress.set(false);
                    handleLoginResult(data);
                }
                break;
            // Same value that getPreferencesRequestCode returns.
            case 4:
                if (MyChartManager.isBrandedApp())
                {
                    supportInvalidateOptionsMenu();
                }
                break;
            default:
                // If we have no preferred orgs, then we want to finish out of the app,
                // no preferred orgs means we have nowhere to go.
                if(!hasPreferredOrgs(data))
                {
                    finish();
                    return;
                }
                break;
        }
    }

    /**
     * Marks success first so canShowLogin and prepareData treat the screen as done, hides the
     * keyboard of the focused view, then hands off.
     */
    private void hideKeyboardAndContinue()
    {
        _loadedSuccessfully = true;
        if (getCurrentFocus() != null)
        {
            InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        launchMainActivity();
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the main activity in a fresh task, clearing this login
     * screen from the back stack; finish ends this instance too.
     */
    private void launchMainActivity()
    {
        Class<?> c = MyChartManager.getMainActivityClassInternal();

        Intent intent = new Intent(this, c);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    /**
     * @return The ID of the currently visible server
     */
    private String getCurrentUsername()
    {
        // Returns the selected server's org id, which afterTextChanged uses as the _usernames key.
        return _servers.get(getSelectedIndex()).getOrgId();
    }

    /**
     * @param data Login result
     */
    private void handleLoginResult(final Intent data)
    {
        //Change locale back to ignore patient settings.
        LocaleUtil.resetToDeviceLocale(getResources());

        if (_passwordField != null)
        {
            _passwordField.requestFocus();
        }

        final AuthenticationService.LoginResult result = AuthenticationService.parseLoginResult(data);
        if (result == AuthenticationService.LoginResult.SecondaryLoginPasswordExpired && _loginCallback != null && _loginCallbackType != null)
        {
            _loginCallback.setLoginMode(_loginCallbackType, LoginItemHelper.SecondaryLoginMode.PASSWORD);
        }

        if (AuthenticationService.isSecondaryLoginError(result))
        {
            reportLoginCallback();
        }
        else if (result == AuthenticationService.LoginResult.PasswordExpired)
        {
            WebServer server = _servers.get(getSelectedIndex());
            DeviceCredentialStore.removePasscode(server.getOrgId());
            DeviceCredentialStore.removeFingerprint(server.getOrgId());

            if (_loginCallback != null && _loginCallbackType != null)
            {
                _loginCallback.resetSecondaryLogin(_loginCallbackType, server);
            }
        }

        // Every path unlocks the orientation that the attempt methods locked; with an error
        // message this waits until the alert is clicked or dismissed.
        String errorMessage = result.getErrorMessage(this);
        if (!TextUtil.isEmpty(errorMessage))
        {
            AlertDialogHelper.showAlert(this, result.getErrorTitle(this), errorMessage, null, new AlertDialogHelper.DialogCallback()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    //Ensure the orientation remains unlocked if the invoked Activity has just reset it
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    //Ensure the orientation remains unlocked if the invoked Activity has just reset it
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            });
        }
        else
        {
            //Ensure the orientation remains unlocked if the invoked Activity has just reset it
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Expects _loginCallback and _loginCallbackType to have been recorded by
     * attemptSecondaryLogin; resets them against the selected server.
     */
    private void reportLoginCallback()
    {
        WebServer server = _servers.get(getSelectedIndex());
        _loginCallback.resetSecondaryLogin(_loginCallbackType, server);
    }

    /**
     * Skips loading when the activity is finishing or has already handed off to the main activity.
     */
    @Override
    protected void prepareData()
    {
        if (!isFinishing() && !_loadedSuccessfully)
        {
            initServerList();
        }
    }

    /**
     * Reapplies the selected org's brand background after a configuration change such as rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        _adapter.applyBrandBackground(getSelectedIndex());
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // The short key "agts" is the one loadState reads back; s_accountIndex is static and is
        // not saved here.
        outState.putBoolean("agts", _loadedSuccessfully);
        // These keys must match the ones read in loadState.
        outState.putSerializable("LoginActivity.State_Username", _usernames);
        outState.putParcelableArrayList("LoginActivity#serverList", _servers);
        outState.putBoolean("LoginActivity#skipKeypad", _skipKeypad);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void loadState(Bundle savedInstanceState)
    {
        _loadedSuccessfully = savedInstanceState.getBoolean("agts");

        Map<String, String> usernames = (Map<String, String>) savedInstanceState.getSerializable("LoginActivity.State_Username");
        if (usernames != null)
        {
            //We can't replace the map instance, because it is shared between objects
            _usernames.putAll(usernames);
        }

        ArrayList<WebServer> servers = savedInstanceState.getParcelableArrayList("LoginActivity#serverList");
        if (servers != null)
        {
            //We can't replace the list instance, because it is shared between objects
            _servers.clear();
            _servers.addAll(servers);
        }

        _skipKeypad = savedInstanceState.getBoolean("LoginActivity#skipKeypad");

        _restoredInstance = true;
    }

    @Override
    protected void setupViews()
    {
        _pager = (LockingViewPager)findViewById(R.id.Login_Pager);
        // Clearing first keeps a repeated setup from registering this activity twice.
        _pager.clearOnPageChangeListeners();
        _pager.addOnPageChangeListener(this);
        // Keeps two pages on each side of the current one alive, so neighbour pages keep their
        // views.
        _pager.setOffscreenPageLimit(2);

        _indicatorParent = (ViewGroup)findViewById(R.id.Login_IndicatorContainer);
        _rightArrow = findViewById(R.id.Login_RightArrow);
        _leftArrow = findViewById(R.id.Login_LeftArrow);

        // The adapter receives the same list object, which is why loadState refills _servers
        // instead of replacing it.
        _adapter = new LoginPagerAdapter(this, _servers);

        _frameParent = findViewById(R.id.Login_FrameParent);
        // This listener drives keyboard detection in onGlobalLayout.
        _frameParent.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Disables the current page's server before showing the onboarding view anchored to the switch
     * button.
     */
    public void showOrgSwitchOnboarding() {
        setServerState(false);
        SwitchOrganizationOnboardingView.show(getContext(), this, switchOrgButton, actionBar);
    }

    /** Set the server's enabled state.
     *
     * @param enabled True to enable the server to be clicked, false to disable.
     */
    public void setServerState(boolean enabled) {
        // Only the selected page is changed.
        _adapter.setItemEnabled(getSelectedIndex(), enabled);
    }

    /**
     * Set visibility for server in pager adapter, and a11y importance in the view pager.
     */
    public void setPageAccessible(boolean visible)
    {
        // Set visibility in LoginPagerAdapter
        _adapter.setItemVisible(getSelectedIndex(), visible);

        if (visible)
        {
            _pager.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        else
        {
            // Hides the pager and all its children from accessibility services while the page is
            // hidden.
            _pager.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Read by onPrepareOptionsMenu, so it applies when the menu is next prepared.
     */
    public void setMenuVisible(boolean visible) {
        _isMenuVisible = visible;
    }

    /**
     * Picks the page: no servers opens the provider list and clears the saved org; a pending push
     * server id shows that server or fetches it; a push org id shows its saved match or fetches
     * it; with neither, the current index is shown.
     */
    @Override
    protected void onDataLoaded()
    {
        if (canShowLogin(false))
        {
            //There are no servers to display
            if (_servers.size() == 0)
            {
                openPreferredProviders();
                PreferenceStore.putString("PrefOrgId", "");
            }
            else
            {
                // If there's a server to associate this push to, pull it out of the list
                if (TextUtil.isEmpty(PushNotificationManager.getInstance().getPendingServerId()))
                {
                    if (TextUtil.isEmpty(PushSettings.getInstance().getOrganizationId()))
                    {
                        showServer(getSelectedIndex());
                    }
                    else if (!selectSavedServer())
                    {
                        selectPushServer();
                    }
                }
                else
                {
                    // findServerIndex also accepts ids carrying a '-' suffix after the wanted id.
                    final int serverIndex = findServerIndex(PushNotificationManager.getInstance().getPendingServerId());
                    if (serverIndex >= 0)
                    {
                        // use this server as the login page
                        s_accountIndex = serverIndex;

                        showServer(s_accountIndex);
                    }
                    else
                    {
                        selectPushServer();
                    }
                }

                // The servers are now ready, so isLoading keeps onResume from loading them again.
                _serversReadyAtResume = true;
            }
        }
    }

    /**
     * Fetches the organization directory and appends the org whose id exactly equals
     * getSavedServerId, saving it to LoginPreferences and showing it as the last page; an already
     * present match shows nothing, no match shows the first page, and an error shows the current
     * page.
     */
    private void selectPushServer()
    {
        if (!TextUtil.isEmpty(PushSettings.getInstance().getOrganizationId()))
        {
            final String serverId = getSavedServerId();

            LoginOrganizations.getWebServers(this, new LoginOrganizations.WebServerCallback() {
                @Override
                public void onSuccess(PagedResult<WebServer> result)
                {
                    for (WebServer ws : result.getItems())
                    {
                        if (ws.getOrgId().equals(serverId))
                        {
                            if (_servers.contains(ws))
                            {
                                return;
                            }

                            // use this server as the login page
                            _servers.add(ws);

                            // Persists the new org and recaches the id string so later loads
                            // include it.
                            LoginPreferences.addWebServerUrl(ws.getOrgId());
                            _savedServerIDs = LoginPreferences.getWebServerList(LoginActivity.this);
                            // Index of the entry just appended, e.g. 2 when the list now holds
                            // three servers.
                            s_accountIndex = _servers.size() - 1;

                            showServer(s_accountIndex);

                            return;
                        }
                    }

                    // show something if we have any servers
                    if (_servers.size() > 0)
                    {
                        s_accountIndex = 0;
                        showServer(s_accountIndex);
                    }
                }

                @Override
                public void onError(ServiceResponse error)
                {
                    // show something if we have any servers
                    if (_servers.size() > 0)
                    {
                        showServer(getSelectedIndex());
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the indicator dots, resets the adapter, jumps to index without animation, saves the
     * org id, then updates arrows and theme; index must be valid for _servers.
     */
    private void showServer(int index)
    {
        PushSettings.getInstance().reset();

        _indicatorParent.removeAllViews();

        // Dots appear only for two or more servers, with one filled dot marking index.
        if (_servers.size() > 1)
        {
            _indicatorParent.setVisibility(View.VISIBLE);
            // Density is cast to int before doubling: a density of 2.75 gives 2 * 2 = 4 px of
            // padding.
            int padding = (int)getResources().getDisplayMetrics().density * 2;
            for (int i = 0; i < _servers.size(); i++)
            {
                ImageView indicator = new ImageView(this);
                if (i == index)
                {
                    indicator.setImageResource(R.drawable.wp_dot_indicator_full);
                }
                else
                {
                    indicator.setImageResource(R.drawable.wp_dot_indicator_empty);
                }

                indicator.setPadding(padding, padding, padding, padding);

                _indicatorParent.addView(indicator);
            }
        }
        else
        {
            _indicatorParent.setVisibility(View.GONE);
        }

        // Setting the adapter again rebuilds the pages from the current contents of _servers.
        _pager.setAdapter(_adapter);
        _pager.setCurrentItem(index, false);

        // The shown org is saved under the same key that onDataLoaded clears when the list is
        // empty.
        PreferenceStore.putString(PREFERREDORGID, _servers.get(index).getOrgId());

        updateArrowVisibility(index, false);

        applyServerTheme(index);
    }

    /**
     * A pending push message forces false and enables the biometric flag; otherwise reports
     * whether onDataLoaded has already picked a page.
     */
    @Override
    protected boolean isLoading()
    {
        if (!TextUtil.isEmpty(PushNotificationManager.getInstance().getPendingMessage()))
        {
            setBiometricEnabled(true);
            return false;
        }
        return _serversReadyAtResume;
    }

    /**
     * Whether a fingerprint login is expected, set by updateBiometricEnabled and by isLoading for
     * pending push messages.
     */
    protected boolean isBiometricEnabled()
    {
        return _isInFingerprintAuth;
    }

    protected void setBiometricEnabled(boolean enabled)
    {
        this._isInFingerprintAuth = enabled;
    }

    /**
     * Saved and restored with the instance state.
     */
    protected boolean isSkipKeypad()
    {
        return _skipKeypad;
    }

    protected void setSkipKeypad(boolean skipKeypad)
    {
        this._skipKeypad = skipKeypad;
    }

    /**
     * An empty or stale list reports no data, which keeps onResume from selecting a push server.
     */
    @Override
    protected boolean hasData()
    {
        return _servers.size() > 0 && !orgListStale;
    }

    /**
     * Adds the home item once, only when the selected page reports isRetryable, and hides the
     * switch button while it is present; onOptionsItemSelected shows it again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        if(menu.findItem(R.id.wp_webview_home) == null && isHomeAvailable())
        {
            inflater.inflate(R.menu.wp_web_view_home, menu);
            switchOrgButton.setVisibility(View.GONE);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.wp_webview_home)
        {
            // Toggles the selected page; non-branded apps get their switch button back.
            _adapter.toggleItem(getSelectedIndex());
            if(!MyChartManager.isBrandedApp())
            {
                switchOrgButton.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both items follow _isMenuVisible whenever they exist in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (menu.findItem(R.id.Menu_Preferences) != null)
        {
            menu.findItem(R.id.Menu_Preferences).setVisible(_isMenuVisible);
        }
        if (menu.findItem(R.id.wp_webview_home) != null)
        {
            menu.findItem(R.id.wp_webview_home).setVisible(_isMenuVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @return True if the login screen should display its UI in a valid state
     */
    /**
     * @return True when the session has timed out for idleness: the user must log in again although
     * the session is still held.
     */
    private boolean shouldStayOnLogin()
    {
        return IdleTimerManager.isTimedOut();
    }

    /**
     * directCall becomes forceReload, so onStart rereads the saved id list while onResume and
     * onDataLoaded use the cache; a true result needs a saved list, no hand-off, a settled EULA
     * and no outstanding login.
     */
    private boolean canShowLogin(boolean directCall)
    {
        // shouldn't do anything
        if (isFinishing())
        {
            return false;
        }

        // can't do anything without the prefs list
        if (!loadSavedServerIds(directCall))
        {
            return false;
        }

        // successfully showing the activity. we're good
        if (_loadedSuccessfully)
        {
            return false;
        }

        // EULA hasn't been shown
        if (!eulaAccepted && !MyChartManager.isSelfSubmittedApp())
        {
            return false;
        }

        // Login is already in progress
        return !_loginInProgress.get();

    }

    private void setServerUrl(final WebServer webServer)
    {
        // set base url
        MyChartManager.setServerUrl(webServer.getServerUrl());
    }

    /**
     * Branded apps without custom server XML get one default server saved to preferences; a stale
     * list is refetched by saved ids; an empty list takes the intent's orgs or fetches saved ids;
     * a filled list goes straight to onDataLoaded.
     */
    private void initServerList()
    {
        // Cleared so isLoading reports false until onDataLoaded picks a page again.
        _serversReadyAtResume = false;

        if (MyChartManager.isBrandedApp() && !LoginPreferences.hasCustomServerXml())
        {
            orgListStale = false;
            supportInvalidateOptionsMenu();

            _servers.clear();
            _servers.add(WebServer.createDefault(this));

            LoginPreferences.saveWebServers(_servers);

            onDataLoaded();

            return;
        }

        // get servers from preferred orgs
        if (orgListStale)
        {
            orgListStale = false;
            if (!StringUtils.isNullOrWhiteSpace(_savedServerIDs))
            {
                // With no saved ids the stale list cannot be rebuilt, so the activity finishes.
                loadServersByIds(TextViewUtils.split(_savedServerIDs, '^'));
            }
            else
            {
                // Nothing is saved, close out.
                finish();
            }
        }
        else
        {
            if (_servers.size() == 0)
            {
                // get the incoming orgs
                final List<WebServer> incomingServers = getIntent().getParcelableArrayListExtra(EXTRAS_PREFERRED_ORGS);
                if (incomingServers != null && !incomingServers.isEmpty())
                {
                    // Biometric state is set only when exactly one org arrives in the intent.
                    if (incomingServers.size() == 1)
                    {
                        updateBiometricEnabled(incomingServers.get(0));
                    }

                    // add these to list
                    _servers.addAll(incomingServers);

                    // keep the current account index if set, otherwise use the selected org from the intent
                    s_accountIndex = s_accountIndex > 0 ? s_accountIndex : getIntent().getIntExtra(EXTRAS_SELECTED_ORG, 0);

                    // getSelectedIndex clamps the value so the username is stored under a valid
                    // server.
                    int index = getSelectedIndex();
                    String username = getIntent().getStringExtra(EXTRAS_CREDENTIAL_USERNAME);
                    if (!StringUtils.isNullOrWhiteSpace(username))
                    {
                        _usernames.put(_servers.get(index).getOrgId(), username);
                    }

                    // finally process server list
                    onDataLoaded();
                }
                else if (!StringUtils.isNullOrWhiteSpace(_savedServerIDs))
                {
                    // get servers from the saved list of org ids
                    List<String> ids = TextViewUtils.split(_savedServerIDs, '^');
                    if (!ids.isEmpty())
                    {
                        loadServersByIds(ids);
                    }
                }
            }
            else
            {
                // We already have the servers - carry on.
                onDataLoaded();
            }
        }
    }

    /**
     * Fetches the org directory and keeps only entries whose id is in ids, placed in saved order;
     * unmatched ids leave null slots that are skipped. Example: ids [B, A] and a result [A, C, B]
     * give _servers [B, A], and a repeated id keeps the later entry.
     */
    private void loadServersByIds(final List<String> ids)
    {
        LoginOrganizations.getWebServers(this, new LoginOrganizations.WebServerCallback() {
            @Override
            public void onSuccess(PagedResult<WebServer> result)
            {
                // Cleared in place because the adapter holds this same list.
                _servers.clear();
                // Order the returned servers by the saved org list
                WebServer[] allServers = new WebServer[ids.size()];

                for (final WebServer webServer : result.getItems())
                {
                    int serverIndex = ids.indexOf(webServer.getOrgId());
                    if (serverIndex >= 0)
                    {
                        allServers[serverIndex] = webServer;
                    }
                }

                for (final WebServer webServer : allServers)
                {
                    if (webServer != null)
                    {
                        _servers.add(webServer);
                    }
                }

                onDataLoaded();
            }

            @Override
            public void onError(final ServiceResponse error)
            {
                handleError(error, false);
            }
        });
    }

    /**
     * Null data or a missing or empty org list counts as having no preferred orgs.
     */
    private boolean hasPreferredOrgs(final Intent data)
    {
        if (data == null)
        {
            return false;
        }
        ArrayList<WebServer> orgs = data.getParcelableArrayListExtra(EXTRAS_PREFERRED_ORGS);
        return orgs != null && orgs.size() > 0;
    }

    /**
     * Rereads preferences when forced or when the cache is null or blank; true when the cached
     * string is non-empty.
     */
    private boolean loadSavedServerIds(boolean forceReload)
    {
        if (forceReload || StringUtils.isNullOrWhiteSpace(_savedServerIDs))
        {
            _savedServerIDs = LoginPreferences.getWebServerList(this);
        }
        return _savedServerIDs.length() > 0;
    }

    /**
     * Opens the preferred providers list
     */
    public void openPreferredProviders()
    {
        // Branded apps without custom server XML use the fixed default server, so no list is
        // opened.
        if (!MyChartManager.isBrandedApp() || LoginPreferences.hasCustomServerXml())
        {
            Intent intent = new Intent(this, PreferredProvidersActivity.class);

            // reset login affected state vars here
            _restoredInstance = false;

            startActivityForResult(intent, REQUEST_PREFERRED_PROVIDERS);
        }
    }

    /**
     * Writes back the trimmed username and clears the password before validating, so a rejected
     * attempt also empties the password box; a valid one takes the guard, locks orientation, shows
     * progress and starts libraryLogin.
     */
    public void attemptLogin(WebServer webServer, TextView usernameField, TextView passwordField)
    {
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // Set the current server URL to the one we're attempting to login with
        setServerUrl(webServer);

        usernameField.setText(username);
        passwordField.setText("");

        // check for validity
        if (TextUtil.isEmpty(username))
        {
            // The message names the server's label for the empty field.
            showMessage(R.string.wp_login_emptyfield, 0, false, webServer.getLoginIdLabel(this));
            return;
        }

        if (TextUtil.isEmpty(password))
        {
            showMessage(R.string.wp_login_emptyfield, 0, false, webServer.getLoginPasswordLabel(this));
            return;
        }

        // Ensure we haven't requested a login multiple times without getting a reply (eg: being redirected from login page)
        if (_loginInProgress.getAndSet(true))
        {
            return;
        }

        // Kept so handleLoginResult can return focus here after a failure.
        _passwordField = passwordField;

        //Lock the orientation for the duration of the login and handling of the result
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        showProgressMessage(this.getString(R.string.wp_loadingdialog_login));

        AuthenticationService.libraryLogin(this, username, password, webServer, REQUEST_LOGIN);
    }

    /**
     * An empty password shows the passcode or fingerprint error, deletes both stored credentials
     * for the org and resets the secondary login; otherwise the login starts with the given method
     * under the same guard and orientation lock.
     */
    public void attemptSecondaryLogin(final WebServer webServer, String username, final SecondaryLoginMethod method, String password, LoginItemHelper loginTask, LoginItemHelper.SecondaryLoginState state)
    {
        if (TextUtil.isEmpty(password))
        {
            AlertDialogHelper.showAlert(this, (method == SecondaryLoginMethod.PASSCODE ? getString(R.string.wp_login_alert_passcode_error) : getString(R.string.wp_login_alert_fingerprint_error)));
            DeviceCredentialStore.removePasscode(webServer.getOrgId());
            DeviceCredentialStore.removeFingerprint(webServer.getOrgId());

            if (_loginCallback != null)
            {
                _loginCallback.resetSecondaryLogin(_loginCallbackType, webServer);
            }
        }
        else
        {
            // Set the current server URL to the one we're attempting to login with
            setServerUrl(webServer);

            // Ensure we haven't requested a login multiple times without getting a reply (eg: being redirected from login page)
            if (_loginInProgress.getAndSet(true))
            {
                return;
            }

            // Recorded only after the guard succeeds, so a rejected duplicate keeps the helper of
            // the outstanding login.
            _loginCallback = loginTask;
            _loginCallbackType = state;

            //Lock the orientation for the duration of the login and handling of the result
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            showProgressMessage(this.getString(R.string.wp_loadingdialog_login));

            AuthenticationService.libraryLoginWithMode(this, username, password, webServer, method, REQUEST_LOGIN);
        }
    }

    /**
     * Same guard, orientation lock and progress as attemptLogin but without field checks, through
     * libraryLoginNoRemember.
     */
    public void attemptCredentialLogin(WebServer webServer, String username, String password)
    {
        // Set the current server URL to the one we're attempting to login with
        setServerUrl(webServer);

        // Ensure we haven't requested a login multiple times without getting a reply (eg: being redirected from login page)
        if (_loginInProgress.getAndSet(true))
        {
            return;
        }

        //Lock the orientation for the duration of the login and handling of the result
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        showProgressMessage(this.getString(R.string.wp_loadingdialog_login));

        AuthenticationService.libraryLoginNoRemember(this, username, password, webServer, REQUEST_LOGIN);
    }

    /**
     * Prefers the in-memory map, then the server's saved username, which is cached into the map;
     * otherwise runs checkBiometricUsage and returns an empty string.
     */
    public String getSavedUsername(WebServer server)
    {
        String username = "";
        if (_usernames.containsKey(server.getOrgId()))
        {
            username = _usernames.get(server.getOrgId());
        }
        else if (server.hasSavedUsername())
        {
            username = server.getSavedUsername();
            _usernames.put(server.getOrgId(), username);
        }
        else
        {
            server.checkBiometricUsage();
        }

        return username;
    }

    /**
     * Start the EULA screen
     */
    private void showEula()
    {
        Intent intent = new Intent(this, EulaActivity.class);
        startActivityForResult(intent, REQUEST_EULA);
    }

    /**
     * Null data leaves everything as it was; otherwise the list contents are replaced (empty if
     * the extra is missing) and a negative index becomes 0, e.g. -1 gives 0.
     */
    private void restoreServersFromIntent(final Intent data)
    {
        if (data != null)
        {
            List<WebServer> incomingServers = data.getParcelableArrayListExtra(EXTRAS_PREFERRED_ORGS);
            _servers.clear();
            if (incomingServers != null)
            {
                _servers.addAll(incomingServers);
            }

            s_accountIndex = data.getIntExtra(EXTRAS_SELECTED_ORG, 0);
            if (s_accountIndex < 0)
            {
                s_accountIndex = 0;
            }

            // Only after servers were already shown is the page chosen again and the adapter
            // notified.
            if (isLoading())
            {
                onDataLoaded();
                _adapter.notifyDataSetChanged();
            }

            orgListStale = false;
        }
    }

    /**
     * Left arrow hides at index 0, right arrow at the last index, and forceHide hides both; with
     * three servers index 0 shows only the right arrow, index 2 only the left.
     */
    private void updateArrowVisibility(int currentIndex, boolean forceHide)
    {
        boolean hideLeftArrow = forceHide || currentIndex == 0;
        if (!hideLeftArrow)
        {
            AnimationUtil.doFadeIn(this, _leftArrow, -1L);
        }
        else
        {
            AnimationUtil.doFadeOut(this, _leftArrow, -1L);
        }

        boolean hideRightArrow = forceHide || currentIndex >= _servers.size() - 1;
        if (!hideRightArrow)
        {
            AnimationUtil.doFadeIn(this, _rightArrow, -1L);
        }
        else
        {
            AnimationUtil.doFadeOut(this, _rightArrow, -1L);
        }
    }

    /**
     * Clamps only an index past the end; with an empty list the raw index is returned unchanged.
     */
    public int getSelectedIndex()
    {
        // fall back to the last server for removed accounts
        if (_servers.size() > 0 && s_accountIndex >= _servers.size())
        {
            s_accountIndex = _servers.size() - 1;
        }

        return s_accountIndex;
    }

    /**
     * First server whose id equals serverId or starts with serverId plus '-', e.g. X matches X and
     * X-2 but not X2; -1 when none.
     */
    private int findServerIndex(String serverId)
    {
        // Look for a server with the expected ID
        for (int i = 0; i < _servers.size(); i++)
        {
            if (_servers.get(i).getOrgId().equals(serverId) || _servers.get(i).getOrgId().startsWith(serverId + "-"))
            {
                // use this server as the login page
                return i;
            }
        }

        return -1;
    }

    public void onArrowClicked(View v)
    {
        // arrowScroll moves the pager one page, and the change then reaches onPageSelected.
        int id = v.getId();

        if (id == R.id.Login_LeftArrow)
        {
            _pager.arrowScroll(View.FOCUS_LEFT);
        }
        else if (id == R.id.Login_RightArrow)
        {
            _pager.arrowScroll(View.FOCUS_RIGHT);
        }
    }

    private boolean isHomeAvailable()
    {
        // False until setupViews has created the adapter.
        return _adapter != null && _adapter.isRetryable(getSelectedIndex());
    }

    private void updateBiometricEnabled(WebServer webServer)
    {
        // True only when the server allows biometrics, the device supports fingerprints, a
        // fingerprint is stored for the org and no passcode is stored for it.
        if (!webServer.isBiometricDisabled() && DeviceUtils.isFingerprintSupported(this) && DeviceCredentialStore.hasFingerprintFor(webServer.getOrgId()) && !DeviceCredentialStore.hasPasscodeFor(webServer.getOrgId()))
        {
            setBiometricEnabled(true);
        }
        else
        {
            setBiometricEnabled(false);
        }
    }

    /**
     * The reference is kept after dismissing; only setDialog replaces it.
     */
    public void dismissDialog()
    {
        if (_dialog != null)
        {
            _dialog.dismiss();
        }
    }

    public FingerprintLoginDialog getDialog()
    {
        return _dialog;
    }

    public void setDialog(FingerprintLoginDialog fingerprintDialog)
    {
        _dialog = fingerprintDialog;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // With several servers the arrows hide while dragging or settling and come back by the
        // selected index once idle.
        if (_servers.size() > 1)
        {
            switch (state)
            {
                case ViewPager.SCROLL_STATE_IDLE:
                    updateArrowVisibility(getSelectedIndex(), false);
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    _leftArrow.setVisibility(View.INVISIBLE);
                    _rightArrow.setVisibility(View.INVISIBLE);
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    _leftArrow.setVisibility(View.INVISIBLE);
                    _rightArrow.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        //not needed
    }

    /**
     * Ignores reselection of the current index; otherwise resets the old page, moves the filled
     * dot, stores the new index and org id, refreshes the page and neighbours, then themes, and a
     * branding change rebuilds every page.
     */
    @Override
    public void onPageSelected(int position)
    {
        if (position != s_accountIndex)
        {
            int oldIndex = getSelectedIndex();
            _adapter.resetItemState(oldIndex);
            // Dots exist only for two or more servers, so getChildAt can return null here.
            ImageView oldIndicator = (ImageView)_indicatorParent.getChildAt(oldIndex);
            if (oldIndicator != null)
            {
                oldIndicator.setImageResource(R.drawable.wp_dot_indicator_empty);
            }

            s_accountIndex = position;
            int newIndex = getSelectedIndex();
            ImageView newIndicator = (ImageView)_indicatorParent.getChildAt(newIndex);
            if (newIndicator != null)
            {
                newIndicator.setImageResource(R.drawable.wp_dot_indicator_full);
            }

            final WebServer server = _servers.get(newIndex);

            PreferenceStore.putString(LoginActivity.PREFERREDORGID, server.getOrgId());
            _adapter.refreshItem(newIndex);
            _adapter.bindServer(newIndex, server);
            _adapter.refreshNeighbors(true, newIndex);
            applyServerTheme(newIndex);

            if (server.hasBrandingChanged(this))
            {
                //we want to refresh the adapter
                _adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){}

    @Override
    public void afterTextChanged(Editable s)
    {
        // Key is the selected org id, so each org keeps its own typed username.
        String username = getCurrentUsername();

        _usernames.put(username, s.toString());

        // The page is flagged while the text is not blank.
        _adapter.setItemLoading(getSelectedIndex(), !StringUtils.isNullOrWhiteSpace(s.toString()));
    }

    @Override
    public void onGlobalLayout()
    {
        if (_servers.size() > 0)
        {
            // A root view more than 100 px taller than the frame means the keyboard is up, e.g.
            // 1920 against 1100 gives 820; the flag flips only on transitions.
            final int heightDiff = _frameParent.getRootView().getHeight() - _frameParent.getHeight();
            if (heightDiff > 100 && !keyboardVisible)
            {
                keyboardVisible = true;
                _adapter.refreshNeighbors(true, getSelectedIndex());
            }
            else if (heightDiff <= 100 && keyboardVisible)
            {
                keyboardVisible = false;
                _adapter.refreshNeighbors(false, getSelectedIndex());
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        if (!isBackBlocked())
        {
            super.onBackPressed();
        }
    }

    /**
     * Back is blocked whenever the selected page reports isSelectable.
     */
    public boolean isBackBlocked()
    {
        return _adapter.isSelectable(getSelectedIndex());
    }

    public void onWebViewVisibility(WebView webView, final boolean visible)
    {

        Rect visibleRect = new Rect();
        // Only a web view with a visible area on screen changes paging: shown locks the pager and
        // hides arrows and dots, hidden restores them; the menu is refreshed in every case.
        if (webView.getGlobalVisibleRect(visibleRect))
        {
            _pager.setLocked(visible);
            updateArrowVisibility(getSelectedIndex(), visible);
            if (!visible)
            {
                AnimationUtil.doFadeIn(this, _indicatorParent, -1L);
            }
            else
            {
                AnimationUtil.doFadeOut(this, _indicatorParent, -1L);
            }
        }

        supportInvalidateOptionsMenu();
    }

    public void setPendingMessage(String message)
    {
        _message = message;
    }

    /**
     * Opens the pending message with UrlUtils and then clears it.
     */
    @Override
    public void onPositiveClick()
    {
        UrlUtils.open(this, _message);
        _message = "";
    }

    @Override
    public void onNegativeClick()
    {
        _message = "";
    }

    @Override
    public void onCancelled()
    {
        _message = "";
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    /**
     * Integer codes 0 to 2 per method; toSecondaryLoginMethod maps any other code, e.g. 7, to
     * UNKNOWN.
     */
    public enum SecondaryLoginMethod
    {
        UNKNOWN(0),
        PASSCODE(1),
        FINGERPRINT(2);

        private int _value;
        SecondaryLoginMethod(int value)
        {
            _value = value;
        }

        int getIntValue()
        {
            return _value;
        }

        public static SecondaryLoginMethod toSecondaryLoginMethod(int value)
        {
            for(SecondaryLoginMethod eachLoginMethod : values())
            {
                if(eachLoginMethod.getIntValue() == value)
                {
                    return eachLoginMethod;
                }
            }
            return SecondaryLoginMethod.UNKNOWN;
        }
    }
}
