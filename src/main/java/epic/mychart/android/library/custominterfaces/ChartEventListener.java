package epic.mychart.android.library.custominterfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.fragments.MyChartFragment;

/**
 * An interface with events that are triggered around service calls and fragment actions.
 */
public interface ChartEventListener {
    /**
     * Called to reload.
     */
    void onReload();

    /**
     * Called when an action happens that may need to show an alert or take
     * some action.
     *
     * @param requestCode The value for the request code for this action.
     * @param actionCode The value for the action code for this action.
     * @param success A value for whether this was successful.
     * @param parameters A list of values that may accompany this action.
     */
    void onAction(int requestCode, int actionCode, boolean success, Object... parameters);

    /**
     * Called when a fragment is selected.
     *
     * @param fragment The selected MyChartFragment.
     */
    void onFragmentSelected(@NonNull MyChartFragment fragment);

    /**
     * Called when there is an alert to be displayed.
     *
     * @param title The title for the alert.
     * @param message The message for the alert.
     * @param logout Whether or not to logout after the alert is closed.
     */
    void onAlert(@Nullable String title, @Nullable String message, boolean logout);

    /**
     * Called when a ServiceResponse was returned from a service call.
     *
     * @param response The ServiceResponse that was returned.
     * @param logoutOnFinish Whether we need to log out after the service call.
     */
    void onResponse(@Nullable ServiceResponse response, boolean logoutOnFinish);

    /**
     * Called to display a message to the user.
     * @param msg The message to display.
     */
    void onMessage(@Nullable String msg);
}
