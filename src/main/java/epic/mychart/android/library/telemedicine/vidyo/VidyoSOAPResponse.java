/*
 * Reads a SOAP reply body into two parts, a fault and a JoinConferenceResponse, each parsed by its
 * own SoapFault or SoapResponse object, and carries both across a Parcel. parseXml walks the
 * events up to the given end tag and hands each recognised start tag to the matching part. The
 * Parcel constructor and writeToParcel must keep the same field order.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.soapobjects.SoapFault;
import epic.mychart.android.library.soapobjects.SoapResponse;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VidyoSOAPResponse implements IParcelable {

    private final SoapFault fault;
    private final SoapResponse joinConferenceResponse;

    /**
     * Both parts start out empty, so parseXml has an object to fill even when the reply holds only
     * one of the two elements.
     */
    public VidyoSOAPResponse() {
        fault = new SoapFault();
        joinConferenceResponse = new SoapResponse();
    }

    public VidyoSOAPResponse(Parcel in) {
        fault = in.readParcelable(SoapFault.class.getClassLoader());
        joinConferenceResponse = in.readParcelable(SoapResponse.class.getClassLoader());
    }

    @Override
    public void parseXml(XmlPullParser xmlPullParser, String s) throws XmlPullParserException, IOException {
        int eventType = xmlPullParser.next();
        String name;

        // Parse the JoinConferenceResponse object.
        while (XmlUtils.isNotEndTag(xmlPullParser, eventType, s)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = XmlUtils.getTagName(xmlPullParser);
                    // Tag names are matched ignoring case, and any other start tag is passed over.
                    if (name.equalsIgnoreCase("Fault")) {
                        fault.parseXml(xmlPullParser, "Fault");
                    } else if (name.equalsIgnoreCase("JoinConferenceResponse")) {
                        joinConferenceResponse.parseXml(xmlPullParser, "JoinConferenceResponse");
                    }
                // The START_TAG case has no break and falls into this advance step, so each pass
                // moves the parser forward, including right after a child object has read its own
                // element.
                case XmlPullParser.END_TAG:
                case XmlPullParser.TEXT:
                default:
                    eventType = xmlPullParser.next();
                    break;
            }
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, fault then join response, must match the reads in the Parcel
        // constructor.
        dest.writeParcelable(fault, flags);
        dest.writeParcelable(joinConferenceResponse, flags);
    }

    public static final Parcelable.Creator<VidyoSOAPResponse> CREATOR = new Parcelable.Creator<VidyoSOAPResponse>() {
        @Override
        public VidyoSOAPResponse createFromParcel(Parcel in) {
            return new VidyoSOAPResponse(in);
        }

        @Override
        public VidyoSOAPResponse[] newArray(int size) {
            return new VidyoSOAPResponse[size];
        }
    };
}
