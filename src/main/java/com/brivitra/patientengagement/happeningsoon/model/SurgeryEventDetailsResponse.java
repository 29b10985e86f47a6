/*
 * Gson wrapper whose EventDetails JSON field is parsed into a Task.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import com.google.gson.annotations.SerializedName;

public class SurgeryEventDetailsResponse {

    @SerializedName("EventDetails") private Task eventDetails;

    public Task getEventDetails() {
        return eventDetails;
    }

}
