package epic.mychart.android.library.idletimer;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide idle timer. Every call that takes the lock does nothing while the timer is disabled
 * by branding.
 */
public final class IdleTimerManager
{
    private static final Object lock = new Object();
    private static final List<WPAPIIdleTimer.IWPOnIdleTimeoutListener> listeners = new ArrayList<>();

    private static boolean initialized = false;
    private static boolean enabled = true;

    // UI callback to call when the timer is timed out
    private static WPAPIIdleTimer.IWPOnIdleTimeoutListener idleTimeoutListener;

    /*
     * Whether the timer is currently paused.
     *
     * Note that this does not necessarily indicate whether the timer is currently running. If the timer expires, it
     * will stop running, but remains unpaused until something explicitly stops it.
     */
    private static boolean paused = true; // Set to false by start(), and true by stop() and resetIdleTimer()

    // Flag that is set when the timer finishes while no UI callback is set.
    private static boolean timedOut = false;

    // Length of time in milliseconds before the timer expires
    private static long timeoutMillis = 0;

    private static CountDownTimer timer = null;
    
    // Time in milliseconds of the last activity
    private static long lastActivityTime = 0;

    /**
     * Initializes the idle timer.
     * @param context The context
     */
    public static void initialize(@NonNull Context context)
    {
        // The branding flag is read once. Later calls never change it.
        if (!initialized)
        {
            enabled = context.getResources().getBoolean(R.bool.Branding_Enable_Idle_Timer);
            initialized = true;
        }
    }

    /**
     * Starts, or restarts, the idle timer.
     */
    public static void start()
    {
        synchronized (lock)
        {
            if (!enabled)
            {
                return;
            }

            // A running timer is discarded so the countdown restarts at full length. When paused,
            // a timer left cancelled by resetIdleTimer is reused instead.
            if (!paused && (timer != null))
            {
                timer.cancel();
                timer = null;
            }

            if (timer == null)
            {
                // Only onFinish matters. With timeoutMillis of 0, the timer finishes as soon as it
                // starts.
                timer = new CountDownTimer(timeoutMillis, timeoutMillis)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        // Ignore the tick, we only care about when the timer finishes.
                    }

                    @Override
                    public void onFinish()
                    {
                        // Notify listeners that the timer has timed out.
                        for (WPAPIIdleTimer.IWPOnIdleTimeoutListener listener : listeners)
                        {
                            listener.onIdleTimeout();
                        }
                        // Notify UI
                        if (idleTimeoutListener != null)
                        {
                            idleTimeoutListener.onIdleTimeout();
                        }
                        else
                        {
                            // Remembers an expiry that had no UI callback so firePendingTimeout
                            // can deliver it later.
                            timedOut = true;
                        }
                        // Notify listeners that timeout is complete
                        for (WPAPIIdleTimer.IWPOnIdleTimeoutListener listener : listeners)
                        {
                            listener.onIdleTimeoutComplete();
                        }
                    }
                };
            }

            paused = false;

            lastActivityTime = SystemClock.elapsedRealtime();

            timer.start();
        }
    }

    /**
     * Pauses the timer.
     */
    public static void stop()
    {
        synchronized (lock)
        {
            if (!enabled)
            {
                return;
            }

            paused = true;

            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
    }

    public static void setTimeoutListener(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        synchronized (lock)
        {
            if (!enabled)
            {
                return;
            }

            idleTimeoutListener = listener;
        }
    }

    public static void clearTimeoutListener()
    {
        synchronized (lock)
        {
            if (!enabled)
            {
                return;
            }

            idleTimeoutListener = null;
        }
    }

    public static boolean firePendingTimeout()
    {
        synchronized (lock)
        {
            if (!enabled)
            {
                return false;
            }

            // A timeout is pending if it expired while no UI callback was set, or if the timer is
            // running past its length. The flag is cleared either way, so a pending timeout is
            // delivered at most once. A UI callback must be set whenever one is pending.
            boolean didFirePending = timedOut || (!paused && isTimedOut());
            timedOut = false;

            if (didFirePending)
            {
                idleTimeoutListener.onIdleTimeout();
            }

            return didFirePending;
        }
    }

    public static boolean addListener(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        synchronized (lock)
        {
            if (!enabled)
            {
                return false;
            }

            // Duplicates are rejected. False means either a duplicate or a disabled timer.
            if (!listeners.contains(listener))
            {
                return listeners.add(listener);
            }
            return false;
        }
    }

    public static boolean removeListener(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        synchronized (lock)
        {
            if (!enabled)
            {
                return false;
            }

            return listeners.remove(listener);
        }
    }

    /**
     * Resets the idle timer.
     */
    public static void resetIdleTimer()
    {
        synchronized (lock)
        {
            if (!enabled)
            {
                return;
            }

            // If the timer has not been paused, restart it.
            if (!paused)
            {
                if (timer != null)
                {
                    timer.cancel();
                }
                
                // Mark as paused so start() reuses the cancelled timer; start() unpauses it again.
                paused = true;
                start();
            }
        }
    }

    public static void setTimeoutMillis(long timeoutInMillis)
    {
        // Non-positive values clamp to 0. The new value only takes effect at the next start().
        if (timeoutInMillis <= 0)
        {
            timeoutMillis = 0;
        }
        else
        {
            timeoutMillis = timeoutInMillis;
        }
    }

    public static boolean isTimedOut()
    {
        // A lastActivityTime of 0 means the timer never started, so this reports false. Example:
        // with a timeout of 300000 and a start at 1000, this becomes true once elapsedRealtime
        // exceeds 301000.
        return lastActivityTime != 0L && SystemClock.elapsedRealtime() - lastActivityTime > timeoutMillis;
    }
}
