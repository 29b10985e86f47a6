/*
 * Holds the screening list that Gson fills from the Screenings key of the service reply.
 * HealthSummaryActivity reads it to build its menu.
 */
package epic.mychart.android.library.healthsummary;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of the Screenings service: the screenings the patient can view.
 */
public class ScreeningList
{
    /**
     * The initializer means that a reply without this key leaves an empty list rather than null.
     */
    @SerializedName("Screenings")
    private List<ScreeningType> mScreenings = new ArrayList<>();

    /**
     * Returns the screenings, in the server's order.
     */
    public List<ScreeningType> getScreenings()
    {
        return mScreenings;
    }
}
