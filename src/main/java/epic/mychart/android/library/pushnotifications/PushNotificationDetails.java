package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

/**
 * The details of a push notification, as returned by the pushnotification/pushnotificationDetails web service.
 * This POJO is populated by Gson.
 */

public class PushNotificationDetails {

    /**
     * Filled by Gson from the "DeepLinkURL" key. It stays null when the response leaves that key
     * out.
     */
    @SerializedName("DeepLinkURL")
    private String deepLinkUrl;

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

}
