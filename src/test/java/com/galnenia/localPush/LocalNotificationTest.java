/*
 * Robolectric tests for LocalNotification: scheduling puts an RTC_WAKEUP alarm on the shadow
 * AlarmManager, and firing that alarm posts a notification under the caller's id. Each test starts
 * a fresh game activity and keeps its alarm and notification services for inspection. The fire
 * helper bridges scheduling and posting by firing the next alarm and draining the main looper. The
 * second test shows that cancelling removes a pending alarm, while deleting removes notifications
 * that have already been posted.
 */
package com.galnenia.localPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.galnenia.plugin.GalneniaGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Activity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    /**
     * One LocalNotification per test instance. JUnit makes a new instance for each test, so no
     * state carries over between tests.
     */
    private final LocalNotification localNotification = new LocalNotification();

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GalneniaGameActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Fires only the earliest pending alarm. The looper is idled so that the work the alarm
     * triggers on the main thread has run before the assertions read the NotificationManager.
     */
    private void fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledAlarmPostsTheNotificationUnderItsId() {
        long before = System.currentTimeMillis();
        // Argument order as the assertions show: ticker, text, title, delay in seconds,
        // notification id.
        localNotification.sendNotification("Stamina full", "Your stamina is full.", "Toram", 60, 5);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A delay of 60 must put the trigger at least 60 × 1000 = 60000 ms past the time taken
        // before the call, so the delay is in seconds.
        assertTrue(alarm.triggerAtTime >= before + 60000);
        fire();

        Notification notification = shadowOf(notifications).getNotification(5);
        assertEquals("Toram", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stamina full", notification.tickerText);
        assertEquals("asbPushNotificationChannelID", notification.getChannelId());
        int icNotify = activity.getResources().getIdentifier("ic_notify", "drawable", activity.getPackageName());
        // The drawable must exist in the app's resources. getIdentifier returns 0 for a missing
        // name, which would make the icon check meaningless.
        assertTrue(icNotify != 0);
        assertEquals(icNotify, notification.getSmallIcon().getResId());
    }

    @Test
    public void cancelAndDelete() {
        localNotification.sendNotification("a", "first", "t", 10, 1);
        localNotification.sendNotification("b", "second", "t", 20, 2);
        localNotification.cancelNotification(2);
        // Cancelling id 2 leaves only id 1's alarm, so the next fire posts id 1.
        assertEquals(1, alarms.getScheduledAlarms().size());
        fire();
        assertNotNull(shadowOf(notifications).getNotification(1));

        // A delay of 0 schedules an alarm that is due at once. It is the only pending alarm, so
        // fire picks it.
        localNotification.sendNotification("c", "third", "t", 0, 3);
        fire();
        // Deleting by id removes only that notification. The no-argument form below clears every
        // posted one.
        localNotification.deleteNotification(1);
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(3));
        localNotification.deleteNotification();
        assertEquals(0, shadowOf(notifications).size());
    }
}
