/*
 * Reads the error element of a video visit reply into an ErrorType. readFromXml reads the type
 * from either of two tag names through fromServerValue, which accepts the constant's name or its
 * ordinal. Any other tag is skipped, and a missing type leaves Unknown.
 */
package epic.mychart.android.library.telemedicine;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The error part of a video visit reply: what kept the patient from joining.
 */
public class VideoError implements XmlParsable {

    /**
     * The kinds of error the server reports.
     */
    public enum ErrorType {
        Unknown,
        /**
         * The patient is already connected to the visit from another device.
         */
        PatientAlreadyConnected;

        /**
         * @param text The type as the server sends it: its name or its number.
         * @return The type; Unknown if the text names none.
         */
        static ErrorType fromServerValue(String text) {
            // Null becomes empty text, which matches no type. Names match without regard to case,
            // and numbers match the ordinal exactly: "patientalreadyconnected" and "1" both give
            // PatientAlreadyConnected, and "0" gives Unknown. Because ordinals follow declaration
            // order, inserting a constant would change what the numbers mean.
            String value = text == null ? "" : text.trim();
            for (ErrorType type : values()) {
                if (type.name().equalsIgnoreCase(value) || String.valueOf(type.ordinal()).equals(value)) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    private ErrorType mErrorType = ErrorType.Unknown;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "type":
                case "errortype":
                    mErrorType = ErrorType.fromServerValue(xpp.nextText());
                    break;
                default:
                    break;
            }
        });
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }
}
