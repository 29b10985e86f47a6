/*
 * onStartJob unpacks the extras, stops at once when the link id, refresh token, ticket or enabled
 * rows are missing, and otherwise pairs each enabled row with its decimals and unit by position.
 * It then hands the read to a GoogleFitSyncTask kept in the task field, and the job stays open
 * until a callback calls jobFinished. Readings go from the task's callback to
 * GoogleFitRequests.syncReadings, whose result reaches onSynced, the only place that saves page
 * tokens and chooses between finishing, retrying and cancelling the schedule. onStopJob uses the
 * same task field to cancel a run in progress.
 */
package epic.mychart.android.library.googlefit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.FlowsheetReading;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the periodic Google Fit sync that {@link GoogleFitJobScheduler} schedules: reads the
 * enabled rows' new data from Google Fit ({@link GoogleFitSyncTask}) and sends it to the server
 * ({@link GoogleFitRequests#syncReadings}). Everything the sync needs travels in the job's extras,
 * since no user may be logged in when it runs.
 */
public class GoogleFitSyncService extends JobService {

    /**
     * Extras keys shared with the scheduling code in this package; the two flags are read with
     * getInt, so they must be stored as ints where nonzero means true.
     */
    static final String EXTRA_ORG_ID = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid";
    static final String EXTRA_WPR_ID = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid";
    static final String EXTRA_LINKED_ID = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid";
    static final String EXTRA_REFRESH_TOKEN = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken";
    static final String EXTRA_WIFI_ONLY = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly";
    static final String EXTRA_ENABLED_ROWS = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows";
    static final String EXTRA_DECIMALS = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#decimals";
    static final String EXTRA_UNITS = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#units";
    static final String EXTRA_TICKET = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#ticket";
    static final String EXTRA_LOGIN_ID = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#loginid";
    static final String EXTRA_MULTI_ROW = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#multirow";

    /**
     * How far back the first sync reads, in days.
     */
    private static final int FIRST_SYNC_DAYS = 30;

    /**
     * Set only once the extras pass the check in onStartJob, and read by onStopJob to cancel the
     * running read.
     */
    private GoogleFitSyncTask task;

    @Override
    public boolean onStartJob(final JobParameters params) {
        PersistableBundle extras = params.getExtras();
        final String linkId = extras.getString(EXTRA_LINKED_ID, "");
        final String refreshToken = extras.getString(EXTRA_REFRESH_TOKEN, "");
        final String ticket = extras.getString(EXTRA_TICKET, "");
        final String loginId = extras.getString(EXTRA_LOGIN_ID, "");
        final String orgId = extras.getString(EXTRA_ORG_ID, "");
        // A missing wifi-only flag defaults to 1, so wifi-only sync is on unless the extras say
        // otherwise; a missing multi-row flag defaults to off.
        final boolean wifiOnly = extras.getInt(EXTRA_WIFI_ONLY, 1) != 0;
        final boolean multiRow = extras.getInt(EXTRA_MULTI_ROW, 0) != 0;
        final int[] enabledRows = extras.getIntArray(EXTRA_ENABLED_ROWS);
        int[] decimals = extras.getIntArray(EXTRA_DECIMALS);
        String[] units = extras.getStringArray(EXTRA_UNITS);

        if (StringUtils.isNullOrWhiteSpace(linkId) || StringUtils.isNullOrWhiteSpace(refreshToken)
                || StringUtils.isNullOrWhiteSpace(ticket) || enabledRows == null || enabledRows.length == 0) {
            // Nothing can be synced; there is no work left for this run.
            return false;
        }

        // The decimals and units are stored in the order of the enabled rows.
        final Map<Integer, Integer> decimalMap = new HashMap<>();
        Map<Integer, String> unitMap = new HashMap<>();
        // Pairs by index, e.g. rows {5, 9} with decimals {1} gives {5=1}, so row 9 gets no
        // decimals entry; a null unit slot is skipped the same way.
        for (int i = 0; i < enabledRows.length; i++) {
            if (decimals != null && i < decimals.length) {
                decimalMap.put(enabledRows[i], decimals[i]);
            }
            if (units != null && i < units.length && units[i] != null) {
                unitMap.put(enabledRows[i], units[i]);
            }
        }

        final String enabledRowsText = joinRows(enabledRows);
        task = new GoogleFitSyncTask(getApplicationContext(), linkId, refreshToken,
                GoogleFitRequests.getClientId(this), GoogleFitRequests.getClientSecret(this),
                getDaysToSync(linkId), enabledRows, unitMap, new GoogleFitSyncTask.SyncCallback() {
                    @Override
                    public void onReadingsReady(List<FlowsheetReading> readings, final Map<Integer, String> nextPageTokens) {
                        // The next page tokens are not saved here; they are passed on to onSynced
                        // and kept only after a successful upload, so a failed upload reads the
                        // same data again on the next run.
                        GoogleFitRequests.syncReadings(ticket, loginId, orgId, multiRow, decimalMap, readings, wifiOnly,
                                enabledRowsText, false, new GoogleFitRequests.SyncResultCallback() {
                                    @Override
                                    public void onResult(SyncResult result) {
                                        onSynced(params, linkId, nextPageTokens, result);
                                    }
                                });
                    }

                    @Override
                    public void onNoReadings() {
                        // No retry is asked for and no new page tokens are saved.
                        jobFinished(params, false);
                    }
                });
        task.execute();
        // True tells JobScheduler the work goes on after this method returns; every callback path
        // above ends in jobFinished.
        return true;
    }

    /**
     * Keeps the page tokens once the readings are on the server, so the next run reads on from
     * there; stops syncing when the server has dropped the link; asks for a retry after a failure.
     */
    private void onSynced(JobParameters params, String linkId, Map<Integer, String> nextPageTokens, SyncResult result) {
        switch (result) {
            case SUCCESS:
                // Saves one token per row key; rows absent from the map are not touched here.
                for (Map.Entry<Integer, String> token : nextPageTokens.entrySet()) {
                    PageTokens.savePageToken(linkId, token.getKey(), token.getValue());
                }
                jobFinished(params, false);
                break;
            // No retry is asked for, and the schedule is cancelled through
            // GoogleFitJobScheduler.cancelSync.
            case DISCONNECTED:
                jobFinished(params, false);
                new GoogleFitJobScheduler(getApplicationContext()).cancelSync();
                break;
            // FAILURE and TIMEOUT land here; true asks JobScheduler to reschedule this run with
            // its backoff.
            default:
                jobFinished(params, true);
                break;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (task != null) {
            task.cancel(true);
        }
        // The periodic job runs again at its next interval.
        return true;
    }

    /**
     * Returns how many days back to read: since the last sync (at least one day), or
     * {@link #FIRST_SYNC_DAYS} before the first.
     */
    static int getDaysToSync(String linkId) {
        long lastSync = GoogleFitSyncTask.getLastSyncTime(linkId);
        // A last sync time of zero or less is taken as no earlier sync, giving the full 30-day
        // window.
        if (lastSync <= 0) {
            return FIRST_SYNC_DAYS;
        }
        // Whole days elapsed plus one, so a partial day is covered: 36 hours ago gives toDays = 1,
        // plus 1 = 2 days; 45 days ago gives 46, capped to 30; a last sync time in the future
        // gives a negative count that the floor lifts to 1.
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastSync) + 1;
        return (int) Math.max(1, Math.min(days, FIRST_SYNC_DAYS));
    }

    /**
     * Returns the rows as the comma-separated list sent with the readings.
     */
    static String joinRows(int[] rows) {
        StringBuilder text = new StringBuilder();
        for (int row : rows) {
            // Comma only between entries: {5, 9, 12} becomes "5,9,12", and an empty array gives an
            // empty string.
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(row);
        }
        return text.toString();
    }
}
