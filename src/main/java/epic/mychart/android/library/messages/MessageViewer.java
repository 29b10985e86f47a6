/*
 * Holds one viewer's WPR id, which comes either from a server XML element through parse or from a
 * Parcel. writeToParcel and the Parcel constructor write and read that single string in the same
 * order. CREATOR is the hook Android uses to rebuild the object.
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
 * A person who may view a message: the user, the patient or another proxy of the patient.
 */
public class MessageViewer implements IParcelable
{
    /**
     * Required by Parcelable; it rebuilds a viewer through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<MessageViewer> CREATOR = new Parcelable.Creator<MessageViewer>()
    {
        @Override
        public MessageViewer createFromParcel(Parcel in)
        {
            return new MessageViewer(in);
        }

        @Override
        public MessageViewer[] newArray(int size)
        {
            return new MessageViewer[size];
        }
    };

    /**
     * Stays null until parse finds a wpr or id child, or a Parcel supplies the value.
     */
    private String mWpr;

    public MessageViewer()
    {
    }

    protected MessageViewer(Parcel in)
    {
        mWpr = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        // A wpr child and an id child fill the same field, so whichever comes later wins; other
        // child tags are skipped.
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "wpr":
                case "id":
                    mWpr = xpp.nextText();
                    break;
            }
        });
    }

    /**
     * Returns the viewer's account id (WPR).
     */
    public String getWpr()
    {
        return mWpr;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mWpr);
    }
}
