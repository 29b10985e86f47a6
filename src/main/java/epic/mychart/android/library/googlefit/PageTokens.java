package epic.mychart.android.library.googlefit;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for the Google Fit data page tokens.
 */
final class PageTokens
{
    /**
     * Gets all page tokens for the given data types with the data type as the key.
     */
    static Map<Integer, String> getPageTokens(String linkId, int[] dataTypes)
    {
        // Types with no saved token, or only a whitespace one, are left out of the map, so a
        // missing key means there is no token yet.
        Map<Integer, String> pageTokens = new HashMap<Integer, String>();
        for(int dataType : dataTypes)
        {
            String key = buildPageTokenKey(linkId, dataType);
            String pageToken = PreferenceStore.getString(key, "");
            if(!StringUtils.isNullOrWhiteSpace(pageToken))
            {
                pageTokens.put(dataType, pageToken);
            }
        }

        return pageTokens;
    }

    /**
     * Saves a page token for the given link Id and data type.
     * @param linkId The Google Fit link Id
     * @param dataType The Google Fit data type (user data type)
     * @param pageToken The token value
     */
    static void savePageToken(String linkId, int dataType, String pageToken)
    {
        String key = buildPageTokenKey(linkId, dataType);
        PreferenceStore.putString(key, pageToken);
    }

    private static String buildPageTokenKey(String linkId, int dataType)
    {
        // Tokens are kept per link id and data type; for link id "L1" and type 3 the key is
        // "L1PageToken3".
        return linkId + "PageToken" + dataType;
    }

    /**
     * Returns the current time in milliseconds, truncated to the start of the current minute.
     */
    static String getTimestampToken ()
    {
        // Seconds and milliseconds are zeroed in the device's default time zone, so 10:15:42.317
        // becomes 10:15:00.000.
        Calendar syncTime = Calendar.getInstance();
        syncTime.set(Calendar.SECOND, syncTime.getActualMinimum(Calendar.SECOND));
        syncTime.set(Calendar.MILLISECOND, syncTime.getActualMinimum(Calendar.MILLISECOND));

        return Long.toString(syncTime.getTimeInMillis());
    }

}
