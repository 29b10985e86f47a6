/*
 * Maps each flowsheet data type value to the Google Fit data source that feeds it. It also builds
 * the REST URL that reads a time range of that source and converts fetched values into the row's
 * units. toDataType turns a stored integer back into a row, getGoogleFitRestRequestUrl builds the
 * request, and googleFitToCache scales the value that comes back. The API host is read from a
 * preference every time a URL is built, so a changed preference applies to the next request.
 */
package epic.mychart.android.library.trackmyhealth;

import epic.mychart.android.library.googlefit.GoogleFitValueType;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The patient-entered flowsheet rows that can be filled from Google Fit. Each row knows the Google
 * Fit data source its readings come from, the kind of value the source holds, and how to convert
 * that value to the row's units.
 */
public enum FlowsheetRowType
{
    /**
     * UNKNOWN has no data source and no value kind, so its request URL is "" and its Google Fit
     * value type is null. toDataType also returns it for any value that matches no row.
     */
    UNKNOWN(0, null, null),
    WEIGHT(1, "derived:com.google.weight:com.google.android.gms:merge_weight", GoogleFitValueType.FLOAT_POINT_VALUE),
    SYSTOLIC(2, "derived:com.google.blood_pressure:com.google.android.gms:merged", GoogleFitValueType.FLOAT_POINT_VALUE),
    DIASTOLIC(3, "derived:com.google.blood_pressure:com.google.android.gms:merged", GoogleFitValueType.FLOAT_POINT_VALUE),
    HEART_RATE(4, "derived:com.google.heart_rate.bpm:com.google.android.gms:merge_heart_rate_bpm", GoogleFitValueType.FLOAT_POINT_VALUE),
    /**
     * Step count is the only row read as integer values; every other row with a source is floating
     * point.
     */
    STEP_COUNT(5, "derived:com.google.step_count.delta:com.google.android.gms:estimated_steps", GoogleFitValueType.INTEGER_VALUE),
    DISTANCE_WALKING_RUNNING(6, "derived:com.google.distance.delta:com.google.android.gms:merge_distance_delta", GoogleFitValueType.FLOAT_POINT_VALUE);

    /**
     * Preference key whose value, when set, replaces the Google API host (scheme and host) that
     * the OAuth token and Google Fit data calls go to.
     */
    public static final String PREF_GOOGLE_API_HOST = "epic.mychart.android.library.GOOGLE_API_HOST";

    /**
     * The Google Fit REST API's data sources, under the Google API host.
     */
    private static final String GOOGLE_FIT_DATA_SOURCES_PATH = "/fitness/v1/users/me/dataSources/";

    /**
     * Returns the Google API host: the {@link #PREF_GOOGLE_API_HOST} preference, else the real host.
     */
    public static String getGoogleApiHost()
    {
        // Not cached, so each call sees the current preference.
        return PreferenceStore.getString(PREF_GOOGLE_API_HOST, "https://www.googleapis.com");
    }

    /**
     * For example, 70 kg times this factor is about 154.32 lb.
     */
    private static final double POUNDS_PER_KILOGRAM = 2.20462262;
    private static final double METERS_PER_MILE = 1609.344;
    private static final double METERS_PER_KILOMETER = 1000.0;

    private final int mValue;
    private final String mDataSourceId;
    private final GoogleFitValueType mGoogleFitValueType;

    FlowsheetRowType(int value, String dataSourceId, GoogleFitValueType googleFitValueType)
    {
        mValue = value;
        mDataSourceId = dataSourceId;
        mGoogleFitValueType = googleFitValueType;
    }

    /**
     * Returns the row's data type value.
     */
    public int getValue()
    {
        return mValue;
    }

    /**
     * Returns the row with the data type value, or {@link #UNKNOWN}.
     */
    public static FlowsheetRowType toDataType(int value)
    {
        // The data type values 0 through 6 are unique, so the first match in this scan is the only
        // match.
        for (FlowsheetRowType type : values())
        {
            if (type.mValue == value)
            {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Returns the kind of value the row's Google Fit source holds, or null when the row isn't
     * filled from Google Fit.
     */
    public GoogleFitValueType getGoogleFitValueType()
    {
        return mGoogleFitValueType;
    }

    /**
     * Returns what the row's Google Fit request asks for: its data source. Rows with the same
     * content (systolic and diastolic) are read with one request.
     */
    public String getGoogleFitRestRequestContent()
    {
        return mDataSourceId;
    }

    /**
     * Returns the URL that reads the row's data set between two times. A page token saved by an
     * earlier sync holds the time (in ms) the sync reached, and the data set then starts there;
     * any other token is passed on as the page token.
     *
     * @return The URL, or "" when the row isn't filled from Google Fit.
     */
    public String getGoogleFitRestRequestUrl(Date startDate, Date endDate, String nextPageToken)
    {
        // UNKNOWN is the only row without a data source, so it alone gets the empty URL. Every
        // other row needs non-null start and end dates.
        if (mDataSourceId == null)
        {
            return "";
        }

        long startMillis = startDate.getTime();
        String pageToken = null;
        if (!TextUtil.isEmpty(nextPageToken))
        {
            try
            {
                // A numeric token can only move the start later, never earlier. For example, a
                // start of 1000 ms with the token "5000" begins the range at 5000 ms. A token that
                // doesn't parse as a number keeps the original start and goes into the query
                // string instead.
                startMillis = Math.max(startMillis, Long.parseLong(nextPageToken));
            }
            catch (NumberFormatException e)
            {
                pageToken = nextPageToken;
            }
        }

        // Dataset ranges are written as start-end in nanoseconds, so both millisecond values are
        // multiplied by 1,000,000. For example, 5000 ms to 9000 ms becomes
        // ".../datasets/5000000000-9000000000".
        String url = getGoogleApiHost() + GOOGLE_FIT_DATA_SOURCES_PATH + mDataSourceId + "/datasets/"
                + TimeUnit.MILLISECONDS.toNanos(startMillis) + "-" + TimeUnit.MILLISECONDS.toNanos(endDate.getTime());
        if (pageToken != null)
        {
            url += "?pageToken=" + pageToken;
        }
        return url;
    }

    /**
     * Converts a Google Fit value to the row's units. Google Fit keeps weights in kilograms and
     * distances in meters; a row whose unit name starts with "lb" gets pounds, "mi" miles and "km"
     * kilometers. Other values are kept.
     *
     * @param value    The Google Fit value.
     * @param unitName The row's unit name. May be null.
     */
    public double googleFitToCache(double value, String unitName)
    {
        // Lowercased first, so "LBS" and "lbs" match the same prefix.
        String unit = TextUtil.toLowerSafe(unitName);
        if (this == WEIGHT && unit.startsWith("lb"))
        {
            return value * POUNDS_PER_KILOGRAM;
        }
        // For example, 1609.344 m with the unit "mi" gives 1.0, and 2500 m with "km" gives 2.5. A
        // unit such as "m" matches neither prefix and stays in meters.
        if (this == DISTANCE_WALKING_RUNNING)
        {
            if (unit.startsWith("mi"))
            {
                return value / METERS_PER_MILE;
            }
            if (unit.startsWith("km"))
            {
                return value / METERS_PER_KILOMETER;
            }
        }
        return value;
    }
}
