/*
 * Reads the reply that starts a video visit. readFromXml goes through the child tags up to endTag
 * and fills four fields: a success flag, a can-watch code mapped onto CannotJoinReason, a nested
 * VideoError read by that class's own parser, and the session key. Unknown tags are skipped. Any
 * field whose tag is missing keeps its default of false, UNDEFINED or null.
 */
package epic.mychart.android.library.telemedicine;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The reply of Telemedicine/Initialize: whether the video visit may start, the room to join, and
 * otherwise why the patient cannot join.
 */
public class InitVideoResponse implements XmlParsable {

    /**
     * Why a patient cannot join a video visit. The server sends it as a number, both in the
     * appointment ("CannotJoinReason") and in this reply ("CanWatchCode").
     */
    public enum CannotJoinReason {
        UNDEFINED(0),
        OUTSIDE_WINDOW(1),
        ECHECK_IN_INCOMPLETE(2),
        CONFERENCE_FULL(3),
        HAS_DENY_JOINING_VISIT_SECURITY_POINT(4),
        RULE_PREVENTING_JOINING_VIDEO_VISIT(5);

        /**
         * The number the server sends for this reason.
         */
        private final int mValue;

        CannotJoinReason(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * @param value The number the server sends.
         * @return The reason; UNDEFINED if the number names none.
         */
        public static CannotJoinReason getEnum(int value) {
            // A linear scan over the constants; for example, 3 gives CONFERENCE_FULL, while 9
            // matches nothing and gives UNDEFINED.
            for (CannotJoinReason reason : values()) {
                if (reason.mValue == value) {
                    return reason;
                }
            }
            return UNDEFINED;
        }
    }

    private boolean mSuccess;
    /**
     * Assigned only UNDEFINED or the result of getEnum, so getCanWatchCode never returns null.
     */
    private CannotJoinReason mCanWatchCode = CannotJoinReason.UNDEFINED;
    private VideoError mError;
    private String mVideoVisitKey;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "success":
                case "issuccess":
                    mSuccess = Boolean.parseBoolean(xpp.nextText().trim());
                    break;
                case "canwatchcode":
                    try {
                        // The text is trimmed and then parsed; non-numeric or empty text throws
                        // NumberFormatException and falls back to UNDEFINED.
                        mCanWatchCode = CannotJoinReason.getEnum(Integer.parseInt(xpp.nextText().trim()));
                    } catch (NumberFormatException ex) {
                        mCanWatchCode = CannotJoinReason.UNDEFINED;
                    }
                    break;
                case "error":
                    // An empty error element leaves mError null, so getError returns null unless
                    // the element has content.
                    if (!XmlUtils.isEmptyElement(xpp)) {
                        mError = XmlUtils.readObject(new VideoError(), xpp, tag);
                    }
                    break;
                case "videovisitkey":
                case "sessionid":
                    // Either tag name fills the same key, and unlike the other fields the text is
                    // not trimmed.
                    mVideoVisitKey = xpp.nextText();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * @return Whether the video visit may start.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * @return Why the patient cannot join, or UNDEFINED.
     */
    public CannotJoinReason getCanWatchCode() {
        return mCanWatchCode;
    }

    /**
     * @return The key of the video visit's session, which status reports name.
     */
    public String getSessionId() {
        return mVideoVisitKey;
    }

    /**
     * @return The error the server reported, or null.
     */
    public VideoError getError() {
        return mError;
    }
}
