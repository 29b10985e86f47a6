/*
 * Parses a fixed JSON body through the JSON response processor into a small Dates class and checks
 * how each date form is read. The default time zone is set to Asia/Tokyo before each test and
 * restored after it. That gives a time without a zone a known, non-UTC reading and keeps the
 * changed zone out of other tests.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivitra.patientengagement.core.model.AdjustedLocalDate;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.annotations.SerializedName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates in responses: instants keep their zone, adjusted local dates keep the day the server sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MyChartJsonResponseProcessorTest {

    /**
     * Gson fills these fields by reflection from the keys named in SerializedName, so the class
     * needs no accessors.
     */
    static class Dates {
        @SerializedName("StartInstant") Date startInstant;
        @SerializedName("LocalInstant") Date localInstant;
        @SerializedName("ResultDate") AdjustedLocalDate resultDate;
        @SerializedName("EndInstant") Date endInstant;
    }

    private TimeZone _defaultZone;

    @Before
    public void setZone() {
        _defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(_defaultZone);
    }

    private static Dates parse(String json) throws WebServiceFailedException {
        return new MyChartJsonResponseProcessor<>(Dates.class)
                .getResponse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void datesAreReadInTheirZoneAndAdjustedDatesOnTheirDay() throws Exception {
        Dates dates = parse("{\"StartInstant\":\"2024-03-05T14:30:00Z\",\"LocalInstant\":\"2024-03-05T14:30:00\","
                + "\"ResultDate\":\"2024-03-05T00:00:00-05:00\",\"EndInstant\":null}");

        // A trailing Z fixes the instant whatever the device zone is. The two expected values
        // differ by 32,400,000 ms, which is nine hours, Tokyo's offset from UTC.
        assertEquals(1709649000000L, dates.startInstant.getTime());
        // Without a zone the time is read on the device: 14:30 in Tokyo is 05:30 UTC.
        assertEquals(1709616600000L, dates.localInstant.getTime());
        // Read with a calendar in the device zone: midnight at -05:00 falls at 14:00 in Tokyo, yet
        // the adjusted date lands on the same day of month at hour 0.
        Calendar day = Calendar.getInstance();
        day.setTime(dates.resultDate);
        assertEquals(5, day.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
        // A JSON null leaves the field null instead of failing the parse.
        assertNull(dates.endInstant);
    }
}
