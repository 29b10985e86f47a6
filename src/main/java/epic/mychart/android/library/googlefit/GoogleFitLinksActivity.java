package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

import java.util.HashMap;

/**
 * GoogleFitLinksActivity is a TitledMyChartActivity to hold a GoogleFitLinksFragment. It does not perform any tasks
 * on its own, so all it is doing is declaring and providing the fragment.
 */
public class GoogleFitLinksActivity extends TitledMyChartActivity {
    private GoogleFitLinksFragment fragment;
    private GoogleFitInfo info;
    private HashMap<Integer, String> rowNames;
    private HashMap<Integer, Integer> decimals;
    private HashMap<Integer, String> weightUnits;
    private boolean trySignIn;
    private GoogleFitJobScheduler scheduler;

    /**
     * Creates an Intent for the GoogleFitLinksActivity
     *
     * @param context   The context to make the intent
     * @param gfInfo    The GoogleFitInfo object; if null, no extras are added
     * @param names     A HashMap<Integer, String> mapping all relevant rows to their respective row names
     * @param decimals  A HashMap<Integer, Integer> mapping all relevant rows to their respective number of decimal places
     * @param units     A HashMap<Integer, String> of weight units
     * @param trySignIn Whether to attempt to automatically sign in on create
     */
    public static Intent createIntent(@NonNull Context context, GoogleFitInfo gfInfo, HashMap<Integer, String> names, HashMap<Integer, Integer> decimals, HashMap<Integer, String> units, boolean trySignIn) {
        // When gfInfo is null, none of the other arguments are added either. onCreate then reads
        // null maps and trySignIn false.
        Intent intent = new Intent(context, GoogleFitLinksActivity.class);
        if (gfInfo != null) {
            intent.putExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_INFO", gfInfo);
            intent.putExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_ROW_NAME", names);
            intent.putExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_DECIMALS", decimals);
            intent.putExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_WEIGHT_UNIT", units);
            intent.putExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_TRY_SIGN_IN", trySignIn);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // These values only reach the fragment when a new one is created in setupViews. A
        // reused fragment keeps its own arguments.
        info = intent.getParcelableExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_INFO");
        // The maps travel as Serializable extras, so they are cast back unchecked. A missing extra
        // gives null.
        rowNames = (HashMap<Integer, String>) intent.getSerializableExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_ROW_NAME");
        decimals = (HashMap<Integer, Integer>) intent.getSerializableExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_DECIMALS");
        weightUnits = (HashMap<Integer, String>) intent.getSerializableExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_WEIGHT_UNIT");
        trySignIn = intent.getBooleanExtra("epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_TRY_SIGN_IN", false);
    }

    @Override
    public void onBackPressed() {
        // A new scheduler is built on every back press.
        scheduler = new GoogleFitJobScheduler(this);

        // The fragment handles back only when it is attached, the scheduler matches the current
        // user, and the fragment asks to. Otherwise default back navigation runs.
        if (fragment != null && fragment.isAdded()
                && scheduler.matchesCurrentUser()
                && fragment.shouldHandleBackPress()) {
            fragment.handleBackPress(true);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void setupViews() {
        setTitle(R.string.wp_manage_connections_title);
        FragmentManager fm = getSupportFragmentManager();

        // An existing fragment is looked up first so recreation after a configuration change does
        // not add a second copy to the container.
        fragment = (GoogleFitLinksFragment) fm.findFragmentById(R.id.wp_general_fragment_container);
        if (fragment == null) {
            fragment = GoogleFitLinksFragment.newInstance(info, rowNames, decimals, weightUnits, trySignIn);
        }
        if (!fragment.isAdded()) {
            fm.beginTransaction().add(R.id.wp_general_fragment_container, fragment).commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected boolean accepts(Object o) {
        return false;
    }

    @Override
    protected void onDataLoaded() {

    }

    @Override
    protected void prepareData() {

    }

    @Override
    protected void saveState(Bundle savedInstanceState) {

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
    protected void loadState(Bundle savedInstanceState) {

    }
}
