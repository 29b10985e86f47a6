package epic.mychart.android.library.api.alerts;

/**
 * A date sent with an alert, with its display forms in the app's formatter locale.
 */
public interface IWPFormattedDate {
    /**
     * @return The date formatted for display.
     */
    String getFormattedDate();

    /**
     * @return The time of day formatted for display; empty if the date has no time of day.
     */
    String getFormattedTime();

    /**
     * @return True if the date is today.
     */
    boolean isToday();
}
