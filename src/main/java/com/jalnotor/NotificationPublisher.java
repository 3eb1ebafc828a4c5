/*
 * Schedules a prebuilt Notification to appear at a wall-clock time and cancels it again.
 * scheduleNotification puts the notification and its id into a broadcast Intent aimed at this
 * receiver and gives a PendingIntent to AlarmManager. When the alarm fires, onReceive reads both
 * extras and posts the notification under that id. The id is also the PendingIntent request code,
 * so cancelNotification can rebuild the matching PendingIntent from the id alone. On Android O and
 * later, a single "Default" channel is registered once per process before the first schedule.
 */
package com.jalnotor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationPublisher extends BroadcastReceiver {
    
    /**
     * Cached after the first registration so that later schedules in the same process skip channel
     * creation; it stays null below Android O.
     */
    private static NotificationChannel sNotificationChannel;
    
    private static void CreateNotificationChannelIfNecessary(Context context) {
        if (sNotificationChannel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Default";
            String description = "Default notification channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            
            sNotificationChannel = new NotificationChannel("Default", name, importance);
            sNotificationChannel.setDescription(description);
            
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(sNotificationChannel);
        }
    }
    

    /**
     * millisSinceUnixEpoch is wall-clock time for RTC_WAKEUP, so the alarm wakes the device. A
     * second call with the same notifId replaces the earlier alarm, because the PendingIntent
     * matches and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    public static void scheduleNotification(Context context, Notification notif, int notifId, long millisSinceUnixEpoch) {
        CreateNotificationChannelIfNecessary(context);

        Intent intent = new Intent(context, NotificationPublisher.class);
        intent.putExtra("notification", notif);
        intent.putExtra("notification_id", notifId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, millisSinceUnixEpoch, pendingIntent);
    }


    public static void cancelNotification(Context context, int notifId) {
        Intent intent = new Intent(context, NotificationPublisher.class);
        // Extras play no part in Intent matching, so this bare Intent, with the same component and
        // request code, finds the PendingIntent built in scheduleNotification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        if (pendingIntent != null)
        {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }

        // Also removes a notification that has already been posted under this id, not just the
        // pending alarm.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifId);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra("notification");
        // Falls back to id 0 if the extra is absent.
        int id = intent.getIntExtra("notification_id", 0);
    
        notificationManager.notify(id, notification);
    }
}
