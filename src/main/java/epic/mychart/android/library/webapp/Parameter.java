/*
 * Holds an immutable pair of strings and carries it through Android parcels. writeToParcel writes
 * the name and then the value, and the Parcel constructor reads them back in that same order, so
 * the two must change together or a round trip swaps the pair.
 */
package epic.mychart.android.library.webapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A name and value passed to a mobile-optimized web page (for example "csn" and the visit's id).
 */
public class Parameter implements Parcelable
{
    private final String mName;
    private final String mValue;

    /**
     * @param name The parameter's name.
     * @param value The parameter's value.
     */
    public Parameter(String name, String value) {
        mName = name;
        mValue = value;
    }

    protected Parameter(Parcel in) {
        mName = in.readString();
        mValue = in.readString();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild a Parameter, or an empty array
     * of them, from a parcel that writeToParcel wrote.
     */
    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };

    /** @return The parameter's name. */
    public String getName() {
        return mName;
    }

    /** @return The parameter's value. */
    public String getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mValue);
    }
}
