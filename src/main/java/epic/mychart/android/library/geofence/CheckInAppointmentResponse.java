/*
 * Parses the XML reply to a check-in request into a status, an optional message and an eCheck-in
 * flag. readFromXml walks the children up to the end tag and fills the fields by tag; tags it does
 * not know are skipped. Fields stay at their defaults when their tag is absent: ERROR, null and
 * false.
 */
package epic.mychart.android.library.geofence;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The reply of Visits/CheckInAppointment: whether the arrival was recorded, what the patient
 * should do next, and the message to show.
 */
public class CheckInAppointmentResponse implements XmlParsable {

    /**
     * The outcome of the check-in.
     */
    public enum Status {
        /**
         * The check-in could not be recorded.
         */
        ERROR(0),
        /**
         * The patient is checked in and only needs to take a seat.
         */
        SIT_DOWN(1),
        /**
         * The arrival is recorded, but the patient has steps left (for example at the desk).
         */
        ADDITIONAL_STEPS(2);

        /**
         * The number the server may send in place of the name.
         */
        private final int mValue;

        Status(int value) {
            mValue = value;
        }

        /**
         * @param text The status as the server sends it: its number or its name.
         * @return The status; ERROR if the text names none.
         */
        static Status fromServerValue(String text) {
            // Matching ignores case and underscores, so "ADDITIONAL_STEPS", "additionalsteps" and
            // "2" all give ADDITIONAL_STEPS; null or empty text gives ERROR.
            String value = text == null ? "" : text.trim();
            for (Status status : values()) {
                if (status.name().replace("_", "").equalsIgnoreCase(value.replace("_", ""))
                        || String.valueOf(status.mValue).equals(value)) {
                    return status;
                }
            }
            return ERROR;
        }
    }

    /**
     * Stays ERROR when the reply has no status tag, so a reply without one counts as a failed
     * check-in.
     */
    private Status mStatus = Status.ERROR;
    private String mMessage;
    private boolean mEcheckInAllowed;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "status":
                    mStatus = Status.fromServerValue(xpp.nextText());
                    break;
                case "message":
                    mMessage = xpp.nextText();
                    break;
                // Both tag names set the same flag.
                case "isecheckinallowed":
                case "echeckinallowed":
                    // Only "true" in any case gives true; other text, such as "1" or "yes", gives
                    // false.
                    mEcheckInAllowed = Boolean.parseBoolean(xpp.nextText().trim());
                    break;
                default:
                    break;
            }
        });
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * @return The server's message for the patient, or null to use the default text.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * @return Whether the appointment may continue with eCheck-in.
     */
    public boolean isEcheckInAllowed() {
        return mEcheckInAllowed;
    }
}
