package epic.mychart.android.library.trackmyhealth;

/**
 * The kinds of value a flowsheet reading holds.
 */
public enum FlowsheetValueType
{
    /**
     * A number, sent as the reading's NumericValue.
     */
    NUMERIC
}
