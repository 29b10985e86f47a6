/*
 * Gives the appointment screen its instructions by unwrapping the EventDetails object of the
 * response.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson wrapper for the appointment details response; the payload sits under the JSON key
 * EventDetails.
 */
public class AppointmentEventDetails {

    @SerializedName("EventDetails") private EventInstructions details;

    public EventInstructions getDetails() {
        return details;
    }

}
