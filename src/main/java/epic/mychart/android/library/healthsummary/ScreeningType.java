/*
 * Gson fills the numeric type and the display name from the Type and Name keys. The nested enum
 * maps that number to a known kind and falls back to Unknown.
 */
package epic.mychart.android.library.healthsummary;

import com.google.gson.annotations.SerializedName;

/**
 * A screening record the patient can view, such as a TB screening or an immunization history,
 * as the Screenings service lists it.
 */
public class ScreeningType
{
    @SerializedName("Type")
    private int mType;

    @SerializedName("Name")
    private String mName;

    /**
     * Returns the value of the screening's kind (see {@link ScreeningTypeKind}).
     */
    public int getType()
    {
        return mType;
    }

    /**
     * Returns the screening's name, as the server gives it.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * The kinds of screening, by the value the server gives them.
     */
    public enum ScreeningTypeKind
    {
        Unknown(0),
        TB(1),
        Immunizations(2);

        private final int mValue;

        ScreeningTypeKind(int value)
        {
            mValue = value;
        }

        /**
         * Returns the kind with the value, or {@link #Unknown}.
         */
        public static ScreeningTypeKind getEnum(int value)
        {
            // This is a linear scan over the three kinds. For example, getEnum(2) returns
            // Immunizations, while getEnum(7), or any other unlisted value, falls through to
            // Unknown.
            for (ScreeningTypeKind kind : values())
            {
                if (kind.mValue == value)
                {
                    return kind;
                }
            }
            return Unknown;
        }
    }
}
