/*
 * Gson wrapper whose Schedule JSON field is parsed into an EventList.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import com.google.gson.annotations.SerializedName;

public class ScheduleResponse {
    @SerializedName("Schedule") private EventList schedule;
    public EventList getSchedule() {
        return schedule;
    }
}
