package epic.mychart.android.library.customactivities;

import android.os.Bundle;
import android.view.View;

import epic.mychart.android.library.geofence.ArrivalMonitor;

/**
 * Base for the screens that are used while a user is logged in. Once the subclass has set its
 * content, it restores the saved state ({@link #loadState}, {@link #accepts}), sets up the views
 * ({@link #setupViews()}) and then starts loading ({@link #prepareData()}) and shows the content
 * or the loading view (see {@link MyChartActivity#refreshState()}). When the screen resumes while
 * {@link #hasData()} holds and {@link #isLoading()} does not, {@link #onDataLoaded()} shows the data.
 */
public abstract class PostLoginMyChartActivity extends MyChartActivity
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
            restoreState(savedInstanceState);
        }

        setupViews();
        onViewsReady();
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
     * Shows the loaded data. Called on resume when {@link #hasData()} holds and
     * {@link #isLoading()} does not; subclasses also call it when their data arrives.
     */
    protected abstract void onDataLoaded();

    /**
     * Called once the views are set up, before the data is loaded.
     */
    protected void onViewsReady()
    {
        setIconVisibility(View.GONE);
    }

    /**
     * Hides the loading view, if the screen has one.
     */
    @Override
    protected void showContent()
    {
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

    /**
     * Checks whether the user has arrived for a monitored appointment.
     */
    public void checkArrival()
    {
        ArrivalMonitor.checkArrival(this);
    }
}
