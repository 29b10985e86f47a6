/*
 * Maps each outside data source to the fixed integer the server expects. The integer is set once
 * in the constructor and read through getValue, not taken from the ordinal.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * The outside services that flowsheet readings can be synced from. The value is the one the
 * server's ExternalSource field takes.
 */
public enum ExternalSourceType
{
    GOOGLE_FIT(2);

    private final int mValue;

    ExternalSourceType(int value)
    {
        mValue = value;
    }

    /**
     * Returns the value the server uses for the source.
     */
    public int getValue()
    {
        return mValue;
    }
}
