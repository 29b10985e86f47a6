/*
 * Hosts the home screen where the user switches between patient accounts and reaches the features
 * list and alerts. A pager shows one page per account. A patient bar fragment is kept only when
 * there is more than one account, and it reports index changes that drive the color bar and name
 * animations. A headless features fragment reports when its list loads, and that is when the pager
 * adapter is built and the alert dialog may appear. AlertManager callbacks arrive only between
 * onResume and onPause. Two flags hold back the automatic alert dialog: an open secondary-login
 * prompt and a push token that has not yet reached the server.
 */
package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.components.ComponentPopupActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customviews.SwipeableToggleViewPager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientAccessNames;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageSource;
import epic.mychart.android.library.images.ImageUrlBuilder;
import epic.mychart.android.library.images.LogoProvider;
import epic.mychart.android.library.personalize.PersonalizeActivity;
import epic.mychart.android.library.personalize.PersonalizeHelper;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.PushSettings;
import epic.mychart.android.library.utilities.BitmapUtils;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Landing screen of the app: contains views for the PatientViewPager and the PatientBarFragment, a ColorBar
 * and a PatientName. Launches AlertDialogFragment. It receives callbacks from FeaturesFragment when that fragment's
 * list changes.
 */

public class MainActivity extends TitledMyChartActivity implements
        View.OnClickListener,
        Animation.AnimationListener,
        IComponentHost,
        AlertManager.AlertsListener,
        PatientBarFragment.OnPatientIndexChangedListener,
        AlertDialogFragment.OnAlertSelectedListener,
        FeaturesFragment.OnFeaturesChangedListener,
        SpringboardListeners.Listener {

    /**
     * Keys for the saved-state bundle and fragment tags. Each must stay unique within this
     * activity, or restored values and fragments would collide.
     */
    private static final String _KEY_PT_INDEX = ".springboard.MainActivity#_ptIndex";
    /**
     * setupViews adds the features fragment under this tag and restoreFeaturesFragment looks it up
     * under the same tag. Changing only one of them would create a second instance after
     * recreation.
     */
    private static final String _KEY_FEATURES_FRAGMENT = ".springboard.MainActivity#_featuresFragment";
    /**
     * This tag is shared by showAlertDialog's add, onClick's show and restoreAlertDialogFragment's
     * lookup, so a restored dialog is found again instead of duplicated.
     */
    private static final String _KEY_ALERT_DIALOG_FRAGMENT = ".springboard.MainActivity#_alertDialogFragment";
    private static final String _KEY_ALERT_STATE = ".springboard.MainActivity#_alertState";
    private static final String _KEY_SECONDARY_SUPPRESSED = ".springboard.MainActivity#_secondaryLoginPopup";
    /**
     * The REPLACEMENT, DRILLDOWN and ALERT navigation paths all use this one tag.
     */
    private static final String _KEY_COMPONENT_FRAGMENT = ".springboard.MainActivity#_componentFragment";
    /**
     * Extra key read from the personalize result. It must match the key the result's producer
     * writes, or handleActivityResult sees null and refreshes nothing.
     */
    private static final String _KEY_PERSONALIZATION_FRAGMENT = ".springboard.PersonalizeFragment#changedPtNdxs";
    /**
     * Matched in handleActivityResult to tell personalize results apart from other results.
     */
    private static final int REQ_CODE_PERSONALIZE = 1717;

    /**
     * Index into the SessionStore accounts of the patient on screen. It is saved and restored
     * across recreation, and 0 selects the first account on a fresh start.
     */
    private int patientIndex = 0;
    /**
     * NONE and SHOWING let shouldShowAlertDialog open the dialog automatically. SHOWN and
     * NOT_SHOWING stop it, so the automatic dialog appears at most once per saved lifetime.
     */
    private AlertState alertState = AlertState.NONE;
    /**
     * Built once in initViewPagerAdapter. Its page count is the account count at that moment.
     */
    private PatientPagerAdapter pagerAdapter;

    private TextView patientNameView;
    private SwipeableToggleViewPager patientViewPager;
    /**
     * Null when only one account exists, because onAttachFragment removes the bar then. Every use
     * checks for null first.
     */
    private PatientBarFragment patientBar;
    private FeaturesFragment featuresFragment;
    /**
     * May exist without being added. isAdded() is how the code tells whether the dialog is on
     * screen.
     */
    private AlertDialogFragment alertDialogFragment;
    //layout that wraps the color bar
    private ViewGroup colorBar;
    //the animated colorbar
    private View animatedColorBar;
    //whether the secondary login prompt has been dismissed
    private boolean secondaryLoginDismissed;
    //This will tell us whether the secondary login is showing
    private boolean secondaryLoginShowing;

    //whether the push registration token still has to be sent to the server
    private boolean tokenPending = false;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, each time only when
     * account settings are available. The three checks must agree, or a null receiver would be
     * registered.
     */
    private BroadcastReceiver registrationReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An early return below skips building the receiver when the enabled check fails. onResume
        // and onPause then still see the availability check and use the receiver field.
        super.onCreate(savedInstanceState);

        if (!TextViewUtils.isMyChartEnabled()) {
            return;
        }

        if (AccountSettingsHelper.isAccountSettingsAvailable()) {
            // A pending token makes shouldShowAlertDialog return false. When the completion
            // broadcast arrives, the flag is cleared and the dialog is tried again.
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action string must match the one added to the IntentFilter in onResume.
                    if (intent.getAction().equals("WPRegistrationComplete")) {
                        tokenPending = false;
                        showAlertDialog(getSupportFragmentManager());
                    }
                }
            };
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Unless the app is self-submitted, back sends the whole task to the background and keeps
        // this activity alive instead of finishing it.
        if (!MyChartManager.isSelfSubmittedApp()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the personalize request is handled, and resultCode is not checked. A missing intent
        // or a missing list leaves the screen unchanged.
        if (requestCode == REQ_CODE_PERSONALIZE) {
            //PersonalizeActivity launched from the option menu
            if (data != null) {
                // Holds the indices of patients whose nickname, image or color changed. For [0,
                // 2], refreshPatient runs for 0 and then for 2.
                List<Integer> changedNickIndices = data.getIntegerArrayListExtra(_KEY_PERSONALIZATION_FRAGMENT);
                if (changedNickIndices == null) {
                    return;
                }
                for (Integer i : changedNickIndices) {
                    refreshPatient(i);
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clears the pending-registration flag whenever it is found set on resume.
        if (PushSettings.getInstance().isRegistrationPending()) {
            PushSettings.getInstance().setRegistrationPending(false);
        }
        // Paired with removeListener in onPause, so alert callbacks reach this activity only while
        // it is in the foreground.
        AlertManager.getInstance().addListener(this);
        AlertManager.getInstance().refreshAlerts(this, this);

        if (AccountSettingsHelper.isAccountSettingsAvailable()) {
            //Register intent filter to listen to WPRegistrationComplete action
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("WPRegistrationComplete");
            // Local broadcasts only. The receiver fires just for WPRegistrationComplete sent
            // within this process.
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, intentFilter);

            // A device whose status is not OFF, with the stored flag still false, means the token
            // has not reached the server. The automatic alert dialog then waits for the
            // registration broadcast.
            if (Device.getStatus() != Device.Status.OFF && !PreferenceStore.getFlag("WPSentTokenToServer")) {
                //The device is registered, but the token has not been sent to the server yet.
                tokenPending = true;
            }
        }

        // One-shot request: the flag is cleared before the alerts are launched, so a later resume
        // does not launch them again.
        if (SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.WEB_ONLY_ALERT_JUMP) && SessionStore.isRefreshAllHomeAlerts()) {
            SessionStore.setRefreshAllHomeAlerts(false);
            AlertManager.getInstance().launchAlerts(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors the registration condition in onResume, so only a receiver that was registered
        // is unregistered.
        if (AccountSettingsHelper.isAccountSettingsAvailable()) {
            //Unregister registrationReceiver
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        }

        AlertManager.getInstance().removeListener(this);
    }

    // accept change of name, image, color
    private void refreshPatient(int index) {
        // The color bar and the visible name change only when the edited patient is the one on
        // screen. The patient bar, when present, is told about every changed index.
        if (index == patientIndex) {
            //if this is us, update the names
            colorBar.setBackgroundColor(ViewUtil.getPortraitColor(this, index));
            patientNameView.setText(patientDisplayName(SessionStore.getAccount(index)));
        }
        if (patientBar != null) {
            patientBar.didChangePatientNickname(index);
            patientBar.didChangePatientImage(index);
            patientBar.didChangePatientColor(index);
        }
    }

    @Override
    protected void updateActionBarLogo() {
        // Skipped when there is no action bar or the enabled check fails.
        if (actionBar != null && TextViewUtils.isMyChartEnabled()) {
            //set the background
            actionBar.setBackgroundDrawable(ViewUtil.getHeaderBackground(this));

            //update the logo
            final ImageView view = (ImageView)actionBar.getCustomView().findViewById(R.id.wp_actionbar_logo);
            final WebServer server = SessionStore.getServer();
            // With no server the logo image is left as it is, but the title is still hidden and
            // the logo view made visible below.
            if (server != null) {
                // A server image id means the organization image is loaded asynchronously. Without
                // one, the server's own logo is loaded synchronously.
                if (!TextUtil.isEmpty(server.getImageId())) {
                    ImageLoader.loadOrganizationImage(this, new LogoProvider() {
                        @Override
                        public String getLogoImageUrl() {
                            return ImageUrlBuilder.buildImageUrl(getLogoUrl());
                        }
                        @Override
                        public String getLogoUrl() {
                            return server.getImageId();
                        }
                    }, new ImageLoadListener() {
                        @Override
                        public void onImageLoaded(BitmapDrawable image, ImageSource source) {
                            // The loaded organization image is combined with the bundled logo by
                            // composeActionBarLogo before it is shown.
                            Bitmap img = composeActionBarLogo(image.getBitmap());
                            view.setImageBitmap(img);
                        }

                        // On failure the logo view keeps whatever image it already had.
                        @Override
                        public void onImageLoadFailed(ImageSource source) {
                        }
                    });
                } else {
                    // Same composition as the asynchronous path, using the server's locally loaded
                    // logo.
                    view.setImageBitmap(composeActionBarLogo(SessionStore.getServer().loadLogo(this)));
                }
            }

            //Show/hide the Title
            actionBar.getCustomView().findViewById(R.id.wp_actionbar_title).setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
    }

    // update notifications icon based on number of alerts present
    @Override
    protected void updateNotificationsIcon() {
        // Any alert count above zero picks the "on" icon and its content description. Zero picks
        // the plain icon.
        if (AlertManager.getInstance().getAlerts().size() > 0) {
            actionBarIcon.setImageResource(R.drawable.wp_icon_notifications_on);
            actionBarIcon.setContentDescription(getString(R.string.wp_main_notificationson));
        } else {
            actionBarIcon.setImageResource(R.drawable.wp_icon_notifications);
            actionBarIcon.setContentDescription(getString(R.string.wp_main_notificationsoff));
        }
        // Clicks on this icon go to onClick, which opens the alert dialog by hand.
        actionBarIcon.setOnClickListener(this);
        actionBarIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void saveState(Bundle outState) {
        // A dialog that is currently added is saved as SHOWING. That state does not block
        // shouldShowAlertDialog, and a restored fragment that is still added is caught by the
        // isAdded check first.
        outState.putInt(_KEY_PT_INDEX, patientIndex);
        outState.putString(_KEY_ALERT_STATE,
                (alertDialogFragment.isAdded() ? AlertState.SHOWING : alertState).name());
        // Saved so that recreation does not ask for secondary login setup again after the user has
        // closed the prompt.
        outState.putBoolean(_KEY_SECONDARY_SUPPRESSED, secondaryLoginDismissed);
    }


    @Override
    protected void loadState(Bundle savedInstanceState) {
        // The current value is kept as the default if the key is missing.
        patientIndex = savedInstanceState.getInt(_KEY_PT_INDEX, patientIndex);
        // saveState writes this key every time it runs; the stored string must be the name
        // of an AlertState constant.
        alertState = AlertState.valueOf(savedInstanceState.getString(_KEY_ALERT_STATE));
        secondaryLoginDismissed = savedInstanceState.getBoolean(_KEY_SECONDARY_SUPPRESSED);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_spr_main;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared. The item is null when onCreateOptionsMenu removed
        // it.
        MenuItem settingsItem = menu.findItem(R.id.wp_options_main_settings);
        if (settingsItem != null) {
            settingsItem.setTitle(SpringboardFeature.ACCOUNT_SETTINGS.getName(this));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //set option menu for this activity and modify based on if this is full MyChart
        if (menu.findItem(R.id.wp_options_main_settings) == null) {
            getMenuInflater().inflate(R.menu.wp_main, menu);
            if (TextViewUtils.isMyChartEnabled()) {
                if (!PersonalizeHelper.canPersonalize()) {
                    menu.removeItem(R.id.wp_option_main_patient_personalize);
                }

                if (!AccountSettingsHelper.canAccessSettings()) {
                    menu.removeItem(R.id.wp_options_main_settings);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Started for a result so that handleActivityResult can refresh the patients whose details
        // changed.
        if (itemId == R.id.wp_option_main_patient_personalize) {
            startActivityForResult(PersonalizeActivity.createIntent(this), REQ_CODE_PERSONALIZE);
            return true;
        } else if (itemId == R.id.wp_options_main_settings) {
            startActivity(AccountSettingsActivity.createIntent(this));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Switches the session to the current patient, prompts for secondary login setup if needed
     * and sets up the features and alert fragments.
     */
    @Override
    public void onInitialize(Bundle savedInstanceState) {
        // Switches the session to patientIndex, which is the restored index when saved state was
        // loaded.
        super.onInitialize(savedInstanceState);
        SessionStore.switchUserContext(this, patientIndex);

        // The prompt appears only if it has not been dismissed in this saved lifetime and the
        // helper asks for it.
        if (!secondaryLoginDismissed && AccountSettingsHelper.shouldPromptSecondaryLogin()) {
            // Set before the fragments and alerts are handled, so shouldShowAlertDialog and
            // refreshAlertsIndicator hold off until the prompt is dismissed.
            secondaryLoginShowing = true;
            showSecondaryLoginDialog();
        }

        initFragments();

        // Both push flags are reset each time this activity initializes.
        PushSettings.getInstance().setRegistrationPending(false);
        PushSettings.getInstance().setNotificationsEnabled(false);

        // The current organization id is saved only when the device status is exactly ON.
        if(Device.getStatus() == Device.Status.ON) {
            LoginOrganizations.saveCurrentOrganizationId();
        }
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // With more than one account the bar is kept. With a single account it is hidden and
        // removed in one transaction, and the field is nulled so callers skip it.
        if (fragment instanceof PatientBarFragment) {
            if (SessionStore.getAccountCount() > 1) {
                patientBar = (PatientBarFragment) fragment;
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(fragment);
                ft.remove(fragment);
                ft.commit();
                patientBar = null;
            }
        }
    }

    /**
     * Restores the features fragment before the alert dialog fragment. Both are only looked up or
     * created here, not added.
     */
    private void initFragments() {
        FragmentManager fm = getSupportFragmentManager();
        restoreFeaturesFragment(fm);
        restoreAlertDialogFragment(fm);
    }

    private void restoreAlertDialogFragment(FragmentManager fm) {
        // Reuses the instance the fragment manager kept across recreation. Otherwise a new,
        // unattached instance is made, which showAlertDialog or onClick adds later.
        alertDialogFragment = (AlertDialogFragment) fm.findFragmentByTag(_KEY_ALERT_DIALOG_FRAGMENT);
        if (alertDialogFragment == null) {
            alertDialogFragment = AlertDialogFragment.newInstance();
        }
    }

    private void restoreFeaturesFragment(FragmentManager fm) {
        // Reuses the instance found under the tag, or makes a new one that setupViews adds.
        featuresFragment = (FeaturesFragment) fm.findFragmentByTag(_KEY_FEATURES_FRAGMENT);
        if (featuresFragment == null) {
            featuresFragment = FeaturesFragment.newInstance();
        }

        // Without the CustomFeatures access feature the fragment is marked as needing a refresh,
        // even when it was reused.
        if (!SessionStore.hasFeatures2014(AuthenticateResponse.AccessFeature.CustomFeatures)) {
            featuresFragment.setRefreshRequired(true);
        }
    }

    /*
     * initialize the viewpager, the features fragment and the color bar for the current patient index
     */
    @Override
    protected void setupViews() {
        // When the enabled check fails, nothing is bound and the fields stay null.
        if (!TextViewUtils.isMyChartEnabled()) {
            return;
        }

        final ViewGroup rootView = (ViewGroup) findViewById(R.id.wp_main_root);

        // initialize viewpagers
        // patientViewPager
        patientViewPager = (SwipeableToggleViewPager) findViewById(R.id.wp_patient_view_pager);
        // The current item is set before any adapter may exist, and again in showAlertDialog and
        // onPatientIndexChanged once pages exist.
        patientViewPager.setCurrentItem(patientIndex, false);

        if (featuresFragment != null) {
            // The adapter is built only after features load. Otherwise onFeaturesChanged builds it
            // later.
            if (featuresFragment.isLoaded()) {
                initViewPagerAdapter();
            }

            // With features loaded and the alerts page already shown, the root's children are
            // removed and the dialog path is taken. In that branch the features fragment is not
            // added.
            if (featuresFragment.isLoaded() && AlertManager.getInstance().isAlertsPageShown(this)) {
                if (rootView != null) {
                    rootView.removeAllViews();
                }
                showAlertDialog(getSupportFragmentManager());

            } else if (!featuresFragment.isAdded()) {
                // Added without a container view, so the features fragment has no UI here and is
                // found again by its tag.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(featuresFragment, _KEY_FEATURES_FRAGMENT);
                ft.commit();
            }
        }

        // initialize fields
        colorBar = (ViewGroup) findViewById(R.id.wp_main_colorbar);
        patientNameView = (TextView) findViewById(R.id.wp_main_current_patient_name);

        // Color and name are set only when a current account exists. Without one the bar and name
        // keep their layout defaults.
        if (SessionStore.getCurrentAccount() != null) {
            colorBar.setBackgroundColor(ViewUtil.getPrimaryColor(this));
            patientNameView.setText(patientDisplayName(SessionStore.getAccount(patientIndex)));
        }
    }

    /*
     * add or show AlertDialog.
     */
    private void showAlertDialog(FragmentManager fm) {
        // Snaps the pager to the current patient without animation before the dialog may appear
        // over it.
        if (patientViewPager != null) {
            patientViewPager.setCurrentItem(patientIndex, false);
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // When shouldShowAlertDialog passes, the fragment is added. When it is already added, the
        // state is just recorded as SHOWN. Either way later automatic attempts stop.
        if (alertDialogFragment != null) {
            if (shouldShowAlertDialog()) {
                ft.add(alertDialogFragment, _KEY_ALERT_DIALOG_FRAGMENT);
                alertState = AlertState.SHOWN;
            } else if (alertDialogFragment.isAdded()) {
                alertState = AlertState.SHOWN;
            }
        }

        // An empty transaction is not committed. It happens when the dialog is neither shown nor
        // added.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    /**
     * Each check below can only veto. For example, state NONE, three alerts, the alerts page not
     * shown, no prompt open and no pending token gives true. Any single failing check gives false.
     */
    private boolean shouldShowAlertDialog() {
        if (alertDialogFragment.isAdded()) {
            return false;
        }

        if (alertState.equals(AlertState.SHOWN) || alertState.equals(AlertState.NOT_SHOWING)) {
            return false;
        }

        // Alerts count only if at least one exists and the alerts page has not already been shown.
        boolean hasAlerts = (AlertManager.getInstance().getAlerts().size() > 0) && !AlertManager.getInstance().isAlertsPageShown(this);
        if (!hasAlerts) {
            return false;
        }

        if (secondaryLoginShowing) {
            return false;
        }

        return !tokenPending;

    }

    //from PatientBarFragment
    @Override
    public void onPatientIndexChanged(List<PatientAccess> accountsToUpdate, int newIndex) {
        // Selecting the patient already on screen does nothing, so no animation plays.
        if (newIndex == this.patientIndex) {
            return;
        }
        // Both animations run before patientIndex changes, because they read the old index for the
        // old color, the old name and the slide direction.
        animateColorBar(newIndex);
        animatePatientName(newIndex);
        this.patientIndex = newIndex;

        if (patientViewPager != null) {
            patientViewPager.setCurrentItem(this.patientIndex, false);
        }
    }

    /**
     * Return the name that we should print for the patient whose account we are passed. The default implementation is to print the nickname of the patient,
     * but refused accounts should indicate that the patient is refused.
     *
     * @param account Account of the patient whose name will be printed.
     * @return The name to print for this patient.
     */
    private String patientDisplayName(PatientAccess account) {
        // The account must not be null. When hasAllowedServiceAreas() is true the refusal name is
        // used; otherwise the nickname is used.
        return account.hasAllowedServiceAreas() ? PatientAccessNames.getRefusalName(this, account, true) : account.getNickname();
    }

    /*
     * animate the color bar to slide in from left/right depending on which patient
     */
    private void animateColorBar(int newPtIndex) {
        // Colors come from the account ids of the old and new patient.
        int oldColor = ViewUtil.resolveColor(this, SessionStore.getAccountId(this.patientIndex));
        int newColor = ViewUtil.resolveColor(this, SessionStore.getAccountId(newPtIndex));

        // The real bar takes the new color at once. An overlay painted with the old color and old
        // name slides away on top of it to reveal the new one.
        colorBar.setBackgroundColor(newColor);
        // The overlay is inflated once and reused. clearAnimation stops any slide still running
        // from a quick earlier switch.
        if (animatedColorBar == null) {
            animatedColorBar = getLayoutInflater().inflate(R.layout.wp_spr_color_bar, colorBar, false);
            colorBar.addView(animatedColorBar);
        }
        animatedColorBar.clearAnimation();
        animatedColorBar.setVisibility(View.VISIBLE);
        animatedColorBar.setBackgroundColor(oldColor);

        TextView text = (TextView) animatedColorBar.findViewById(R.id.wp_patient_name);
        // Shows the old patient's name, since patientIndex has not been updated yet.
        text.setText(patientDisplayName(SessionStore.getAccount(patientIndex)));

        Animation anim = createColorBarAnimation(newPtIndex);
        animatedColorBar.setAnimation(anim);
    }

    private Animation createColorBarAnimation(int newPtIndex) {
        boolean isRTL = getResources().getBoolean(R.bool.wp_is_right_to_left);
        Animation anim;
        // Moving to a lower index slides the old bar out to the right in left-to-right layouts and
        // to the left in right-to-left layouts. For example, 2 to 0 in a left-to-right layout
        // loads wp_out_right.
        if (newPtIndex < this.patientIndex) {
            anim = AnimationUtils.loadAnimation(this, isRTL ? R.anim.wp_out_left : R.anim.wp_out_right);
        } else {
            anim = AnimationUtils.loadAnimation(this, isRTL ? R.anim.wp_out_right : R.anim.wp_out_left);
        }
        // Needed so that onAnimationEnd hides the overlay when the slide finishes.
        anim.setAnimationListener(this);
        // Lasts 500 ms, slightly longer than the 400 ms name slide.
        anim.setDuration(500);
        return anim;
    }

    /*
     * animate the patient name bar to slide in from left/right depending on which patient
     */
    private void animatePatientName(int newPtIndex) {
        patientNameView.clearAnimation();
        // The new name is set first, and the text then slides in.
        patientNameView.setText(patientDisplayName(SessionStore.getAccount(newPtIndex)));
        Animation anim = createNameAnimation(newPtIndex);
        patientNameView.setAnimation(anim);
    }

    private Animation createNameAnimation(int newPtIndex) {
        boolean isRTL = getResources().getBoolean(R.bool.wp_is_right_to_left);
        Animation anim;
        // The new name enters from the side the old bar leaves toward. For example, 2 to 0 in a
        // left-to-right layout loads wp_in_left. No listener is set, since nothing needs cleanup
        // afterward.
        if (newPtIndex < this.patientIndex) {
            anim = AnimationUtils.loadAnimation(this, isRTL ? R.anim.wp_in_right : R.anim.wp_in_left);
        } else {
            anim = AnimationUtils.loadAnimation(this, isRTL ? R.anim.wp_in_left : R.anim.wp_in_right);
        }
        anim.setDuration(400);
        return anim;
    }

    //End PatientBarHost methods

    //FeaturesListHost methods

    /*
     * receive the callback when the features list changes,
     * initialize viewpager adapter and show alerts if needed
     */
    @Override
    public void onFeaturesChanged(List<? extends FeatureDescriptor> featuresList) {
        // initViewPagerAdapter does nothing if an adapter already exists, so repeated feature
        // updates keep the same pages.
        initViewPagerAdapter();
        // No automatic dialog once the alerts page has already been shown.
        if (!AlertManager.getInstance().isAlertsPageShown(this)) {
            showAlertDialog(getSupportFragmentManager());
        }
    }

    @Override
    public List<? extends FeatureDescriptor> getFeatures() {
        // Returns an empty list before the fragment exists, so callers never receive null.
        if (featuresFragment != null) {
            return featuresFragment.getFeatureList();
        } else {
            return new ArrayList<>();
        }
    }
    //End FeaturesListHost methods

    @Override
    public void onClick(View v) {
        // Opens the dialog on demand, bypassing shouldShowAlertDialog and alertState. The isAdded
        // check keeps the same fragment instance from being added twice.
        if (v.getId() == R.id.wp_actionbar_icon) {
            if (!alertDialogFragment.isAdded()) {
                alertDialogFragment.show(getSupportFragmentManager(), _KEY_ALERT_DIALOG_FRAGMENT);
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hides the overlay so that the real bar, already in the new color, shows through.
        animatedColorBar.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        //do nothing
    }

    @Override
    public void onAnimationStart(Animation animation) {
        //do nothing
    }


    /*
     * switch the patient bar to the patient of the selected alert
     */
    @Override
    public void onAlertSelected(int accountIndex) {
        // Does nothing with a single account, since the patient bar was removed.
        if (patientBar != null) {
            patientBar.switchToPatientAtIndex(accountIndex);
        }
    }

    private void initViewPagerAdapter() {
        // Only the first call creates an adapter. Accounts added later do not change the page
        // count.
        if (patientViewPager != null && patientViewPager.getAdapter() == null) {
            pagerAdapter = new PatientPagerAdapter(SessionStore.getAccountCount(), getSupportFragmentManager());
            patientViewPager.setAdapter(pagerAdapter);
        }
    }


    /**
     * NOT_SHOWING and SHOWN block the automatic dialog. NONE allows it on a fresh start, and
     * SHOWING is what saveState writes while the dialog is up.
     */
    private enum AlertState {NONE, SHOWING, NOT_SHOWING, SHOWN}

    @Override
    public void onAlertsUpdated(PatientAccess patientAccess, List<BaseAlert> baseAlerts) {
        // A successful update and a failure refresh the indicator the same way.
        refreshAlertsIndicator();
    }

    @Override
    public void onAlertsFailed(PatientAccess patientAccess) {
        refreshAlertsIndicator();
    }

    private void refreshAlertsIndicator() {
        // While the secondary-login prompt is open this does nothing. The prompt's dismiss
        // listener requests alerts again, which runs this path once more.
        if (secondaryLoginShowing) {
            return;
        }

        List<BaseAlert> alerts = AlertManager.getInstance().getAlerts();
        // The dialog is tried only after the features list has loaded.
        if (featuresFragment != null && featuresFragment.isLoaded()) {
            showAlertDialog(getSupportFragmentManager());
        }

        // Update the notifications icon based on whether or not there are any notifications
        if (alerts.size() > 0 && actionBarIcon != null) {
            actionBarIcon.setImageResource(R.drawable.wp_icon_notifications_on);
            actionBarIcon.setContentDescription(getString(R.string.wp_main_notificationson));
        } else if (actionBarIcon != null) {
            actionBarIcon.setImageResource(R.drawable.wp_icon_notifications);
            actionBarIcon.setContentDescription(getString(R.string.wp_main_notificationsoff));
        }
    }

    private void showSecondaryLoginDialog() {
        // Get the layout
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies its own container.
        LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.wp_secondary_login_alert, (ViewGroup) null);
        ImageView fingerprintImage = (ImageView) dialogView.findViewById(R.id.wp_fingerprint_image);
        ImageView passcodeImage = (ImageView) dialogView.findViewById(R.id.wp_passcode_image);
        // Both images are tinted with the server's tint color.
        fingerprintImage.setColorFilter(SessionStore.getServerColors().getTintColor());
        passcodeImage.setColorFilter(SessionStore.getServerColors().getTintColor());
        boolean hasFingerprint = DeviceUtils.hasFingerprintHardware(this);
        // On devices without fingerprint hardware, the fingerprint image is hidden and the message
        // is switched to the passcode-only wording.
        if (!hasFingerprint) {
            fingerprintImage.setVisibility(View.GONE);
            TextView message = (TextView) dialogView.findViewById(R.id.wp_secondaryloginalert_message);
            message.setText(R.string.wp_secondarylogin_wantsetup_message_passcode);
        }

        // Ask the user if they want to set up secondary login
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setView(dialogView)
                .setTitle(R.string.wp_secondarylogin_wantsetup_title)
                .setPositiveButton(R.string.wp_secondarylogin_wantsetup_setnow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same hardware check picks the destination: settings when fingerprint
                        // hardware exists, the setup intent otherwise.
                        if (hasFingerprint) {
                            startActivity(AccountSettingsActivity.createIntent(MainActivity.this));
                        } else {
                            startActivity(AccountSettingsActivity.createSetupIntent(MainActivity.this));
                        }
                    }
                })
                .setNegativeButton(R.string.wp_secondarylogin_wantsetup_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Never present the secondary login option
                        DeviceCredentialStore.suppressAlert(SessionStore.getUserAccountId());
                    }
                })
                .setNeutralButton(R.string.wp_secondarylogin_wantsetup_notnow, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // However it was closed, make sure we don't ask again in this session.
                        secondaryLoginDismissed = true;
                        secondaryLoginShowing = false;
                        // Requests alerts again so that a dialog held back while the prompt was
                        // open can now appear.
                        AlertManager.getInstance().refreshAlerts(MainActivity.this, MainActivity.this);
                    }
                });
        AlertDialog alertDialog = ab.create();
        alertDialog.show();
    }

    private Bitmap composeActionBarLogo(Bitmap patientImage) {
        // The bundled logo sets the height. The organization image is scaled to that height, and
        // the width is the sum of both widths.
        Bitmap epicImage = BitmapFactory.decodeResource(getResources(), R.drawable.wp_epic_actionbar_logo);

        patientImage = BitmapUtils.scaleToHeight(patientImage, epicImage.getHeight());

        // Width and height are computed before the right-to-left swap, so the swap does not change
        // the canvas size.
        int width = epicImage.getWidth() + patientImage.getWidth();
        int height = epicImage.getHeight();

        // In right-to-left layouts the two bitmaps trade places. The code below always draws the
        // first one at x=0 and the second one right after it.
        if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            Bitmap temp = epicImage;
            epicImage = patientImage;
            patientImage = temp;
        }

        // Example: a bundled logo 100 wide and 40 high with the organization image scaled to 60
        // wide gives a 160x40 canvas. The organization image is drawn at x=0 and the logo at x=60;
        // in right-to-left layouts the logo is at x=0 and the organization image at x=100.
        Bitmap composed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composed);

        canvas.drawBitmap(patientImage, 0, 0, null);
        canvas.drawBitmap(epicImage, patientImage.getWidth(), 0, null);

        return composed;
    }

    /**
     * This activity loads no data of its own. The base class's data hooks below report no data, no
     * loading, no refresh and no retained state.
     */
    @Override
    protected boolean accepts(Object data) {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected boolean supportsRefresh() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected boolean isLoading() {
        return false;
    }

    @Override
    protected void onDataLoaded() {

    }

    @Override
    protected void prepareData() {

    }

    /**
     * Returning false reports that this activity does not handle web-service failures itself.
     */
    @Override
    public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException ex) {
        return false;
    }

    @Override
    public boolean handleWebServiceTaskFailedAndClose(@Nullable WebServiceFailedException ex) {
        return false;
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType) {
        // Chooses how a component fragment is shown from the requested navigation type.
        switch (navigationType) {
            case NEW_WORKFLOW: {
                startActivity(ComponentActivity.createIntent(this, fragment));
                break;
            }
            case REPLACEMENT: {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Clears the whole back stack first, so the replacement becomes the only entry in
                // the component frame.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.wp_component_frame, fragment, _KEY_COMPONENT_FRAGMENT);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                break;
            }
            case DRILLDOWN: {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.wp_component_frame, fragment, _KEY_COMPONENT_FRAGMENT);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Added to the back stack so that back returns to the previous component.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            }
            case INFORMATION_POPOVER:
                // Large and extra-large screens get a popup activity. Smaller screens get a full
                // component activity.
                int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    startActivity(ComponentPopupActivity.createPopupIntent(this, fragment));
                } else {
                    startActivity(ComponentActivity.createIntent(this, fragment));
                }
                break;
            case ALERT:
                // Under ALERT, fragments that are not dialogs are ignored.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(getSupportFragmentManager(), _KEY_COMPONENT_FRAGMENT);
                }
                break;
            // Any other navigation type is silently ignored.
            default:
                // By default do nothing
        }
    }

    @Override
    public void setComponentTitle(String componentTitle) {

    }

}
