/*
 * Holds the HTML text of the terms or proxy disclaimer. It is filled from a server XML reply or
 * from a Parcel, and is parceled as a single string so an activity can keep it across recreation.
 */
package epic.mychart.android.library.prelogin;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The terms and conditions (or the proxy disclaimer) that the server asks the user to accept. The
 * reply is a single "string" element holding the text (HTML).
 */
public class TermsConditions implements IParcelable {

    /**
     * Starts empty, so getContent returns "" rather than null before parsing.
     */
    private String content = "";

    public TermsConditions() {
    }

    /**
     * Reads the single string written by writeToParcel; the order must match.
     */
    private TermsConditions(Parcel in) {
        content = in.readString();
    }

    /**
     * @return The text to accept, as HTML.
     */
    public String getContent() {
        return content;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // nextText reads the text of the current element. The endTag parameter is not consulted.
        String text = xpp.nextText();
        content = text == null ? "" : text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TermsConditions> CREATOR = new Parcelable.Creator<TermsConditions>() {
        @Override
        public TermsConditions createFromParcel(Parcel in) {
            return new TermsConditions(in);
        }

        @Override
        public TermsConditions[] newArray(int size) {
            return new TermsConditions[size];
        }
    };
}
