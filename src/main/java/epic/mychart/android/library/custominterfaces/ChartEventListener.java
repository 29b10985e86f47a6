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
     * Called to hide the progress UI.
     */
    void hideProgress2();

    /**
     * Called when there is an alert from string resources to be displayed.
     *
     * @param messageId The string resource of the message.
     * @param titleId The string resource of the title.
     * @param fatal Whether to finish once the alert is closed.
     * @param args The format arguments of the message.
     */
    void showResourceAlert(int messageId, int titleId, boolean fatal, Object... args);

    /**
     * Called when a fragment asks to be finished.
     *
     * @param fragment The MyChartFragment to finish.
     */
    void onFinishRequested(@NonNull MyChartFragment fragment);

    /**
     * Called when there is an alert to be displayed.
     *
     * @param title The title for the alert.
     * @param message The message for the alert.
     * @param fatal Whether to finish once the alert is closed.
     */
    void showAlert(@Nullable String message, @Nullable String title, boolean fatal);

    /**
     * Called when a ServiceResponse was returned from a service call.
     *
     * @param response The ServiceResponse that was returned.
     * @param fatal Whether to finish once the error is dismissed.
     */
    void handleServiceError(@Nullable ServiceResponse response, boolean fatal);

    /**
     * Called to show the progress UI with a message.
     * @param message The message to display.
     */
    void showProgress(@Nullable String message);
}
