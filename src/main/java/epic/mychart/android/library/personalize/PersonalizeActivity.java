/*
 * Hosts the personalize fragment and collects the indexes of accounts whose settings changed,
 * returning them as RESULT_OK data. The indexes are kept across saves and recreations of the
 * activity. onInitialize finds the fragment by tag or creates it, onViewsReady adds it if needed,
 * and each onChangesSaved merges new indexes into changedIndexes and resets the result. Back
 * presses and logout consult the fragment about unsaved changes first.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * An activity that contains a PersonalizeFragment.
 * <p/>
 * When changes are saved, PersonalizeActivity sets RESULT_OK with an ArrayList<Integer> containing the indexes of
 * the accounts whose settings were changed.
 */
public class PersonalizeActivity extends TitledMyChartActivity implements PersonalizeFragment.PersonalizeListener
{
    private PersonalizeFragment personalizeFragment;
    /**
     * A set, so an account saved twice is reported once. The account count only sizes its initial
     * capacity.
     */
    private HashSet<Integer> changedIndexes = new HashSet<>(SessionStore.getAccountCount());

    //region  Activity Methods

    @Override
    protected int getLayoutId() {return R.layout.wp_personalize; }
    @Override
    protected void setupViews() {setTitle(getString(R.string.wp_personalize_title));}
    @Override
    protected void saveState(Bundle savedInstanceState) {
        // Saved so that loadState can rebuild both the set and the activity result after
        // recreation.
        savedInstanceState.putIntegerArrayList(".springboard.PersonalizeActivity#changedIndexes", new ArrayList<Integer>(changedIndexes));
    }
    @Override
    protected void onDataLoaded() {}
    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        super.onInitialize(savedInstanceState);
        // After recreation the fragment manager may still hold the fragment under this tag, so it
        // is reused rather than created twice.
        if (personalizeFragment == null)
            personalizeFragment = (PersonalizeFragment) getSupportFragmentManager().findFragmentByTag(".springboard.WPPersonalizeActivity#_personalizeFragment");

        if (personalizeFragment == null)
            personalizeFragment = PersonalizeFragment.newInstance();
    }

    public static Intent createIntent(Context context)
    {
        return new Intent(context, PersonalizeActivity.class);
    }

    @Override
    protected boolean shouldShowProfileImage() {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Without an attached fragment there is nothing to discard. Otherwise back goes through
        // only if confirmDiscardChanges returns true.
        if (personalizeFragment == null || !personalizeFragment.isAdded()) {
            super.onBackPressed();
        } else {
            if(personalizeFragment.confirmDiscardChanges()) {
                super.onBackPressed();
            }
        }
    }

    //endregion  Activity Methods

    @Override
    protected void onViewsReady()
    {
        super.onViewsReady();

        // Added only when not already attached, using the same tag that onInitialize searches for.
        if (!personalizeFragment.isAdded())
            getSupportFragmentManager().beginTransaction().add(R.id.wp_personalize_root, personalizeFragment, ".springboard.WPPersonalizeActivity#_personalizeFragment").commit();
    }

    @Override
    public void onChangesSaved(HashSet<Integer> changedAccountIndexes) {
        // Merges rather than replaces: saving account 0 and then account 2 gives a result list
        // holding both 0 and 2.
        changedIndexes.addAll(changedAccountIndexes);
        Intent intent = new Intent();
        intent.putIntegerArrayListExtra(".springboard.PersonalizeFragment#changedPtNdxs", new ArrayList<Integer>(changedIndexes));
        // Each call replaces the result intent with the whole accumulated set.
        setResult(RESULT_OK, intent);
    }

    @Override
    protected boolean canLogoutWithoutConfirmation() {
        // Without an attached fragment this returns false, the same answer as when there are
        // unsaved changes.
        if(personalizeFragment != null && personalizeFragment.isAdded()) {
            return !personalizeFragment.hasUnsavedChanges();
        } else {
            return false;
        }
    }

    @Override
    protected void showLogoutConfirmation() {
        //Present alert to user that there is unsaved data in this activity.
        AlertDialogHelper.showAlert(this, 0, R.string.wp_fragment_personalize_alert_unsaved_change_logout,
                R.string.wp_titledmychartactivity_logout, R.string.wp_generic_goback,
                new AlertDialogHelper.AlertDialogListener() {
                    // Only the positive button logs out. The negative button and cancelling the
                    // dialog both leave the user on the page.
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                    //logout button clicked - we log out
                    logout();
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    /* dialog canceled - we do nothing and stay on the page */
                }
            });
    }
    
    /**
     * The activity itself reports no data, no refresh and no loading, and it retains nothing.
     */
    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected boolean supportsRefresh() {
        return false;
    }

    @Override
    protected boolean accepts(Object o) {
        return false;
    }

    @Override
    protected boolean isLoading() {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void prepareData() {

    }

    @Override
    protected void loadState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<Integer> savedIndexes = savedInstanceState.getIntegerArrayList(".springboard.PersonalizeActivity#changedIndexes");
            if (savedIndexes != null && !savedIndexes.isEmpty()) {
                // Replays the indexes through onChangesSaved so the restored set becomes the
                // activity result again. An absent or empty list leaves the result unset.
                onChangesSaved(new HashSet<Integer>(savedIndexes));
            }
        }
    }
}
