/*
 * Builds the ongoing notification that a foreground service shows, first registering its
 * low-importance channel, with a tap opening MainActivity.
 */
package com.belrorio.proximitysensoralarm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belrorio.proximitysensoralarm.MainActivity;

public class SystemNotification {

    /**
     * Creates the channel and returns the ongoing notification of a foreground service; a tap on
     * it opens the main screen.
     */
    public static Notification getForegroundServiceNotification(Context context, String title, String text, int notificationId, String channelId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists only updates its name, so this can run on
        // every service start.
        notificationManager.createNotificationChannel(
                new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));

        Intent intent = new Intent(context, MainActivity.class);
        // The notification id doubles as the PendingIntent request code; FLAG_IMMUTABLE gives the
        // intent the mutability flag that newer Android versions require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(context, channelId)
                .setSmallIcon(context.getResources().getIdentifier(Constants.NOTIFICATION_ICON_DEFAULT, "drawable", context.getPackageName()))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
