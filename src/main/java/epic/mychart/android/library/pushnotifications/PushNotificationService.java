package epic.mychart.android.library.pushnotifications;

import android.app.PendingIntent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.Map;

/**
 * Receives the app's push notifications. A new push token of this device is kept and registered
 * with the server. A message's data names its organization ("orgid"), patient ("wprid"), server
 * name ("server") and details link ("detailslink"), kept for after login, and its text ("message"),
 * shown as a notification whose tap opens the app.
 */
public class PushNotificationService extends FirebaseMessagingService {

    private static final String KEY_DETAILS_LINK = "detailslink";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SERVER = "server";
    private static final int NOTIFICATION_ID = 202;

    @Override
    public void onNewToken(@NonNull String token) {
        PreferenceStore.putString(Device.PREF_PUSH_KEY, token);
        AccountSettingsHelper.update(this, false, null);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        PushNotificationManager.getInstance().setParameters(data);
        PushSettings.getInstance().setOrganizationId(PushNotificationManager.getInstance().getOrganizationId());
        PushNotificationManager.getInstance().setDetailsLink(data.get(KEY_DETAILS_LINK));
        PushNotificationManager.getInstance().setServerName(data.get(KEY_SERVER));
        NotificationHelper.showNotificationWithIntent(this, getString(R.string.app_name), data.get(KEY_MESSAGE),
                NOTIFICATION_ID, PushNotificationManager.getInstance().getOrganizationId(), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
