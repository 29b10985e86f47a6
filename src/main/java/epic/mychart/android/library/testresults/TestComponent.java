/*
 * Holds one test result component, filled either by parse from XML or from a Parcel. parse reads
 * child tags up to endTag, accepts two names each for the range and the flag, and leaves any field
 * unset when its tag is missing. writeToParcel and the Parcel constructor must handle the same six
 * fields in the same order, and the boolean travels as a byte.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * One component of a test result: a measured value with its units, its reference range and whether it is abnormal.
 */
public class TestComponent implements IParcelable
{
    /**
     * Rebuilds components from a Parcel through the protected constructor, and makes typed arrays
     * of them.
     */
    public static final Parcelable.Creator<TestComponent> CREATOR = new Parcelable.Creator<TestComponent>()
    {
        @Override
        public TestComponent createFromParcel(Parcel in)
        {
            return new TestComponent(in);
        }

        @Override
        public TestComponent[] newArray(int size)
        {
            return new TestComponent[size];
        }
    };

    private String mName;
    private String mValue;
    private String mUnits;
    private String mReferenceRange;
    private String mFlag;
    private boolean mIsAbnormal;

    /**
     * Used before parse fills the fields from XML.
     */
    public TestComponent()
    {
    }

    protected TestComponent(Parcel in)
    {
        mName = in.readString();
        mValue = in.readString();
        mUnits = in.readString();
        mReferenceRange = in.readString();
        mFlag = in.readString();
        // Any byte other than 0 reads back as true.
        mIsAbnormal = in.readByte() != 0;
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        // Tags that match no case are ignored, because the switch has no default.
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "name":
                    mName = xpp.nextText();
                    break;
                case "value":
                    mValue = xpp.nextText();
                    break;
                case "units":
                    mUnits = xpp.nextText();
                    break;
                case "referencerange":
                case "range":
                    mReferenceRange = xpp.nextText();
                    break;
                case "flag":
                case "abnormalflag":
                    mFlag = xpp.nextText();
                    break;
                case "isabnormal":
                    // The text is not trimmed, so a value with surrounding whitespace reads as
                    // false.
                    mIsAbnormal = Boolean.parseBoolean(xpp.nextText());
                    break;
            }
        });
    }

    /**
     * Returns the component's name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Returns the measured value.
     */
    public String getValue()
    {
        return mValue;
    }

    /**
     * Returns the value's units. May be null.
     */
    public String getUnits()
    {
        return mUnits;
    }

    /**
     * Returns the reference range as text. May be null.
     */
    public String getReferenceRange()
    {
        return mReferenceRange;
    }

    /**
     * Returns the abnormal flag as text. May be null.
     */
    public String getFlag()
    {
        return mFlag;
    }

    /**
     * Whether the value is outside its range.
     */
    public boolean isAbnormal()
    {
        return mIsAbnormal;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
        dest.writeString(mValue);
        dest.writeString(mUnits);
        dest.writeString(mReferenceRange);
        dest.writeString(mFlag);
        // Writes 1 for true and 0 for false, matching the read in the Parcel constructor.
        dest.writeByte((byte) (mIsAbnormal ? 1 : 0));
    }
}
