/*
 * Holds the reminder time zone settings that Gson reads from JSON under the serialized names on
 * its fields, and hands the zones out as TimeZoneOption values. Whenever a zone title is missing,
 * the device's default zone ID stands in. A title can be missing because no reply filled it,
 * because the reply left it out, or because null was set. The getters therefore never hand out a
 * null title. The patient's pick is written back through setNotificationTimeZoneTitle.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.TimeZone;

/**
 * The patient's notification time zone, the server's zone, the zones the patient may pick from
 * and whether to alert when the device zone differs.
 */
public class TimeZoneSettings {
    @SerializedName("NotificationTimeZone")
    private String notificationTimeZoneTitle;

    @SerializedName("ServerTimeZone")
    private String serverTimeZoneTitle;

    /**
     * May be null: neither constructor sets it, so it holds a list only after Gson fills it from a
     * reply.
     */
    @SerializedName("AvailableTimeZones")
    private List<String> availableTimeZones;

    @SerializedName("AlertWhenTimeZoneDiffers")
    private boolean alertWhenDiffers;

    /**
     * Settings before any reply: both zones are the device zone.
     */
    public TimeZoneSettings() {
        notificationTimeZoneTitle = TimeZone.getDefault().getID();
        serverTimeZoneTitle = notificationTimeZoneTitle;
    }

    public TimeZoneSettings(TimeZoneOption notificationTimeZone, TimeZoneOption serverTimeZone) {
        // A null option falls back to the device zone, so both titles are set after this
        // constructor.
        notificationTimeZoneTitle = notificationTimeZone != null ? notificationTimeZone.getTitle() : TimeZone.getDefault().getID();
        serverTimeZoneTitle = serverTimeZone != null ? serverTimeZone.getTitle() : TimeZone.getDefault().getID();
    }

    public String getNotificationTimeZoneTitle() {
        return notificationTimeZoneTitle != null ? notificationTimeZoneTitle : TimeZone.getDefault().getID();
    }

    public TimeZoneOption getNotificationTimeZone() {
        // Builds a new option on each call from the title, which is never null at this point.
        return new TimeZoneOption(getNotificationTimeZoneTitle());
    }

    public TimeZoneOption getServerTimeZone() {
        return new TimeZoneOption(serverTimeZoneTitle != null ? serverTimeZoneTitle : TimeZone.getDefault().getID());
    }

    /**
     * Sets the notification zone after the patient picked a new one.
     */
    public void setNotificationTimeZoneTitle(String title) {
        notificationTimeZoneTitle = title;
    }

    public List<String> getAvailableTimeZones() {
        return availableTimeZones;
    }

    public boolean isAlertWhenDiffers() {
        return alertWhenDiffers;
    }

    public void setAlertWhenDiffers(boolean alertWhenDiffers) {
        this.alertWhenDiffers = alertWhenDiffers;
    }
}
