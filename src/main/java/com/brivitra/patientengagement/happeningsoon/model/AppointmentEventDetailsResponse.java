/*
 * Gson wrapper for a details reply whose EventDetails JSON field holds a TaskNote.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import com.google.gson.annotations.SerializedName;

public class AppointmentEventDetailsResponse {

    @SerializedName("EventDetails") private TaskNote eventDetails;

    public TaskNote getEventDetails() {
        return eventDetails;
    }

}
