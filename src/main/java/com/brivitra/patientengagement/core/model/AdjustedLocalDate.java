/*
 * Marks by its type a Date that holds wall-clock values, and adds no fields or methods of its own.
 */
package com.brivitra.patientengagement.core.model;

import java.util.Date;

/**
 * A date whose date and time were sent by the server as they read where the data was entered.
 * They are kept as the same date and time in the device time zone, so the day shown does not
 * shift with the time zone of the device.
 */
public class AdjustedLocalDate extends Date {

    /**
     * Constructor
     *
     * @param time Milliseconds since January 1, 1970 UTC.
     */
    public AdjustedLocalDate(long time) {
        // Stores the milliseconds unchanged; any shift into the device time zone is done before
        // they reach this constructor.
        super(time);
    }
}
