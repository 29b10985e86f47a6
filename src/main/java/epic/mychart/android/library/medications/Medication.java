/*
 * Models one medication that is parsed from the server's XML and passed between screens as a
 * Parcelable. parse fills the fields from child tags. writeToParcel and the Parcel constructor
 * copy the fields in the same order. toString supplies the text that the medication list shows for
 * each row.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A medication of the patient, as the server lists it: its name, how to take it, and whether the
 * same medication is listed more than once.
 */
public class Medication implements IParcelable
{
    /**
     * getParcelableExtra and getParcelable rebuild instances through this creator and the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>()
    {
        @Override
        public Medication createFromParcel(Parcel in)
        {
            return new Medication(in);
        }

        @Override
        public Medication[] newArray(int size)
        {
            return new Medication[size];
        }
    };

    private String mName;
    private String mInstructions;
    private boolean mIsDuplicate;

    public Medication()
    {
    }

    /**
     * Reads in the order writeToParcel writes: name, then instructions, then the duplicate flag as
     * one byte, where any non-zero value means true.
     */
    protected Medication(Parcel in)
    {
        mName = in.readString();
        mInstructions = in.readString();
        mIsDuplicate = in.readByte() != 0;
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            // Tags without a case leave the fields untouched.
            switch (tag)
            {
                case "name":
                    mName = xpp.nextText();
                    break;
                // Both tags fill the instructions, and if both appear, the one read last wins.
                case "instructions":
                case "sig":
                    mInstructions = xpp.nextText();
                    break;
                case "isduplicate":
                    // parseBoolean yields true only for the text true in any letter case; any
                    // other text gives false.
                    mIsDuplicate = Boolean.parseBoolean(xpp.nextText());
                    break;
            }
        });
    }

    /**
     * Returns the medication's name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Returns how to take the medication. May be null.
     */
    public String getInstructions()
    {
        return mInstructions;
    }

    /**
     * Whether the same medication is listed more than once.
     */
    public boolean isDuplicate()
    {
        return mIsDuplicate;
    }

    /**
     * Returns the name and, on the next line, the instructions; empty when both are missing.
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        // For example, the name Aspirin with no instructions gives Aspirin. Adding the
        // instructions Take daily gives Aspirin, a newline, then Take daily. With only
        // instructions, the newline is left out.
        if (!TextUtil.isEmpty(mName))
        {
            text.append(mName);
        }
        if (!TextUtil.isEmpty(mInstructions))
        {
            if (text.length() > 0)
            {
                text.append('\n');
            }
            text.append(mInstructions);
        }
        return text.toString();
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
        dest.writeString(mInstructions);
        // The flag travels as a single byte, 1 or 0, to match the read in the Parcel constructor.
        dest.writeByte((byte) (mIsDuplicate ? 1 : 0));
    }
}
