package epic.mychart.android.library.googlefit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;

import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.concurrent.TimeUnit;

/**
 * JobScheduler for Google Fit reading sync jobs
 */
public final class GoogleFitJobScheduler {
    private final JobScheduler jobScheduler;
    private Context context;
    /**
     * String.hashCode is defined by the language, so this id is the same on every run and still
     * matches the persisted job after the app restarts or the device reboots.
     */
    private final int jobId = "GoogleFitJobScheduler".hashCode();

    /**
     * Gets a new JobScheduler for Google Fit reading sync jobs
     * @param context The application context.
     */
    public GoogleFitJobScheduler(@NonNull Context context)
    {
        this.context = context;
        jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Whether this job is for the current user. Always need to check before performing actions
     * for this job.
     */
    public boolean matchesCurrentUser()
    {
        // Both ids must equal the ones stored in the pending job's extras, so a job scheduled for
        // another account or organization counts as not matching.
        return isScheduledFor(PatientContext2.getOrganizationId(), SessionStore.getCurrentAccountId());
    }

    /**
     * Returns true if a sync job is scheduled.
     */
    public boolean isScheduled()
    {
        return hasPendingJob();
    }

    /**
     * Returns true if a sync job is scheduled for the given org and WPR id.
     */
    public boolean isScheduledFor(@NonNull String orgId, @NonNull String wprId)
    {
        // Only the job with this class's id is checked; any other jobs the app has pending are
        // skipped.
        for(JobInfo job : jobScheduler.getAllPendingJobs())
        {
            if(job.getId() == jobId)
            {
                PersistableBundle bundle = job.getExtras();
                // Missing extras default to empty strings, so a job without them never matches a
                // non-empty id.
                String jobOrg = bundle.getString(
                        "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid",
                        ""
                );

                String jobWpr = bundle.getString(
                        "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid",
                        ""
                );

                boolean orgMatches = jobOrg.equals(orgId);
                boolean wprMatches = jobWpr.equals(wprId);
                if(orgMatches && wprMatches)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return A boolean value indicating whether a job is pending.
     */
    public boolean hasPendingJob() {
        for(JobInfo job : jobScheduler.getAllPendingJobs())
        {
            if(job.getId() == jobId)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the Google Fit link Id for the current user or empty if no sync is scheduled
     */
    public String getLinkedId()
    {
        return getExtraString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid");
    }

    /**
     * Gets the Google Fit refresh token for the current user or empty if no sync is scheduled
     */
    public String getRefreshToken()
    {
        return getExtraString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken");
    }

    /**
     * Gets the specified string extra from the pending job or empty if there is no pending job
     */
    private String getExtraString(String extraName)
    {
        // Extras from another user's job are never handed out; the caller gets an empty string
        // instead.
        if(!matchesCurrentUser())
        {
            return "";
        }

        for(JobInfo job : jobScheduler.getAllPendingJobs())
        {
            if(job.getId() == jobId)
            {
                PersistableBundle persistableBundle = job.getExtras();
                String linkId = persistableBundle.getString(extraName, "");
                return linkId;
            }
        }

        return "";
    }

    /**
     * @return true if wifi only syncing is scheduled
     */
    boolean isWifiOnly()
    {
        if(!matchesCurrentUser())
        {
            // With no job for the current user, the answer defaults to Wi-Fi only.
            return true;
        }

        for(JobInfo job : jobScheduler.getAllPendingJobs())
        {
            if(job.getId() == jobId)
            {
                PersistableBundle persistableBundle = job.getExtras();
                // A missing flag defaults to 1, which also reads as Wi-Fi only; any non-zero value
                // counts as true.
                int wifiOnly = persistableBundle.getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", 1);
                return wifiOnly != 0;
            }
        }

        return true;
    }

    /**
     * @return An array of flowsheet row types that the user has enabled or null if there is no pending job
     */
    public int[] getEnabledRows()
    {
        return getRows(true);
    }

    /**
     * @return An array of flowsheet row types that the user has disabled or null if there is no pending job
     */
    public int[] getDisabledRows()
    {
        return getRows(false);
    }

    /**
     * @param enabled whether to return the enabled or disabled rows
     * @return An array of flowsheet row types that the user has enabled/disabled or null if there is no pending job
     */
    private int[] getRows(boolean enabled)
    {
        if(!matchesCurrentUser())
        {
            return null;
        }

        String key = enabled ? "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows"
                : "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows";
        for(JobInfo job : jobScheduler.getAllPendingJobs())
        {
            if(job.getId() == jobId)
            {
                int[] idArray = job.getExtras().getIntArray(key);
                // An empty stored array is reported as null, the same as having no job, so callers
                // need only a null check.
                if(idArray == null || idArray.length == 0)
                {
                    return null;
                }
                return idArray;
            }
        }

        return null;
    }

    /**
     * Cancels the sync job and expires the stored token for the linked id.
     */
    public void cancelSync()
    {
        String linkedId = getLinkedId();
        if(hasPendingJob())
        {
            jobScheduler.cancel(jobId);
        }

        DeviceCredentialStore.removeAtAndExpire(linkedId);
    }

    /**
     * Schedules a periodic auto sync with the given extras
     */
    void schedule(boolean wifiOnly, PersistableBundle bundle)
    {
        // Force repeat interval to be 30 min.
        final int SYNC_INTERVAL_MIN = 30;
        ComponentName serviceName = new ComponentName(context, GoogleFitSyncService.class);

        // The job runs GoogleFitSyncService. It is persisted so it survives a reboot, which needs
        // the RECEIVE_BOOT_COMPLETED permission. The 30 minute interval becomes 1,800,000 ms.
        JobInfo timer = new JobInfo.Builder(jobId, serviceName)
                .setRequiredNetworkType(getNetworkType(wifiOnly))
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setPersisted(true)
                .setPeriodic(TimeUnit.MINUTES.toMillis(SYNC_INTERVAL_MIN))
                .setExtras(bundle)
                .build();

        // The old job is cancelled before the new one is scheduled, so at most one sync job with
        // this id is ever pending and the new extras replace the old ones.
        if(hasPendingJob())
        {
            jobScheduler.cancel(jobId);
        }

        jobScheduler.schedule(timer);
    }

    /**
     * @return The JobInfo NetworkType for the given wifi only state.
     */
    private int getNetworkType(boolean isWifiOnly)
    {
        // Wi-Fi only maps to an unmetered network requirement; otherwise any connection will do.
        return isWifiOnly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
    }

}
