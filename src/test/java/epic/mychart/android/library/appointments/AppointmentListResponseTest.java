/*
 * Parses fixed XML replies into the appointment model and checks the result. The first test feeds
 * a future-appointments reply through readFromXml. It then inspects the appointments, and the
 * wait-list entries after sorting them by offer expiration. The second test parses two
 * offer-answer replies with XmlUtils.parseObject: one successful with a scheduled appointment, and
 * one failed with an offer status the model does not know.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 40 (the appointment list) and job 51 (wait list offers): the future appointments reply is
 * read into appointments and wait list entries with their offers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentListResponseTest {

    /**
     * Two appointments and two wait-list entries. W2 is listed first, but its offer expires on
     * 2030-04-03 and W1's on 2030-04-02, so sorting must put W1 ahead. Only W1 names a wait-listed
     * appointment, CSN 100, which is also the first appointment.
     */
    private static final String FUTURE =
            "<GetFutureAppointmentsResponse>"
            + "<Appointments>"
            + "<Appointment><CSN>100</CSN><DAT>64000</DAT><Date>2030-05-01T09:30:00</Date><IsOnWaitList>true</IsOnWaitList></Appointment>"
            + "<Appointment><CSN>200</CSN><Date>2030-06-01T14:00:00</Date></Appointment>"
            + "</Appointments>"
            + "<WaitListEntries>"
            + "<WaitListEntry><CSN>W2</CSN><Offer><ID>O2</ID><Status>Expired</Status>"
            + "<ExpirationDate>2030-04-03T10:00:00Z</ExpirationDate></Offer></WaitListEntry>"
            + "<WaitListEntry><CSN>W1</CSN><Appointment><CSN>100</CSN></Appointment>"
            + "<Offer><ID>O1</ID><Status>Active</Status><ExpirationDate>2030-04-02T10:00:00Z</ExpirationDate>"
            + "<Appointment><CSN>150</CSN><Date>2030-04-10T08:00:00</Date></Appointment></Offer></WaitListEntry>"
            + "</WaitListEntries>"
            + "</GetFutureAppointmentsResponse>";

    @Test
    public void futureAppointmentsReplyGivesAppointmentsAndOffers() throws Exception {
        AppointmentListResponse response = new AppointmentListResponse();
        response.readFromXml(XmlUtils.createParser(FUTURE), "GetFutureAppointmentsResponse");

        List<Appointment> appointments = response.getAppointments();
        assertEquals(2, appointments.size());
        assertEquals("100", appointments.get(0).getContactSerialNumber());
        // getDateText is filled from the DAT element, not from Date, so the text is 64000 rather
        // than a formatted time.
        assertEquals("64000", appointments.get(0).getDateText());
        assertTrue(appointments.get(0).isOnWaitList());

        // The entries are copied into a new ArrayList before sorting, so the sort leaves the
        // response's own collection untouched.
        List<WaitListEntry> entries = new ArrayList<>(response.getWaitListEntries());
        assertEquals(2, entries.size());
        // Sorted by offer expiration, the entry whose offer expires first comes first.
        Collections.sort(entries);
        WaitListEntry first = entries.get(0);
        assertEquals("W1", first.getCsn());
        // W1 carries its own Appointment element and counts as an auto-appointment; W2 has none
        // and reports false further down.
        assertTrue(first.isAutoAppointment());
        assertEquals("100", first.getWaitListedAppointment().getContactSerialNumber());

        Offer offer = first.getOffer();
        assertEquals(Offer.Status.Active, offer.getStatus());
        // The offer's appointment is the proposed slot, CSN 150, distinct from the wait-listed
        // visit 100.
        assertEquals("150", offer.getAppointment().getContactSerialNumber());
        // The offer knows its entry, which the offer requests send as WaitListCSN.
        assertSame(first, offer.getWaitListEntry());

        WaitListEntry standAlone = entries.get(1);
        assertFalse(standAlone.isAutoAppointment());
        assertEquals(Offer.Status.Expired, standAlone.getOffer().getStatus());
    }

    @Test
    public void offerAnswerReadsStatusesAndScheduledAppointment() {
        // Status is the reply's own outcome and OfferStatus is the offer's new state; they are
        // read into separate enums.
        RespondToOfferResponse accepted = XmlUtils.parseObject(
                "<RespondToOfferResponse><Status>Success</Status><OfferStatus>Accepted</OfferStatus>"
                + "<Appointment><CSN>150</CSN></Appointment></RespondToOfferResponse>",
                "RespondToOfferResponse", RespondToOfferResponse.class);
        assertEquals(RespondToOfferResponse.ResponseStatus.Success, accepted.getStatus());
        assertEquals(Offer.Status.Accepted, accepted.getOfferStatus());
        assertEquals("150", accepted.getAppointment().getContactSerialNumber());

        RespondToOfferResponse failed = XmlUtils.parseObject(
                "<RespondToOfferResponse><Status>Failure</Status><OfferStatus>Whatever</OfferStatus></RespondToOfferResponse>",
                "RespondToOfferResponse", RespondToOfferResponse.class);
        assertEquals(RespondToOfferResponse.ResponseStatus.Failure, failed.getStatus());
        // An offer status the app does not know stays unknown rather than passing for another.
        assertNull(failed.getOfferStatus());
        // With no Appointment element in the reply, the scheduled appointment is null rather than
        // an empty object.
        assertNull(failed.getAppointment());
    }
}
