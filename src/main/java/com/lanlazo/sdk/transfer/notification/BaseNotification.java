/*
 * Base for the SDK's notifications. The constructor gets the system NotificationManager and
 * prepares a NotificationCompat builder, which subclasses reach through the public fields or
 * getBuilder. The builder is tied to a fixed channel id only when that channel already exists on
 * Android O or later, so the channel must be registered before a subclass is built. Shared
 * defaults are set here: auto cancel, a single alert, icon and color from NotificationUtils, and
 * the id as sort key.
 */
package com.lanlazo.sdk.transfer.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public abstract class BaseNotification {
    public NotificationCompat.Builder builder;
    public int notificationId;
    public NotificationManager notificationManager;
    public Context context;

    public BaseNotification(Context context, int notificationId) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationManager must be assigned before this line because isChannelCreated reads it.
        this.builder = isChannelCreated() ?
                        new NotificationCompat.Builder(context, "9_SEND_ANYWHERE_NOTIFICATION_CHANNEL") : new NotificationCompat.Builder(context);

        this.notificationId = notificationId;
        this.builder.setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(NotificationUtils.getSmallIcon())
                .setColor(NotificationUtils.getColor(context))
                .setSortKey(notificationId + "");
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    /**
     * False before Android O, when there is no manager, or when the channel is not registered; the
     * boxed result is never null.
     */
    public final Boolean isChannelCreated() {
         return (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? (notificationManager.getNotificationChannel("9_SEND_ANYWHERE_NOTIFICATION_CHANNEL") != null) : false;
    }
}
