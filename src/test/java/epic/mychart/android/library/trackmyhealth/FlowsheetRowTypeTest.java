/*
 * Unit tests for FlowsheetRowType and FlowsheetReading, with only PreferenceStore initialised,
 * covering: conversion of values into each row's unit, the request content and dataset URL each
 * row builds, the lookup from a type number, and which readings count as valid.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.utilities.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * Job 76: Google Fit values are read into the flowsheet rows' units, each row from its own data
 * source, starting where the last sync ended.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowsheetRowTypeTest {

    @Before
    public void setUp() {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void weightsAndDistancesAreConvertedToTheRowsUnits() {
        // The inputs behave as kilograms and metres: 100 becomes 220.462 for a lbs row and stays
        // 100 for a kg row, 1609.344 becomes one mile, and 2500 becomes 2.5 km.
        assertEquals(220.462, FlowsheetRowType.WEIGHT.googleFitToCache(100, "lbs"), 0.001);
        assertEquals(100, FlowsheetRowType.WEIGHT.googleFitToCache(100, "kg"), 0.0);
        assertEquals(1.0, FlowsheetRowType.DISTANCE_WALKING_RUNNING.googleFitToCache(1609.344, "mi"), 1e-9);
        assertEquals(2.5, FlowsheetRowType.DISTANCE_WALKING_RUNNING.googleFitToCache(2500, "km"), 1e-9);
        // A row without a unit name keeps the value.
        assertEquals(72, FlowsheetRowType.HEART_RATE.googleFitToCache(72, null), 0.0);
    }

    @Test
    public void bloodPressureRowsShareOneRequestAndUnknownRowsHaveNone() {
        // Systolic and diastolic build identical request content, so one blood-pressure request
        // serves both rows.
        assertEquals(FlowsheetRowType.SYSTOLIC.getGoogleFitRestRequestContent(),
                FlowsheetRowType.DIASTOLIC.getGoogleFitRestRequestContent());
        // UNKNOWN builds an empty URL, and an unrecognised type number such as 999 maps to
        // UNKNOWN.
        assertEquals("", FlowsheetRowType.UNKNOWN.getGoogleFitRestRequestUrl(new Date(0), new Date(), null));
        assertEquals(FlowsheetRowType.UNKNOWN, FlowsheetRowType.toDataType(999));
    }

    @Test
    public void aSavedTimestampTokenStartsTheDataSetWhereTheLastSyncEnded() {
        // The dates are in milliseconds, but the URL's dataset range is in nanoseconds, so 1000 ms
        // becomes 1000000000 and 5000 ms becomes 5000000000.
        Date start = new Date(1000L);
        Date end = new Date(5000L);

        String first = FlowsheetRowType.STEP_COUNT.getGoogleFitRestRequestUrl(start, end, null);
        // A numeric token is read as the last synced time in milliseconds and replaces the start,
        // giving 3000000000. A non-numeric token keeps the start and is appended as pageToken.
        String next = FlowsheetRowType.STEP_COUNT.getGoogleFitRestRequestUrl(start, end, "3000");
        String paged = FlowsheetRowType.STEP_COUNT.getGoogleFitRestRequestUrl(start, end, "abc");

        assertTrue(first.startsWith("https://www.googleapis.com/fitness/v1/users/me/dataSources/"));
        assertTrue(first.endsWith("/datasets/1000000000-5000000000"));
        assertTrue(next.endsWith("/datasets/3000000000-5000000000"));
        assertTrue(paged.endsWith("/datasets/1000000000-5000000000?pageToken=abc"));
    }

    @Test
    public void onlyTimedNumericReadingsOfKnownRowsAreValid() {
        FlowsheetReading reading = new FlowsheetReading();
        reading.setDataType(FlowsheetRowType.WEIGHT.getValue());
        reading.setValueType(FlowsheetValueType.NUMERIC);
        reading.setValue(70.25);
        // Without a date the reading is invalid, even with a known type and a numeric value.
        assertFalse(reading.isValid());

        reading.setDate(new Date());
        assertTrue(reading.isValid());
        // 70.25 shown with one decimal gives 70.3.
        assertEquals("70.3", reading.formatValue(false, 1));

        // An unknown data type makes the reading invalid again.
        reading.setDataType(999);
        assertFalse(reading.isValid());
    }
}
