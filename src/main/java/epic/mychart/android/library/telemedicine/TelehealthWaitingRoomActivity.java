/*
 * Polls the provider status of one video visit appointment through a Handler on the main looper.
 * onResume posts the first check one interval later, and each reply either starts the visit or
 * posts the next check; a failed check also posts the next one. onPause clears the polling flag
 * and removes any queued check, so a reply that arrives while paused does not schedule another.
 * Once the provider is ready, startVisit either launches the vendor feature or sets RESULT_OK, and
 * then finishes.
 */
package epic.mychart.android.library.telemedicine;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;

/**
 * The virtual waiting room of a video visit: it asks the server every few seconds whether the
 * provider is ready and, once they are, starts the visit and closes.
 */
public class TelehealthWaitingRoomActivity extends TitledMyChartActivity
{
    private static final String EXTRA_APPOINTMENT = "TelehealthWaitingRoomActivity#appointment";
    /**
     * Time between two provider status checks, in milliseconds.
     */
    private static final long POLL_INTERVAL_MS = 10000L;

    /**
     * Bound to the main looper, so every status check is started on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Appointment appointment;
    /**
     * True while checks should keep going. It keeps onResume from starting a second chain of
     * checks, and stops rescheduling after onPause or startVisit.
     */
    private boolean polling;

    private final Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            checkProviderStatus();
        }
    };

    /**
     * @param context     The launching context.
     * @param appointment The video visit appointment to wait for.
     * @return An intent opening the waiting room.
     */
    public static Intent createIntent(@NonNull Context context, @NonNull Appointment appointment)
    {
        Intent intent = new Intent(context, TelehealthWaitingRoomActivity.class);
        // Read back with getParcelableExtra in setupViews.
        intent.putExtra(EXTRA_APPOINTMENT, appointment);
        return intent;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_telehealth_waiting_room;
    }

    @Override
    protected void setupViews()
    {
        setTitle(R.string.wp_telehealth_waiting_room_title);
        appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);
        if (appointment == null)
        {
            // Without an appointment there is nothing to wait for; onResume also skips polling,
            // because appointment stays null.
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (appointment != null && !polling)
        {
            polling = true;
            // Even the first check waits a full interval, so the first status request goes out 10
            // seconds after the screen resumes.
            handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        }
    }

    @Override
    protected void onPause()
    {
        polling = false;
        // Removes a queued check only. A request already sent still replies, but scheduleNextCheck
        // then sees polling as false and stops.
        handler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    private void checkProviderStatus()
    {
        TelemedicineHelper.getProviderStatus(appointment, new TelemedicineHelper.ProviderStatusCallback()
        {
            @Override
            public void onResponse(@NonNull GetProviderStatusResponse response)
            {
                if (response.isProviderReady())
                {
                    startVisit();
                }
                else
                {
                    scheduleNextCheck();
                }
            }

            @Override
            public void onError(@Nullable ServiceResponse error)
            {
                // A failed check keeps the patient waiting; the next check may succeed.
                scheduleNextCheck();
            }
        });
    }

    private void scheduleNextCheck()
    {
        // isFinishing also stops a late reply from scheduling a check on a screen that is closing.
        if (polling && !isFinishing())
        {
            handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        }
    }

    /**
     * A visit run by a vendor's application is launched through its FDI link; otherwise the
     * details screen that opened the waiting room joins the visit on RESULT_OK.
     */
    private void startVisit()
    {
        // Cleared first, so no further check is scheduled once the visit starts.
        polling = false;
        // A positive FDI id chooses the vendor launch. In that case no result is set, so the
        // caller gets the default RESULT_CANCELED when the screen finishes.
        if (appointment.getFdiId() > 0)
        {
            TelemedicineHelper.launchFeature(appointment, this);
        }
        else
        {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected boolean hasMenu()
    {
        return false;
    }
}
