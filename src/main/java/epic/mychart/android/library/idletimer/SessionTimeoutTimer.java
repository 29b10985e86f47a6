/*
 * Keeps a five-minute session window on a CountDownTimer. When the timer expires, fireTimeout
 * pings SessionKeepAlive once, guarded by timedOut, and the keep-alive callback clears that flag
 * and restarts a full-length timer. checkIdle, when a window is active, reports idle to its
 * listener once elapsed time passes the warning delay; otherwise it reschedules for the remaining
 * time or fires at once. cancelTimer drops the timer and zeroes lastActivityTime, which turns
 * checkIdle into a no-op.
 */
package epic.mychart.android.library.idletimer;

import android.os.CountDownTimer;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SessionTimeoutTimer
{
    interface TimeoutCallback
    {
        public void onTimeout();
    }

    private static final TimeoutCallback timeoutCallback = new TimeoutCallback()
    {
        @Override
        public void onTimeout()
        {
            timedOut.set(false);
            restartTimer();
        }
    };

    private static final AtomicBoolean timedOut = new AtomicBoolean(false);
    // Length of time in milliseconds before the timer expires
    private static long timeoutMillis = 0;

    private static CountDownTimer timer = null;

    // Time in milliseconds of the last activity
    private static long lastActivityTime = 0;

    private static void scheduleTimer(long duration)
    {
        if (timer != null)
        {
            timer.cancel();
        }
        timer = new CountDownTimer(duration, duration)
        {
            @Override
            public void onFinish()
            {
                fireTimeout();
            }

            @Override
            public void onTick(long millisUntilFinished)
            {
                // Ignore. We only need to know when the timer expires, not check the elapsed time.
            }
        };
        timer.start();

        // Only a full-length schedule resets lastActivityTime, so a partial reschedule from
        // checkIdle keeps counting from the original start.
        if (duration == getDefaultTimeout())
        {
            lastActivityTime = SystemClock.elapsedRealtime();
        }
    }

    public static void restartTimer()
    {
        scheduleTimer(getDefaultTimeout());
    }

    public static void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
            timedOut.set(false);
        }
        lastActivityTime = 0;
    }

    public static void setTimeoutMillis(long timeoutInMillis)
    {
        if (timeoutInMillis <= 0)
        {
            timeoutMillis = 0;
        }
        else
        {
            timeoutMillis = timeoutInMillis;
        }
    }

    public static void checkIdle(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        if (!isTimerActive())
        {
            return;
        }

        if (!isWithinWindow())
        {
            listener.onIdleTimeout();
            // Zeroing lastActivityTime makes isTimerActive false, so later checkIdle calls return
            // without reporting idle again.
            lastActivityTime = 0;
        }
        else
        {
            // For example, 120,000 ms elapsed gives 300,000 - 120,000 = 180,000 ms left to
            // schedule.
            long remaining = getDefaultTimeout() - (SystemClock.elapsedRealtime() - lastActivityTime);

            if (remaining > 0)
            {
                scheduleTimer(remaining);
            }
            else
            {
                fireTimeout();
            }
        }
    }

    private static long getWarningDelay()
    {
        // For example, a timeoutMillis of 1,200,000 gives max(1,140,000, 600,000) = 1,140,000, and
        // 90,000 gives max(30,000, 45,000) = 45,000.
        return Math.max(timeoutMillis - 60 * 1000, timeoutMillis / 2);
    }

    // May be called multiple times if the timer fires again, but we only want to fire the timeout event once.
    private static void fireTimeout()
    {
        // getAndSet flips the flag atomically, so repeat calls do nothing until the keep-alive
        // callback resets it.
        if (!timedOut.getAndSet(true))      // Only invoke the first time
        {
            SessionKeepAlive.ping(timeoutCallback);
        }
    }

    public static boolean isWithinWindow()
    {
        return SystemClock.elapsedRealtime() - lastActivityTime <= getWarningDelay();
    }

    private static boolean isTimerActive()
    {
        return timer != null && lastActivityTime != 0;
    }

    // Default of 5 minutes.
    private static long getDefaultTimeout()
    {
        return 5 * 60 * 1000;
    }
}
