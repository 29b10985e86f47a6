/*
 * Gson wrapper whose EventDetails JSON field is parsed into an AppointmentDetails object.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import com.google.gson.annotations.SerializedName;

public class NursingEventDetailsResponse {

    @SerializedName("EventDetails") private AppointmentDetails eventDetails;

    public AppointmentDetails getEventDetails() {
        return eventDetails;
    }

}
