/*
 * Reads a single success flag from the reply. Any of three tag names sets it, and it stays false
 * when none of them appears.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The reply of Visits/AddAppointmentToWaitList: whether the appointment was added to or removed
 * from the auto wait list.
 */
public class AutoWaitListResponse implements XmlParsable
{
    private boolean successful;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "success":
                case "issuccessful":
                case "successful":
                    // Boolean.parseBoolean returns true only for "true" in any letter case, so
                    // "1", "yes" or an empty value all read as false. Trimming keeps surrounding
                    // whitespace from turning "true" into false.
                    successful = Boolean.parseBoolean(xpp.nextText().trim());
                    break;
                default:
                    break;
            }
        });
    }

    public boolean isSuccessful()
    {
        return successful;
    }
}
