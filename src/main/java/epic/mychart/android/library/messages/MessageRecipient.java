/*
 * Holds a recipient's name and id, filled from XML by parse and carried between components as a
 * Parcelable, with the name written and read before the id.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A user to whom a message or a test result was sent.
 */
public class MessageRecipient implements IParcelable
{
    public static final Parcelable.Creator<MessageRecipient> CREATOR = new Parcelable.Creator<MessageRecipient>()
    {
        @Override
        public MessageRecipient createFromParcel(Parcel in)
        {
            return new MessageRecipient(in);
        }

        @Override
        public MessageRecipient[] newArray(int size)
        {
            return new MessageRecipient[size];
        }
    };

    private String mName;
    private String mId;

    public MessageRecipient()
    {
    }

    protected MessageRecipient(Parcel in)
    {
        mName = in.readString();
        mId = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        // Tags other than name, id and userid match no case and set nothing.
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "name":
                    mName = xpp.nextText();
                    break;
                case "id":
                // Both the id and userid tags fill the same field; if a reply has both, the one
                // read last wins.
                case "userid":
                    mId = xpp.nextText();
                    break;
            }
        });
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the Parcel constructor, which reads the name and then the id.
        dest.writeString(mName);
        dest.writeString(mId);
    }
}
