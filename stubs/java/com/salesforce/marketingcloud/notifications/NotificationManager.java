// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud.notifications;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.salesforce.marketingcloud.MarketingCloudSdk;

/**
 * Shows a push message as the SDK does: icon, channel and tap intent come from the app's
 * notification options.
 */
public class NotificationManager {
    public static final String DEFAULT_CHANNEL_ID = "com.salesforce.marketingcloud.DEFAULT_CHANNEL";

    public interface NotificationLaunchIntentProvider {
        PendingIntent getNotificationPendingIntent(Context context, NotificationMessage message);
    }

    public interface NotificationChannelIdProvider {
        String getNotificationChannelId(Context context, NotificationMessage message);
    }

    /**
     * The stand-in keeps no analytics, so the app's intent is used as it is.
     */
    public static PendingIntent redirectIntentForAnalytics(Context context, PendingIntent pendingIntent,
                                                           NotificationMessage message, boolean autoCancel) {
        return pendingIntent;
    }

    public static String createDefaultNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, "Marketing",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        return DEFAULT_CHANNEL_ID;
    }

    /**
     * Posts the message as a notification; returns its id.
     */
    public static int displayNotification(Context context, NotificationMessage message) {
        NotificationCustomizationOptions options = MarketingCloudSdk.getInstance().getMarketingCloudConfig().notificationCustomizationOptions();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                options.channelIdProvider.getNotificationChannelId(context, message))
                .setSmallIcon(options.smallIconResId)
                .setContentTitle(message.title())
                .setContentText(message.alert())
                .setAutoCancel(true)
                .setContentIntent(options.launchIntentProvider.getNotificationPendingIntent(context, message));
        int id = message.hashCode();
        ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        return id;
    }
}
