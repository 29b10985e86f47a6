package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.auth.GoogleAuthException;

import epic.mychart.android.library.trackmyhealth.ExternalSourceType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowType;
import epic.mychart.android.library.trackmyhealth.FlowsheetValueType;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes requests to the Google Fit restAPI and delivers the cleaned data back to the original caller
 */

class GoogleFitSyncTask extends AsyncTask<Void, Void, List<FlowsheetReading>> {

    /**
     * Results arrive through onPostExecute, so both methods run on the main thread. onNoReadings
     * covers both a skipped fetch (null) and a completed fetch that read nothing.
     */
    interface SyncCallback {
        void onReadingsReady(List<FlowsheetReading> readings, Map<Integer, String> nextPageTokens);
        void onNoReadings();
    }

    private Context context;
    private String accountId;
    private String refreshToken;
    private String clientId;
    private String clientSecret;
    private int daysToSync;
    private int[] dataTypeValues;
    private SyncCallback callback;
    private final Map<Integer, String> unitNames = new HashMap<>();
    private final Map<Integer, String> nextPageTokens = new HashMap<>();

    /**
     * unitNames is copied into this task's own map, keyed by row type value. PreferenceStore is
     * initialized here because the background fetch reads and writes it.
     */
    GoogleFitSyncTask(@NonNull Context context, String accountId, String refreshToken, String googleFitClientId, String googleFitClientSecret, int daysToSync, int[] dataTypeValues, Map<Integer, String> unitNames, @NonNull SyncCallback callback) {
        this.context = context;
        this.accountId = accountId;
        this.refreshToken = refreshToken;
        clientId = googleFitClientId;
        clientSecret = googleFitClientSecret;
        this.daysToSync = daysToSync;
        this.dataTypeValues = dataTypeValues;
        this.unitNames.clear();
        this.unitNames.putAll(unitNames);
        this.nextPageTokens.clear();
        this.callback = callback;
        PreferenceStore.initialize(this.context);
    }

    @Override
    protected List<FlowsheetReading> doInBackground(Void... voids) {
        return fetchReadings(voids);
    }

    @Override
    protected void onPostExecute(List<FlowsheetReading> readings) {
        deliverResults(readings);
    }

    /**
     * Given params in the constructor get a list of FlowsheetReadings
     *
     * @param voids nothing
     * @return FlowsheetReadings. null if readings not possible, empty list if reading attempt was made but nothing to return
     */
    protected List<FlowsheetReading> fetchReadings(Void... voids) {
        // A null return skips the network entirely and leaves the last sync time untouched.
        // deliverResults reports it as no readings.
        if (StringUtils.isNullOrWhiteSpace(accountId) || StringUtils.isNullOrWhiteSpace(refreshToken)
                || dataTypeValues == null || dataTypeValues.length == 0) {
            return null;
        }
        List<FlowsheetReading> filteredReadings = new ArrayList<>();

        // Get the start time
        Date endDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        // The window is counted back from now in whole days and keeps the time of day. With
        // daysToSync 7 and now at 10:15, startDate is seven days earlier at 10:15.
        cal.add(Calendar.DAY_OF_MONTH,-daysToSync);
        Date startDate = cal.getTime();

        // Filter out redundant types or only return systolic or diastolic, not both
        int[] dTypes = filterDataTypes(dataTypeValues);
        // A type with no stored token gets null from get, which fetchReadingsForType treats the
        // same as having no token.
        Map<Integer, String> pageTokens = PageTokens.getPageTokens(accountId, dTypes);

        // For each data type, fetch and add to the result list
        Set<String> fetchedTypes = new HashSet<>();
        for (int dType : dTypes) {
            FlowsheetRowType type = FlowsheetRowType.toDataType(dType);
            // Types that share the same request content are fetched only once. Which of them is
            // fetched depends on the order filterDataTypes returns, and that order follows set
            // iteration, not input order.
            if (!fetchedTypes.contains(type.getGoogleFitRestRequestContent())) {
                fetchedTypes.add(type.getGoogleFitRestRequestContent());
                // A failure for one type only yields an empty list, so the sync time below is
                // stored whenever the preconditions passed.
                filteredReadings.addAll(fetchReadingsForType(startDate, endDate, dType, pageTokens.get(dType)));
            }
        }

        // Store last successful sync time
        setLastSyncTime(accountId, Calendar.getInstance(LocaleUtil.getLocale()).getTimeInMillis());

        // Return the list (could contain 0 data but technically we were successful here)
        return filteredReadings;
    }

    /**
     * Notify the caller of the result of the fetchReadings method
     *
     * @param readings list of FlowsheetReadings
     */
    protected void deliverResults(List<FlowsheetReading> readings) {
        // Verify that we can actually return something
        if (readings == null || readings.isEmpty()) {
            // Null and empty are treated alike, so page tokens gathered during an empty run are
            // not handed to the caller.
            callback.onNoReadings();
        } else {
            // This is the task's own map, holding at most one token per fetched type.
            callback.onReadingsReady(readings, nextPageTokens);
        }
    }

    /**
     * Return an array of data types still to be used here
     *
     * @param dataTypes initial list of data types
     * @return array of new data types
     */
    private int[] filterDataTypes(int[] dataTypes) {
        // Duplicate input values collapse into one.
        int[] filteredDataTypes;

        // Treat as a set
        Set<Integer> dTypes = new HashSet<>();
        for (int d : dataTypes) {
            dTypes.add(d);
        }

        // Only keep one of diastolic and systolic as they occur together
        if (dTypes.contains(FlowsheetRowType.DIASTOLIC.getValue()) && !dTypes.contains(FlowsheetRowType.SYSTOLIC.getValue())) {
            // Systolic is the type whose fetch yields both values. With systolic requested, with
            // or without diastolic, only systolic is kept. With diastolic requested alone, it is
            // dropped and no blood pressure is fetched.
            dTypes.remove(FlowsheetRowType.DIASTOLIC.getValue());
        } else {
            dTypes.remove(FlowsheetRowType.DIASTOLIC.getValue());
        }

        // Transfer to int array
        filteredDataTypes = new int[dTypes.size()];
        int count = 0;
        for (int d : dTypes) {
            filteredDataTypes[count] = d;
            count++;
        }

        return filteredDataTypes;
    }

    /**
     * Get an access token
     *
     * @return access token, or "" if not available
     */
    private String getAccessToken() {

        // Check stored access token
        String newAccessToken = "";
        String storedTokenAndExpire = DeviceCredentialStore.getAtAndExpire(accountId);
        if (!StringUtils.isNullOrWhiteSpace(storedTokenAndExpire)) {
            // The stored value is the token and its expiry in epoch milliseconds, joined by "&&&".
            // Any other shape, or an expiry that does not parse, falls through to a refresh.
            String[] tokenAndExpire = storedTokenAndExpire.split("&&&");
            if (tokenAndExpire.length == 2) {
                try {
                    // Re-use if still valid
                    Calendar today = Calendar.getInstance();
                    long currentTime = today.getTimeInMillis();
                    long expireTime = Long.parseLong(tokenAndExpire[1]);
                    // The token counts as valid up to and including the expiry millisecond.
                    if (currentTime <= expireTime) {
                        newAccessToken = tokenAndExpire[0];
                    }
                } catch (NumberFormatException e) {
                    // Leave newAccessToken as an empty string
                }
            }
        }

        // If not, then refresh
        if (StringUtils.isNullOrWhiteSpace(newAccessToken)) {
            // The refresh never throws. On failure it yields an empty token, which is returned as
            // is and makes the caller raise an auth failure.
            GoogleFitTokens atAndExpire = GoogleFitRestClient.refreshAccessToken(clientId, clientSecret, refreshToken);
            newAccessToken = atAndExpire.getAccessToken();
            // Only a non-blank token with a positive lifetime is stored, so a failed refresh
            // stores nothing.
            if (!StringUtils.isNullOrWhiteSpace(newAccessToken) && atAndExpire.getExpiresIn() > 0) {
                GoogleFitRequests.storeToken(context, accountId, newAccessToken, atAndExpire.getExpiresIn());
            }
        }

        return newAccessToken;
    }

    /**
     * Create a standardized flowsheet reading based on input data
     *
     * @param dType  data type
     * @param time  time for the reading in epoch milli
     * @param originName    source name
     * @param doHourlyReset reset to the day level
     * @return reading
     */
    private FlowsheetReading createReading(int dType, long time, String originName, boolean doHourlyReset) {
        // Times are resolved in the device's default time zone.
        FlowsheetReading reading = new FlowsheetReading();
        reading.setSourceType(ExternalSourceType.GOOGLE_FIT);
        reading.setDataType(dType);

        // Set the start time
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(time);
        // Steps and distance are summed per day, so their readings are pinned to midnight. For
        // example, 14:37:52 becomes 00:00:00 with the reset and 14:37:00 without it. Seconds are
        // always cleared.
        if (doHourlyReset) {
            startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
            startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
        }
        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));
        reading.setDate(startCal.getTime());
        reading.setValueType(FlowsheetValueType.NUMERIC);
        // A day-level reading may combine points from several sources, so only per-point readings
        // carry a source name.
        if (!doHourlyReset && !StringUtils.isNullOrWhiteSpace(originName)) {
            reading.setSourceName(TextUtil.trimToEmpty(originName));
        }

        return reading;
    }

    /**
     * Query google fit API, get resultant data, and store in flowsheet format
     *
     * @param startDate     start date of the first reading to fetch
     * @param endDate       end date of the last reading to fetch
     * @param dType         the data type to fetch
     * @param nextPageToken next page token for the request
     * @return list of readings with data, or an empty list if something didn't work
     */
    private List<FlowsheetReading> fetchReadingsForType(@NonNull Date startDate, @NonNull Date endDate, int dType, String nextPageToken) {
        // Every exit returns a list, never null. setLastReadingTime is reached only when the whole
        // response parsed.
        List<FlowsheetReading> fetchedList = new ArrayList<>();

        // Check for a mapped Google Fit value type (must be defined otherwise we don't fetch the data type)
        FlowsheetRowType rowDataType = FlowsheetRowType.toDataType(dType);
        // Types without a Google Fit value type are skipped before any token lookup or network
        // call.
        if (rowDataType.getGoogleFitValueType() == null) {
            return fetchedList;
        }

        // Check for access token, fail out if missing.
        String newAccessToken = getAccessToken();
        if (StringUtils.isNullOrWhiteSpace(newAccessToken)) {
            // This cancels scheduled syncs and notifies the user, but the loop in fetchReadings
            // still moves on to the remaining types.
            handleAuthFailure();
            return fetchedList;
        }

        // Fetch the token for tracking fetching from this point and use the one from the request if not provided
        if (StringUtils.isNullOrWhiteSpace(nextPageToken)) {
            // With no incoming token, a fresh timestamp token is recorded first. A nextPageToken
            // in the response below replaces it.
            nextPageTokens.put(dType, PageTokens.getTimestampToken());
        }

        // Fetch the dataset from Google, fail out if missing
        String randomErrorKey = accountId + dType + "RandomFail";
        String fitnessResponse = "";
        try {
            fitnessResponse = GoogleFitRestClient.fetchFitnessData(newAccessToken, startDate, endDate, dType, nextPageToken);
        } catch (GoogleAuthException e) {
            // Authentication failed; on a second failure in a row cancel the sync and notify the user
            if (PreferenceStore.getBoolean(randomErrorKey, false)) {
                PreferenceStore.putBoolean(randomErrorKey, false);
                handleAuthFailure();
            } else {
                PreferenceStore.putBoolean(randomErrorKey, true);
            }
            fitnessResponse = "";
        } catch (Exception e) {
            // Leave the response empty
        }

        // Verify we got a valid response
        if (StringUtils.isNullOrWhiteSpace(fitnessResponse)) {
            // Returning here leaves both the stored reading time and the flag unchanged.
            return fetchedList;
        }
        PreferenceStore.putBoolean(randomErrorKey, false);

        // Massage data into flowsheet readings
        int endIndex = 0;
        boolean isRunning = (rowDataType == FlowsheetRowType.DISTANCE_WALKING_RUNNING);
        boolean isSteps = (rowDataType == FlowsheetRowType.STEP_COUNT);
        boolean isBloodPressure = (rowDataType == FlowsheetRowType.SYSTOLIC);
        // Starting from the stored value means the saved reading time never moves backwards.
        long lastSavedTime = getLastReadingTime(accountId, dType);
        long reqLatest = lastSavedTime;
        // Long.MAX_VALUE marks that no steps or distance range was collected.
        long reqEarliest = Long.MAX_VALUE;
        long rangeLatest = 0L;
        try {
            // Parse the response
            JSONObject fitnessReplyJson = new JSONObject(fitnessResponse);

            // Save nextPageToken if present
            if (fitnessReplyJson.has("nextPageToken")) {
                String returnedNextPageToken = fitnessReplyJson.getString("nextPageToken");
                if (!StringUtils.isNullOrWhiteSpace(returnedNextPageToken)) {
                    nextPageTokens.put(dType, returnedNextPageToken);
                }
            }

            // Point entries
            JSONArray pointsList = null;
            // "point" wins when both arrays are present. With neither, the method returns without
            // storing a reading time.
            if (fitnessReplyJson.has("point")) {
                pointsList = fitnessReplyJson.getJSONArray("point");
                endIndex = pointsList.length();
            } else if (fitnessReplyJson.has("insertedDataPoint")) {
                pointsList = fitnessReplyJson.getJSONArray("insertedDataPoint");
                endIndex = pointsList.length();
            }

            // Verify we have an array
            if (pointsList == null) {
                return fetchedList;
            }

            // Walk through the points
            FlowsheetReading lastReading = null;
            for (int i = 0; i < endIndex; i++) {
                JSONObject dataPoint = pointsList.getJSONObject(i);
                String endTimeNanos = dataPoint.getString("endTimeNanos");
                // Nanoseconds become milliseconds by dropping the last six digits, so
                // "123456789012" gives 123456. Values of six digits or fewer are skipped.
                if (endTimeNanos.length() > 6) {
                    // Get the time
                    long time = Long.parseLong(endTimeNanos.substring(0, endTimeNanos.length() - 6));

                    // Only count those after our start date selected
                    if (time >= startDate.getTime()) {

                        // Keep our request to the furthest read point in time
                        reqLatest = Math.max(reqLatest, time);
                        // Steps and distance are only read directly when no page token was given
                        boolean readValues = !(isRunning || isSteps) || StringUtils.isNullOrWhiteSpace(nextPageToken);

                        // With a page token, steps and distance only record the time range here.
                        // The day-level refetch below reads their values.
                        if (readValues) {
                            // Request the value(s)
                            JSONArray values = dataPoint.getJSONArray("value");
                            if (values.length() > 0) {
                                JSONObject value = values.getJSONObject(0);
                                String originName = dataPoint.getString("originDataSourceId");
                                // The last argument pins steps and distance to midnight, which is
                                // what lets the same-day merge below combine them.
                                FlowsheetReading cachedReading = createReading(dType, time, originName, isRunning || isSteps);

                                if (rowDataType.getGoogleFitValueType() == GoogleFitValueType.INTEGER_VALUE) {
                                    // Save to cache array
                                    int dVal = value.getInt(GoogleFitValueType.INTEGER_VALUE.getValueTypeString());
                                    dVal = (int)rowDataType.googleFitToCache(dVal, unitNames.get(rowDataType.getValue()));
                                    cachedReading.setValue(dVal);

                                    // Check for steps and see if we can accumulate
                                    boolean shouldAdd = true;
                                    // A point merges only into the previously added reading, so
                                    // one day's points become a single reading only when they
                                    // arrive in sequence.
                                    if (isSteps && (lastReading != null) && (areReadingsSameTime(lastReading, cachedReading))) {
                                        lastReading.setValue(lastReading.getValue() + cachedReading.getValue());
                                        shouldAdd = false;
                                    }

                                    if (shouldAdd) {
                                        fetchedList.add(cachedReading);
                                        lastReading = cachedReading;
                                    }
                                } else if (rowDataType.getGoogleFitValueType() == GoogleFitValueType.FLOAT_POINT_VALUE) {
                                    // Save to cache array
                                    double dVal = value.getDouble(GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString());
                                    dVal = rowDataType.googleFitToCache(dVal, unitNames.get(rowDataType.getValue()));
                                    cachedReading.setValue(dVal);

                                    // Check for running and see if we can accumulate
                                    boolean shouldAdd = true;
                                    if (isRunning && (lastReading != null) && (areReadingsSameTime(lastReading, cachedReading))) {
                                        lastReading.setValue(lastReading.getValue() + cachedReading.getValue());
                                        shouldAdd = false;
                                    }

                                    if (shouldAdd) {
                                        fetchedList.add(cachedReading);
                                        lastReading = cachedReading;
                                    }

                                    // If blood pressure, pull out the second (diastolic) value
                                    if (isBloodPressure) {
                                        // Blood pressure points hold systolic at index 0 and
                                        // diastolic at index 1, and both are converted with the
                                        // systolic row's unit. A point with only one value throws
                                        // JSONException, which ends the parse with the readings
                                        // gathered so far.
                                        dVal = values.getJSONObject(1).getDouble(GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString());
                                        dVal = FlowsheetRowType.DIASTOLIC.googleFitToCache(dVal, unitNames.get(rowDataType.getValue()));
                                        cachedReading = createReading(FlowsheetRowType.DIASTOLIC.getValue(), time, originName, false);
                                        cachedReading.setValue(dVal);
                                        fetchedList.add(cachedReading);
                                    }
                                }
                            }
                        } else {
                            // Time range for value accumulation
                            reqEarliest = Math.min(reqEarliest, time);
                            rangeLatest = Math.max(rangeLatest, time);
                        }
                    }
                }
            }

            // If we have one of steps or running for multiple minutes covered then fetch
            // again to return the whole day reading
            if ((isRunning || isSteps) && (reqEarliest != Long.MAX_VALUE)) {
                // This widens the collected range to whole days. Points from 08:10 on one day to
                // 19:45 two days later refetch from the start of the first day to the end of the
                // third.
                Date nStartDate = DateFormatUtils.getStartOfDay(new Date(reqEarliest));
                Date nEndDate = DateFormatUtils.getEndOfDay(new Date(rangeLatest));
                // The empty token makes the nested call read values directly, so the recursion is
                // only one level deep.
                fetchedList.addAll(fetchReadingsForType(nStartDate, nEndDate, dType, ""));
            }
        } catch (JSONException e) {
            // Partial results are returned and the stored reading time stays unchanged.
            return fetchedList;
        }

        // Store the latest reported date
        setLastReadingTime(accountId, dType, reqLatest);

        return fetchedList;
    }

    /**
     * Compare two flowsheet readings to see if they are at the same time
     *
     * @param reading1 reading 1
     * @param reading2 reading 2
     * @return true if the two readings have the same date, false otherwise
     */
    private boolean areReadingsSameTime(FlowsheetReading reading1, FlowsheetReading reading2) {
        return DateFormatUtils.isSameDate(reading1.getDate(), reading2.getDate());
    }

    /**
     * Handle an authentication failure
     */
    private void handleAuthFailure() {
        GoogleFitJobScheduler googleFitJobScheduler = new GoogleFitJobScheduler(context);
        googleFitJobScheduler.cancelSync();
        NotificationHelper.showGoogleFitReauthNotification(context);
    }

    /**
     * Get the last successfully fetched reading time
     * @param accountId the account id of the patient
     * @param dType the data type
     */
    static long getLastReadingTime(String accountId, int dType) {
        // This key must match the one built in setLastReadingTime. A result of 0 means no reading
        // time has been stored.
        String lastReadingKey = "Last Reading" + accountId + dType;
        return PreferenceStore.getLong(lastReadingKey, 0L);
    }

    /**
     * Set the last successfully fetched reading time
     * @param accountId the account id of the patient
     * @param dType the data type
     * @param lastReadTime the latest UTC timestamp that was read from the fetch
     */
    private void setLastReadingTime(String accountId, int dType, long lastReadTime) {
        String lastReadingKey = "Last Reading" + accountId + dType;
        PreferenceStore.putLong(lastReadingKey, lastReadTime);
    }

    /**
     * Get the last sync time, in ms since epoch
     * @param accountId account id
     * @return sync time or 0 if no sync has occurred
     */
    static long getLastSyncTime(String accountId) {
        // This key must match the one built in setLastSyncTime.
        String lastSyncKey = "Last Sync" + accountId;
        return PreferenceStore.getLong(lastSyncKey, 0L);
    }

    /**
     * Set the last sync time, in ms since epoch
     * @param accountId account id
     */
    private void setLastSyncTime(String accountId, long timeMs) {
        String lastSyncKey = "Last Sync" + accountId;
        PreferenceStore.putLong(lastSyncKey, timeMs);
    }
}
