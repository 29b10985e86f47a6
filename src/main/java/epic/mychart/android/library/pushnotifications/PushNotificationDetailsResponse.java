/*
 * Wraps a single field, the notification's details, which callers read through getDetails once
 * Gson has parsed the reply.
 */
package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of the pushnotification/pushnotificationDetails web service. Populated by Gson.
 */
public class PushNotificationDetailsResponse {

    /**
     * Filled from the "Details" key; null when the reply leaves it out.
     */
    @SerializedName("Details")
    private PushNotificationDetails details;

    /**
     * @return The details of the push notification, or null.
     */
    public PushNotificationDetails getDetails() {
        return details;
    }
}
