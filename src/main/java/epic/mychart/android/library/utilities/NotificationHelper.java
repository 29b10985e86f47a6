/*
 * Posts local notifications through one shared channel. Every public method builds its title, text
 * and tap Intent, then calls post. post makes sure the channel exists, wraps the Intent in an
 * immutable PendingIntent and posts the notification under a tag and id. Together, the tag and id
 * decide which earlier notification a new one replaces.
 */
package epic.mychart.android.library.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;

/**
 * Posts the library's local notifications (arrival check-in, linked-record updates, Google Fit).
 * A tap opens the app.
 */
public final class NotificationHelper
{
    private static final String CHANNEL_ID = "epic.mychart.android.library.notifications";
    /**
     * The ids are fixed, so a newer community update replaces the older one for the same
     * organization. Only one Google Fit notification exists at a time.
     */
    private static final int COMMUNITY_NOTIFICATION_ID = 200;
    private static final int GOOGLE_FIT_NOTIFICATION_ID = 201;

    private NotificationHelper() {
    }

    private static void ensureChannel(Context context) {
        // Notification channels exist only from Android O onward. Older versions need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The channel is created only when it is missing. The name and importance given here
            // therefore apply only the first time.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    private static void post(Context context, String tag, int id, String title, String message, Intent intent, int pendingIntentFlags) {
        ensureChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.wp_notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        if (intent != null) {
            // The notification id doubles as the request code, so notifications with different ids
            // get separate PendingIntents. FLAG_IMMUTABLE is always added because newer Android
            // versions require every PendingIntent to state its mutability.
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
                    pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            // A SecurityException is logged and not thrown, so a denied notification does not stop
            // the caller's work.
            NotificationManagerCompat.from(context).notify(tag, id, builder.build());
        } catch (SecurityException e) {
            Logger.getInstance().logError("Notifications are not allowed: " + e);
        }
    }

    /**
     * Posts a notification that opens the app.
     * @param context The context.
     * @param title The title.
     * @param message The text.
     * @param id The notification's id; a later one with the same id and organization replaces it.
     * @param orgId The organization the notification is about.
     * @param pendingIntentFlags The PendingIntent flags of the tap.
     */
    public static void showNotificationWithIntent(Context context, String title, String message, int id, String orgId,
                                                  int pendingIntentFlags) {
        // The organization id becomes the tag, so the same id used for two organizations gives two
        // separate notifications.
        post(context, orgId, id, title, message, MyChartManager.getLaunchIntent(context), pendingIntentFlags);
    }

    /**
     * Posts the result of a linked-records (community) update made in the background. A tap opens
     * the organization's community link when there is one, else the app.
     */
    public static void showCommunityUpdateNotification(Context context, AuthenticateResponse user, String success,
                                                       String error, String patientId, String orgId, String url) {
        String brand = TextUtil.nullToEmpty(SessionStore.getBrandName());
        String name = user == null ? "" : TextUtil.nullToEmpty(user.getDisplayName());
        String message;
        // An empty success text picks the error-only message, even if the error is empty too. An
        // empty error picks the success-only message. Both texts present give the combined
        // message. Each format call ends with an empty argument.
        if (TextUtil.isEmpty(success)) {
            message = context.getString(R.string.wp_community_update_complete_with_error_notification_title, brand, error, name, "");
        } else if (TextUtil.isEmpty(error)) {
            message = context.getString(R.string.wp_community_update_complete_notification_title, brand, success, name, "");
        } else {
            message = context.getString(R.string.wp_community_update_complete_with_success_and_error_notification_title,
                    brand, success, error, name, "");
        }
        Intent intent;
        if (TextUtil.isEmpty(url)) {
            intent = MyChartManager.getLaunchIntent(context);
        } else {
            // setPackage keeps the community link inside this app instead of offering it to a
            // browser.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommunityUtils.buildCommunityUrl(url, patientId, orgId)));
            intent.setPackage(context.getPackageName());
        }
        post(context, orgId, COMMUNITY_NOTIFICATION_ID, context.getString(R.string.app_name), message, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Asks the user to link Google Fit again, because its authorization has ended.
     */
    public static void showGoogleFitReauthNotification(Context context) {
        // A null tag means this id alone identifies the notification, so it is not kept separately
        // per organization.
        post(context, null, GOOGLE_FIT_NOTIFICATION_ID, context.getString(R.string.app_name),
                context.getString(R.string.wp_googlefit_reauth_notification), MyChartManager.getLaunchIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
