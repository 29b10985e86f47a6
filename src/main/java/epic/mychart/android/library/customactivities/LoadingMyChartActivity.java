/*
 * Drives the screen lifecycle for MyChartActivity subclasses. onPostCreate restores saved state,
 * sets up the views and then refreshes state, in that order, and onResume shows data that is
 * ready. The default state hooks describe a screen that always has its data and keeps none. The
 * loading view is toggled through showContent and showFallback whenever a subclass has set
 * loadingContainer.
 */
package epic.mychart.android.library.customactivities;

import android.os.Bundle;
import android.view.View;

/**
 * Base for the screens shown before and after login. Once the subclass has set its content, it
 * restores the saved state ({@link #loadState}, {@link #accepts}), sets up the views
 * ({@link #setupViews()}, {@link #onViewsReady()}) and then loads the data or shows it (see
 * {@link MyChartActivity#refreshState()}). When the screen resumes while {@link #hasData()} holds
 * and {@link #isLoading()} does not, {@link #onDataLoaded()} shows the data.
 * <p>
 * By default a screen has no data of its own: it has its data at once, loads nothing and keeps
 * no state. Screens that load or keep data override the state hooks.
 */
public abstract class LoadingMyChartActivity extends MyChartActivity
{
    /**
     * The optional loading view, shown while there is no data.
     */
    protected View loadingContainer;

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // A screen that closes itself during onCreate is not set up.
        if (isFinishing())
        {
            return;
        }

        if (savedInstanceState != null)
        {
            // State is restored before setupViews so that views can be built from it. A fresh
            // start skips this step.
            restoreState(savedInstanceState);
        }

        setupViews();
        onViewsReady();
        // refreshState, which loads or shows the data, runs only after the views exist and
        // onViewsReady has adjusted them.
        refreshState();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Data that arrived while the screen was away, or that was retained, is shown now.
        if (hasData() && !isLoading())
        {
            onDataLoaded();
        }
    }

    /**
     * Finds and sets up the views, once the content view is set.
     */
    protected abstract void setupViews();

    /**
     * Called once the views are set up, before the data is loaded.
     */
    protected void onViewsReady()
    {
        // The base screen has nothing to adjust.
    }

    /**
     * Shows the loaded data. Called on resume when {@link #hasData()} holds and
     * {@link #isLoading()} does not; subclasses also call it when their data arrives.
     */
    protected void onDataLoaded()
    {
        // A screen without data of its own shows everything in setupViews.
    }

    /**
     * Hides the loading view, if the screen has one.
     */
    @Override
    protected void showContent()
    {
        // loadingContainer is null until a subclass sets it, so both hooks do nothing before then.
        if (loadingContainer != null)
        {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loading view, if the screen has one, while there is no data.
     */
    @Override
    protected void showFallback()
    {
        if (loadingContainer != null)
        {
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    //
    // BEGIN STATE OF A SCREEN WITHOUT DATA
    //

    @Override
    protected boolean accepts(Object data)
    {
        // Rejecting every object means no data carried over from an earlier instance is taken
        // over.
        return false;
    }

    @Override
    protected void prepareData()
    {
        // There is nothing to load.
    }

    @Override
    protected boolean hasData()
    {
        // Because this is always true, together with isLoading being false, onResume calls
        // onDataLoaded on every resume of such a screen.
        return true;
    }

    @Override
    protected boolean isLoading()
    {
        return false;
    }

    @Override
    protected Object getRetainedData()
    {
        // Nothing is kept across recreation, which matches accepts taking nothing back.
        return null;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // There is no state of the screen's own to save.
    }

    @Override
    protected void loadState(Bundle savedInstanceState)
    {
        // See saveState: there is nothing to restore.
    }

    //
    // END STATE OF A SCREEN WITHOUT DATA
    //
}
