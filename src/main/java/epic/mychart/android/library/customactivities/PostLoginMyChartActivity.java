/*
 * Sets the shared behavior of the screens shown after login. Once the views are ready, the action
 * bar icon is hidden. The arrival check hands the screen itself to ArrivalMonitor, so subclasses
 * need no code of their own for it.
 */
package epic.mychart.android.library.customactivities;

import android.view.View;

import epic.mychart.android.library.geofence.ArrivalMonitor;

/**
 * Base for the screens that are used while a user is logged in (see
 * {@link LoadingMyChartActivity} for how the screen is set up and its data shown). The action
 * bar's icon is hidden once the views are set up.
 */
public abstract class PostLoginMyChartActivity extends LoadingMyChartActivity
{
    @Override
    protected void onViewsReady()
    {
        // Hides the icon unconditionally; TitledMyChartActivity overrides this method without
        // calling super, so its screens decide the icon themselves.
        setIconVisibility(View.GONE);
    }

    /**
     * Checks whether the user has arrived for a monitored appointment.
     */
    public void checkArrival()
    {
        // Passes the activity itself, so ArrivalMonitor works with this screen's context.
        ArrivalMonitor.checkArrival(this);
    }
}
