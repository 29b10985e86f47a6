/*
 * Each constant carries the key naming a data point's value in JSON; getValueTypeString hands that
 * key to whatever reads or builds the point.
 */
package epic.mychart.android.library.googlefit;

/**
 * The kinds of value in a Google Fit data point, with the key that holds the value in the point's
 * JSON ("intVal" or "fpVal").
 */
public enum GoogleFitValueType {
    INTEGER_VALUE("intVal"),
    FLOAT_POINT_VALUE("fpVal");

    private final String valueTypeString;

    GoogleFitValueType(String valueTypeString) {
        this.valueTypeString = valueTypeString;
    }

    /**
     * Returns the JSON key of the value.
     */
    public String getValueTypeString() {
        return valueTypeString;
    }
}
