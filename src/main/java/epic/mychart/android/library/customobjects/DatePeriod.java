/*
 * Lists the periods of a date chooser and maps each one to a tab position by its ordinal.
 * Reordering the constants therefore also reorders the tabs.
 */
package epic.mychart.android.library.customobjects;

/**
 * The periods a day/week/month/year chooser offers, in tab order.
 */
public enum DatePeriod {
    DAY,
    WEEK,
    MONTH,
    YEAR;

    /**
     * @return The period's tab position.
     */
    public int getPosition() {
        return ordinal();
    }

    /**
     * @return The period at the tab position; DAY for a position out of range.
     */
    public static DatePeriod get(int position) {
        // Positions outside the range fall back to DAY: get(2) gives MONTH, while get(4) and
        // get(-1) both give DAY.
        return position >= 0 && position < values().length ? values()[position] : DAY;
    }
}
