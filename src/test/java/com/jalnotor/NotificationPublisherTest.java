/*
 * Robolectric tests for NotificationPublisher, checked through the shadow alarm and notification
 * managers. The first test expects a scheduled notification to be set as an RTC_WAKEUP alarm at
 * the given time, posted under its id when the alarm fires, and removed along with its alarm on
 * cancel. The second expects a broadcast without an id to post under id 0.
 */
package com.jalnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    private Notification notification(String title) {
        // Notifications are built on the Default channel, which the first test expects
        // scheduleNotification to have created.
        return new Notification.Builder(app, "Default").setContentTitle(title).setSmallIcon(android.R.drawable.ic_dialog_info).build();
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFiresAndCancelled() {
        long at = System.currentTimeMillis() + 60000;
        NotificationPublisher.scheduleNotification(app, notification("Lives refilled"), 7, at);

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("Default"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        // Idling the main looper runs any work that the fired alarm's broadcast queued, before the
        // posted notification is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lives refilled", notifications.getNotification(7).extras.getString(Notification.EXTRA_TITLE));

        NotificationPublisher.cancelNotification(app, 7);
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notifications.getNotification(7));
    }

    @Test
    public void missingIdPostsUnderZeroAndCancellingTheUnscheduledIsHarmless() {
        // Calls onReceive directly with only the notification extra, so the id falls back to 0.
        new NotificationPublisher().onReceive(app, new Intent().putExtra("notification", notification("Daily bonus")));
        assertNotNull(notifications.getNotification(0));

        // Id 99 was never scheduled. The test expects no alarm and the id 0 notification still
        // posted, so cancelling affects only its own id.
        NotificationPublisher.cancelNotification(app, 99);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(1, notifications.size());
    }
}
