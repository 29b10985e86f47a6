package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.ui.tutorials.IPETutorialHost;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.HashMap;
import java.util.Set;

/**
 * A special activity that hosts components. It hosts a fragment for the user the interact with.
 * The fragment will most likely have the tag of "fragmentTag".
 */
public class ComponentActivity extends TitledMyChartActivity implements IComponentHost, IPETutorialHost {
    /**
     * The user's preference that holds the ids of the coach-mark tutorials the user has completed.
     */
    private static final String PREF_COMPLETED_TUTORIALS = "ComponentActivity#completedTutorials";

    private boolean mTutorialAvailable;

    /**
     * Creates a new intent that can launch this activity, for a specific class.
     * @param fragment The fragment to host.
     * @return The intent to start the new activity.
     */
    public static Intent createIntent(Context context, Fragment fragment) {
        // Shows the profile image by default; use createIntentWithProfileImage to hide it.
        return createIntentWithProfileImage(context, fragment, true);
    }

    /**
     * Creates a new intent that can launch this activity, for a specific class.
     * @param fragment The fragment to host.
     * @param showProfileImage Whether or not to show the profile image in the action bar.
     * @return The intent to start the new activity.
     */
    public static Intent createIntentWithProfileImage(Context context, Fragment fragment, boolean showProfileImage) {
        Intent intent = new Intent(context, ComponentActivity.class);
        // Only the arguments and class travel in the intent. createFragmentFromIntent rebuilds the
        // fragment from them with the same key names, so state held only in fields is not carried
        // over.
        intent.putExtra("fragmentArguments", fragment.getArguments());
        // Class is Serializable, so it travels as a serializable extra. The class needs a public
        // no-argument constructor because it is rebuilt with newInstance.
        intent.putExtra("fragmentClassName", fragment.getClass());
        intent.putExtra("showProfileImage", showProfileImage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosted components register their coach-mark tutorials with this screen.
        PETutorialController.init(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A registered tutorial can be shown again from the help item.
        if (mTutorialAvailable && menu.findItem(R.id.wp_webview_help) == null) {
            getMenuInflater().inflate(R.menu.wp_web_view_help, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_webview_help) {
            PETutorialController.showCurrentTutorial();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_com_component_activity;
    }

    @Override
    protected boolean shouldShowProfileImage() {
        // Get whether or not to show the profile image from the intent.
        if (getIntent() != null && getIntent().hasExtra("showProfileImage")) {
            return getIntent().getBooleanExtra("showProfileImage", false);
        }

        // Intents without this extra, such as those from createPopupIntent, show no profile image.
        return false;
    }


    @Override
    protected boolean isLoading() {
        return false;
    }

    @Override
    protected boolean accepts(Object action) {
        return false;
    }

    @Override
    protected void prepareData() {

    }

    @Override
    protected void onDataLoaded() {

    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected void setupViews() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // After recreation the fragment manager restores the hosted fragment under "fragmentTag".
        // Looking it up first keeps a second copy from being added.
        Fragment frag = fragmentManager.findFragmentByTag("fragmentTag");
        if (frag == null) {
            frag = createFragmentFromIntent();
        }

        // If we couldn't create a fragment, don't do anything.
        if (frag == null) {
            return;
        }

        // If the fragment isn't already added, add it now.
        if (!frag.isAdded()) {
            // This tag must match the lookup above and the tag used in launchComponentFragment.
            transaction.add(R.id.wp_component_frame, frag, "fragmentTag");
        }

        // Commit the transaction.
        if (!transaction.isEmpty()) {
            // The transaction is empty when a restored fragment is already added, so nothing is
            // committed.
            transaction.commit();
        }
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void loadState(Bundle savedState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    /**
     * Creates a fragment of the class specified in the intent.
     * @return The new fragment.
     */
    private Fragment createFragmentFromIntent() {
        if (getIntent() == null || !getIntent().hasExtra("fragmentArguments") || !getIntent().hasExtra("fragmentClassName")) {
            // Without both extras there is nothing to host, so the activity closes itself.
            // Returning null makes setupViews stop.
            finish();
            return null;
        }

        // Find the class and arguments from the intent.
        Bundle args = getIntent().getBundleExtra("fragmentArguments");
        Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra("fragmentClassName");
        Fragment frag = null;
        try {
            // Any failure is caught here and null is returned: a null class, a non-Fragment class
            // or a missing no-argument constructor. setupViews then adds nothing, but the activity
            // stays open.
            frag = (Fragment)fragmentClass.newInstance();
            frag.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frag;
    }

    /**
     * Launches a new fragment as specified by the mode. The frame layout
     * with id "wp_component_frame" will be where it goes.
     *
     * @param fragment The fragment class to launch.
     * @param mode     The mode of what actions will take place.
     */
    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType mode) {
        switch (mode) {
            case NEW_WORKFLOW:
                startActivity(createIntent(this, fragment));
                break;
            case REPLACEMENT: {
                // Clear the back stack.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // Perform the transaction to replace the existing fragment with the new one.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The back stack is cleared first so that Back leaves the activity instead of
                // returning to earlier drilldown screens.
                transaction.replace(R.id.wp_component_frame, fragment, "fragmentTag");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                break;
            }
            case DRILLDOWN: {
                // Perform the transaction to replace the existing fragment with the new one.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.wp_component_frame, fragment, "fragmentTag");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Only DRILLDOWN adds to the back stack, so Back returns to the previous fragment.
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            }
            case INFORMATION_POPOVER:
                // The mask keeps only the screen size bits. LARGE and XLARGE open a popup window;
                // smaller screens open a full ComponentActivity.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    startActivity(ComponentPopupActivity.createPopupIntent(this, fragment));
                } else {
                    startActivity(createIntent(this, fragment));
                }
                break;
            case ALERT:
                // In ALERT mode, a fragment that is not a DialogFragment is ignored.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(getSupportFragmentManager(), "fragmentTag");
                }
                break;
        }
    }

    /**
     * Sets the title of the component.
     * @param title The new title to set.
     */
    @Override
    public void setComponentTitle(String title) {
        setTitle(title);
    }

    /**
     * The library's tutorial texts hold no placeholders of the host's.
     */
    @Nullable
    @Override
    public HashMap<String, CharSequence> getGlobalReplacementMap() {
        return null;
    }

    @Override
    public boolean isTutorialCompleted(@Nullable String tutorialId) {
        return PreferenceStore.getStringSet(PreferenceStore.getUserPrefix() + PREF_COMPLETED_TUTORIALS).contains(tutorialId);
    }

    /**
     * The library has no setting that turns tutorials off: each shows by itself until the user
     * completes it.
     */
    @Override
    public boolean getShowTutorialsAutomatically() {
        return true;
    }

    @Override
    public void didCompleteTutorial(@Nullable String completedTutorialId) {
        Set<String> completed = PreferenceStore.getStringSet(PreferenceStore.getUserPrefix() + PREF_COMPLETED_TUTORIALS);
        completed.add(completedTutorialId);
        PreferenceStore.putStringSet(PreferenceStore.getUserPrefix() + PREF_COMPLETED_TUTORIALS, completed);
    }

    @Override
    public void tutorialIsAvailable(boolean isAvailable) {
        mTutorialAvailable = isAvailable;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException ex) {
        // Handle failed task. Do nothing by default.
        return false;
    }

    @Override
    public boolean handleWebServiceTaskFailedAndClose(@Nullable WebServiceFailedException ex) {
        try {
            // Check for backstack.
            FragmentManager fragmentMgr = getSupportFragmentManager();
            // With back stack entries, only the top drilldown fragment is closed; otherwise the
            // whole activity finishes.
            if (fragmentMgr != null && fragmentMgr.getBackStackEntryCount() > 0) {
                fragmentMgr.popBackStack();
            } else {
                finish();
            }
        } catch (IllegalStateException e) {
            // If the pop cannot be queued, for example after state has been saved, the activity is
            // finished instead.
            finish();
        }

        // The failure is always reported as handled, even when only a fragment was popped.
        return true;
    }
}
