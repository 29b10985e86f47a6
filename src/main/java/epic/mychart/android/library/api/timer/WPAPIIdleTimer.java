package epic.mychart.android.library.api.timer;

import androidx.annotation.NonNull;

import epic.mychart.android.library.idletimer.IdleTimerManager;

/**
 * Provides methods to control the idle timer from a third-party app.
 */

public final class WPAPIIdleTimer
{

    private WPAPIIdleTimer()
    {
        //Private constructor stops this class from being instantiated.
    }

    /**
     * Notifies the idle timer that a user has started interacting with the application.
     */
    public static void startTimer()
    {
        // Each method here only forwards to IdleTimerManager, which holds all timer state. This
        // class keeps no state and adds no checks of its own.
        IdleTimerManager.start();
    }

    /**
     * Notifies the idle timer that a user has stopped interacting with the application.
     */
    public static void stopTimer()
    {
        IdleTimerManager.stop();
    }

    /**
     * Resets the idle timer.
     */
    public static void resetTimer()
    {
        IdleTimerManager.resetIdleTimer();
    }

    /**
     * Adds a listener that is notified when the user has been idle too long.
     *
     * @param listener The listener to add.
     * @return The result reported by the idle timer.
     */
    public static boolean addTimeoutListener(@NonNull IWPOnIdleTimeoutListener listener)
    {
        // Returns exactly what IdleTimerManager reports. No null or duplicate check happens here,
        // so those cases are decided by the manager.
        return IdleTimerManager.addListener(listener);
    }

    /**
     * Removes a previously added listener.
     * @param listener A previously added listener of this type
     * @return The result reported by the idle timer.
     */
    public static boolean removeTimeoutListener(@NonNull IWPOnIdleTimeoutListener listener)
    {
        // Removing a listener that was never added is passed straight to the manager. The boolean
        // it returns is passed back unchanged.
        return IdleTimerManager.removeListener(listener);
    }

    /**
     * Listener that is notified when the idle timer says the user has been idle too long.
     */
    public interface IWPOnIdleTimeoutListener
    {
        /**
         * Notifies the listener that the user has been idle for too long.
         */
        void onIdleTimeout();

        /**
         * Notifies the listener that the idle timeout has completed.
         */
        void onIdleTimeoutComplete();
    }
}
