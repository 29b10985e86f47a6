/*
 * Checks the XML that ExternalReadingsRequestBuilder produces for readings sent to the server.
 * Each test builds numeric readings with the reading helper, passes them with a map of decimals
 * per row to one of the two constructors, and searches the text from toXml. The multi-row
 * constructor tags every reading with its own DataType. The single-row constructor names the row
 * once. A blank link id yields no request at all.
 */
package epic.mychart.android.library.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.trackmyhealth.ExternalSourceType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowType;
import epic.mychart.android.library.trackmyhealth.FlowsheetValueType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 76: readings synced from Google Fit are sent to Flowsheets/AddExternalReadings.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalReadingsRequestBuilderTest {

    /**
     * Every reading is numeric and marked as coming from Google Fit. The date may be null, which
     * models a reading with no time taken, and the builder leaves such a reading out.
     */
    private static FlowsheetReading reading(FlowsheetRowType type, double value, Date date) {
        FlowsheetReading reading = new FlowsheetReading();
        reading.setSourceType(ExternalSourceType.GOOGLE_FIT);
        reading.setDataType(type.getValue());
        reading.setValueType(FlowsheetValueType.NUMERIC);
        reading.setValue(value);
        reading.setDate(date);
        return reading;
    }

    /**
     * Each search restarts one character past the last match, so overlapping matches are counted
     * too. For example, "aaa" holds "aa" twice. The result is 0 when the part never occurs.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void multiRowRequestSendsEachValidReadingWithItsRowsDecimals() throws Exception {
        List<FlowsheetReading> readings = new ArrayList<>();
        readings.add(reading(FlowsheetRowType.WEIGHT, 70.46, new Date()));
        readings.add(reading(FlowsheetRowType.STEP_COUNT, 1234, new Date()));
        // No time taken: not sent.
        readings.add(reading(FlowsheetRowType.HEART_RATE, 60, null));
        // Only weight gets an entry, so step count falls back to whole numbers. With 1 decimal,
        // 70.46 becomes 70.5.
        Map<Integer, Integer> decimals = new HashMap<>();
        decimals.put(FlowsheetRowType.WEIGHT.getValue(), 1);

        String xml = new ExternalReadingsRequestBuilder("login", "link-1", readings, decimals, true, "1,5", false).toXml();

        // Three readings go in and two come out, because the heart-rate reading has no date.
        assertEquals(2, count(xml, "<NewFlowsheetReading>"));
        assertTrue(xml.contains("<ExternalLinkID>link-1</ExternalLinkID>"));
        assertTrue(xml.contains("<NumericValue>70.5</NumericValue>"));
        // A row without decimals is sent as a whole number.
        assertTrue(xml.contains("<NumericValue>1234</NumericValue>"));
        assertTrue(xml.contains("<DataType>" + FlowsheetRowType.WEIGHT.getValue() + "</DataType>"));
        assertTrue(xml.contains("<DataType>" + FlowsheetRowType.STEP_COUNT.getValue() + "</DataType>"));
        assertTrue(xml.contains("<ExternalSource>" + ExternalSourceType.GOOGLE_FIT.getValue() + "</ExternalSource>"));
        assertTrue(xml.contains("<Key>NetworkType</Key><Value>WiFi Only</Value>"));
    }

    @Test
    public void singleRowRequestNamesTheRowOnceAndRoundsHalfUp() throws Exception {
        List<FlowsheetReading> readings = new ArrayList<>();
        readings.add(reading(FlowsheetRowType.WEIGHT, 80.5, new Date()));
        Map<Integer, Integer> decimals = new HashMap<>();
        decimals.put(FlowsheetRowType.WEIGHT.getValue(), 0);

        String xml = new ExternalReadingsRequestBuilder("login", "link-1", FlowsheetRowType.WEIGHT, readings, decimals,
                false, "1", true).toXml();

        assertTrue(xml.contains("<RowDataType>" + FlowsheetRowType.WEIGHT.getValue() + "</RowDataType>"));
        // With 0 decimals, 80.5 rounds half up to 81, not to the even 80.
        assertTrue(xml.contains("<NumericValue>81</NumericValue>"));
        assertTrue(xml.contains("<DataType></DataType>"));
        assertTrue(xml.contains("<IsManualSync>true</IsManualSync>"));
    }

    @Test
    public void noRequestWithoutALink() throws Exception {
        List<FlowsheetReading> readings = new ArrayList<>();
        readings.add(reading(FlowsheetRowType.WEIGHT, 70, new Date()));

        // The link id is a single space, so it counts as blank.
        String xml = new ExternalReadingsRequestBuilder("login", " ", readings, new HashMap<Integer, Integer>(), true, "1", false).toXml();

        // Without a link the builder returns an empty string instead of a request with an empty
        // ExternalLinkID.
        assertEquals("", xml);
    }
}
