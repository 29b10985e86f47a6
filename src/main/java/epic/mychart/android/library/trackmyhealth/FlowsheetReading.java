/*
 * Holds one reading's row, value, time, value kind and source as mutable fields. isValid checks
 * whether the reading can be sent, and formatValue renders the value either for display or in the
 * server's plain number form. Two getters are aliases: getFlowsheetRowId returns the data type and
 * getInstantTaken returns the date, so each pair always agrees.
 */
package epic.mychart.android.library.trackmyhealth;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One reading of a patient-entered flowsheet row, such as a weight or a day's step count, as it is
 * sent to the server. The row is given by the reading's data type (a {@link FlowsheetRowType}
 * value).
 */
public class FlowsheetReading
{
    /**
     * Defaults to 0, which toDataType maps to UNKNOWN, so a reading whose data type was never set
     * fails isValid.
     */
    private int mDataType;
    private double mValue;
    private Date mDate;
    private FlowsheetValueType mValueType;
    private ExternalSourceType mSourceType;
    private String mSourceName;

    /**
     * Returns the data type: the value of the reading's {@link FlowsheetRowType}.
     */
    public int getDataType()
    {
        return mDataType;
    }

    public void setDataType(int dataType)
    {
        mDataType = dataType;
    }

    /**
     * Returns the flowsheet row the reading belongs to, given by its data type.
     */
    public int getFlowsheetRowId()
    {
        return mDataType;
    }

    public double getValue()
    {
        return mValue;
    }

    public void setValue(double value)
    {
        mValue = value;
    }

    /**
     * Returns when the reading was taken.
     */
    public Date getDate()
    {
        return mDate;
    }

    public void setDate(Date date)
    {
        mDate = date;
    }

    /**
     * Returns when the reading was taken, as it is sent to the server.
     */
    public Date getInstantTaken()
    {
        return mDate;
    }

    public void setValueType(FlowsheetValueType valueType)
    {
        mValueType = valueType;
    }

    public void setSourceType(ExternalSourceType sourceType)
    {
        mSourceType = sourceType;
    }

    public void setSourceName(String sourceName)
    {
        mSourceName = sourceName;
    }

    /**
     * Returns the name of the device or app that recorded the reading. May be null.
     */
    public String getOriginalSource()
    {
        return mSourceName;
    }

    /**
     * Whether the reading can be sent: it has a known row, a time and a numeric value.
     */
    public boolean isValid()
    {
        // All five checks must hold. A reading whose value type was never set is rejected, and so
        // is NaN or infinity, which BigDecimal.valueOf in formatValue cannot accept.
        return FlowsheetRowType.toDataType(mDataType) != FlowsheetRowType.UNKNOWN
                && mDate != null
                && mValueType == FlowsheetValueType.NUMERIC
                && !Double.isNaN(mValue)
                && !Double.isInfinite(mValue);
    }

    /**
     * Formats the value rounded half up to a number of decimal places.
     *
     * @param localized Whether the text follows the device's locale; otherwise it is written as the
     *                  server reads numbers (a "." decimal point and no grouping).
     * @param decimals  The number of decimal places.
     */
    public String formatValue(boolean localized, int decimals)
    {
        // Negative decimals are clamped to 0. For example, 72.345 with 2 decimals rounds half up
        // to 72.35, and with localized false the result is "72.35" even under a locale that uses a
        // comma.
        BigDecimal rounded = BigDecimal.valueOf(mValue).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP);
        if (!localized)
        {
            return rounded.toPlainString();
        }
        // Minimum and maximum fraction digits are equal, so trailing zeros are kept. For example,
        // 1234.5 with 2 decimals becomes "1,234.50" in an English locale.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMinimumFractionDigits(Math.max(decimals, 0));
        format.setMaximumFractionDigits(Math.max(decimals, 0));
        return format.format(rounded);
    }
}
