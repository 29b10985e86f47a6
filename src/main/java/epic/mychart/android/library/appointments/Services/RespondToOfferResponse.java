/*
 * Parses the result of answering a wait list offer: an overall status, the offer's new status and
 * an optional scheduled appointment. The overall status text is mapped by
 * ResponseStatus.fromServerValue, and the offer status by Offer.Status.fromServerValue.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The reply of Visits/RespondToOffer: how accepting or declining a wait list offer went, the
 * offer's status afterwards, and the appointment scheduled by an accepted offer.
 */
public class RespondToOfferResponse implements XmlParsable
{
    /**
     * The outcome of the response to the offer.
     */
    public enum ResponseStatus
    {
        Success,
        Pending,
        Failure;

        /**
         * Accepts either the constant's name in any letter case or its one-based position.
         * "success" or "1" gives Success, "2" gives Pending and "3" gives Failure. Null, blank and
         * any other text, such as "0" or "4", fall back to Failure, so reordering the constants
         * changes what the numbers mean.
         */
        static ResponseStatus fromServerValue(String text)
        {
            // Null becomes the empty string so that trim and the comparisons never see null.
            String value = text == null ? "" : text.trim();
            for (ResponseStatus status : values())
            {
                if (status.name().equalsIgnoreCase(value) || String.valueOf(status.ordinal() + 1).equals(value))
                {
                    return status;
                }
            }
            return Failure;
        }
    }

    /**
     * Starts as Failure, so a reply without a status tag reads as failed.
     */
    private ResponseStatus status = ResponseStatus.Failure;
    private Offer.Status offerStatus;
    private Appointment appointment;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "status":
                case "responsestatus":
                    status = ResponseStatus.fromServerValue(xpp.nextText());
                    break;
                case "offerstatus":
                    offerStatus = Offer.Status.fromServerValue(xpp.nextText());
                    break;
                case "appointment":
                    // An empty appointment element is skipped. This leaves appointment null
                    // instead of holding an Appointment with no data.
                    if (!XmlUtils.isEmptyElement(xpp))
                    {
                        appointment = XmlUtils.readObject(new Appointment(), xpp, tag);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    public ResponseStatus getStatus()
    {
        return status;
    }

    /**
     * @return The offer's status after the response, or null if the server sent none.
     */
    public Offer.Status getOfferStatus()
    {
        return offerStatus;
    }

    /**
     * @return The appointment an accepted offer scheduled, or null.
     */
    public Appointment getAppointment()
    {
        return appointment;
    }
}
