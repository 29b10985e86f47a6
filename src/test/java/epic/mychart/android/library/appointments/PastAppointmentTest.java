/*
 * Tests that PastAppointment turns the past-visit details reply into summary data and keeps it
 * when it is written to a Parcel. Each test builds the appointment through read, which parses the
 * XML from its root element. One test uses the full DETAILS reply, one a reply with only a CSN,
 * and one sends the parsed object through a Parcel and compares the copy field by field.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 55 (after-visit summary): the past visit details are read into the summary's sections and
 * survive being passed to the summary screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PastAppointmentTest {

    /**
     * Its SectionOrder holds one name, Unknown, that is not a SectionType, so the filtering of
     * unknown sections can be checked. Vitals holds two readings, so the expected count is 2.
     */
    private static final String DETAILS =
            "<GetPastAppointmentDetailsResponse>"
            + "<CSN>700</CSN><EncounterId>E700</EncounterId><Date>2024-03-05T14:30:00</Date>"
            + "<SectionOrder><string>Vitals</string><string>Diagnosis</string><string>Unknown</string></SectionOrder>"
            + "<ReasonsForVisit><string>Cough</string></ReasonsForVisit>"
            + "<Diagnoses><string>Bronchitis</string><string>Fever</string></Diagnoses>"
            + "<Vitals><BloodPressure>120/80</BloodPressure><Pulse>72</Pulse></Vitals>"
            + "<Medications><Medication><Name>Amoxicillin</Name><Instructions>Twice a day</Instructions></Medication></Medications>"
            + "<PatientInstructions>Rest</PatientInstructions>"
            + "</GetPastAppointmentDetailsResponse>";

    /**
     * The second argument names the root element the parser reads until. It must match the reply's
     * outer tag, or the fields would not be read.
     */
    private static PastAppointment read(String xml) throws Exception {
        PastAppointment past = new PastAppointment();
        past.readFromXml(XmlUtils.createParser(xml), "GetPastAppointmentDetailsResponse");
        return past;
    }

    @Test
    public void detailsFillTheSummarySections() throws Exception {
        PastAppointment past = read(DETAILS);

        // The CSN element is what the test expects back as the appointment id.
        assertEquals("700", past.getAppointmentId());
        assertEquals("E700", past.getEncounterId());
        assertEquals(Arrays.asList("Bronchitis", "Fever"), past.getDiagnoses());
        assertEquals(1, past.getReasonsForVisit().size());
        // Sections the app does not know are left out of the order.
        assertEquals(Arrays.asList(PastAppointment.SectionType.Vitals, PastAppointment.SectionType.Diagnosis),
                past.getSectionOrder());
        // The count covers the readings present in the reply: BloodPressure and Pulse give 2.
        assertEquals(2, past.getVitals().getCount());
        assertTrue(past.getVitals().hasData());
        // The medication's text is its name and instructions joined by a newline.
        assertEquals("Amoxicillin\nTwice a day", past.getMedications().get(0).toString());
    }

    @Test
    public void summaryWithoutOrderUsesStandardOrderAndEmptyVitals() throws Exception {
        // A reply with only a CSN and no SectionOrder or Vitals elements.
        PastAppointment past = read("<GetPastAppointmentDetailsResponse><CSN>1</CSN></GetPastAppointmentDetailsResponse>");

        // With no order in the reply, the expected order is every SectionType in declaration
        // order.
        assertEquals(Arrays.asList(PastAppointment.SectionType.values()), past.getSectionOrder());
        assertFalse(past.getVitals().hasData());
    }

    @Test
    public void summarySurvivesParcel() throws Exception {
        PastAppointment past = read(DETAILS);
        // The flag is set after parsing, so the Parcel round trip must carry it on its own.
        past.setIsAfterVisitSummary(true);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(past, 0);
        // The position is rewound to 0 before reading, or the read would start past the written
        // data.
        parcel.setDataPosition(0);
        PastAppointment copy = parcel.readParcelable(PastAppointment.class.getClassLoader());
        parcel.recycle();

        assertEquals("700", copy.getAppointmentId());
        // The contact serial number and the appointment id are both expected to come from the same
        // CSN.
        assertEquals("700", copy.getContactSerialNumber());
        assertTrue(copy.isAfterVisitSummary());
        assertEquals(past.getSectionOrder(), copy.getSectionOrder());
        assertEquals("120/80", copy.getVitals().getBloodPressure());
        assertEquals(past.getDate(), copy.getDate());
    }
}
