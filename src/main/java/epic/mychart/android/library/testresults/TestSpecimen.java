/*
 * Reads a specimen's source and collection date from an XML element into two strings, and moves
 * them through Android parcels. Both values stay raw server text, and the getters return them
 * without parsing. Either one stays null when none of its tags appeared, because parse only
 * assigns on a match.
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
 * A specimen a test was run on.
 */
public class TestSpecimen implements IParcelable
{
    public static final Parcelable.Creator<TestSpecimen> CREATOR = new Parcelable.Creator<TestSpecimen>()
    {
        @Override
        public TestSpecimen createFromParcel(Parcel in)
        {
            return new TestSpecimen(in);
        }

        @Override
        public TestSpecimen[] newArray(int size)
        {
            return new TestSpecimen[size];
        }
    };

    private String mSource;
    private String mCollectionDate;

    public TestSpecimen()
    {
    }

    protected TestSpecimen(Parcel in)
    {
        // Must match the order in writeToParcel: the source first, then the collection date.
        mSource = in.readString();
        mCollectionDate = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        // "source" and "specimensource" both set mSource, and "collectiondate" and "collected"
        // both set mCollectionDate. When both spellings occur, the later one overwrites the
        // earlier one.
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "source":
                case "specimensource":
                    mSource = xpp.nextText();
                    break;
                case "collectiondate":
                case "collected":
                    mCollectionDate = xpp.nextText();
                    break;
            }
        });
    }

    /**
     * Returns where the specimen was taken from.
     */
    public String getSource()
    {
        return mSource;
    }

    /**
     * Returns when the specimen was collected, as the server formats it.
     */
    public String getCollectionDate()
    {
        return mCollectionDate;
    }


    @Override
    public int describeContents()
    {
        // Returns 0 because no file descriptors are written, only two strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mSource);
        dest.writeString(mCollectionDate);
    }
}
