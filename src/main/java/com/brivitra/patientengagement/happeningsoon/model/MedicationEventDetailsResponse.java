/*
 * Gson wrapper whose EventDetails JSON field is parsed into the medication EventDetails model.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import com.google.gson.annotations.SerializedName;

public class MedicationEventDetailsResponse {

    @SerializedName("EventDetails") private EventDetails eventDetails;

    public EventDetails getEventDetails() {
        return eventDetails;
    }

}
