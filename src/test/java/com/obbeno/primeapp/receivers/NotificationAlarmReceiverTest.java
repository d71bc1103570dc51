/*
 * This test schedules the free-access alarm, checks that it is due in about an hour, and fires its
 * PendingIntent directly instead of advancing the clock. It then reads the posted notification and
 * sends that notification's content intent. Finally it checks that the first activity the app
 * reaches is the splash screen. All of this runs inside an AppStart, so the app is up when the
 * notification is opened.
 */
package com.obbeno.primeapp.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.activities.SplashActivity;
import com.obbeno.primeapp.app.ObbenoPrime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.NotificationAlarms;

/** The free-access alarm that the appliance registration sets: when it fires, a notification leads to the splash. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmReceiverTest {

    /**
     * The same action names the alarm both when it is cancelled and when it is scheduled.
     */
    private static final String ACTION = "com.obbeno.primeapp.receivers.vp_notif_1";

    @Test
    public void firedAlarmPostsNotificationThatOpensSplash() throws Exception {
        ObbenoPrime prime = ObbenoPrime.getInstance();
        try (AppStart app = AppStart.start()) {
            // as ApplianceManager does after a registration on the appliance
            NotificationAlarms.cancelAlarm(ACTION);
            NotificationAlarms.scheduleAlarm(60, ACTION);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) prime.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // A trigger 60 minutes ahead is 3,600,000 ms, which gives 60. Any milliseconds spent
            // between scheduling and this line make the integer division give 59, so both values
            // pass.
            long inMinutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
            assertTrue(inMinutes >= 59 && inMinutes <= 60);

            // Sending the operation stands in for the alarm going off; no time has to pass.
            alarm.operation.send();
            AppStart.idle();
            Notification notification = shadowOf((NotificationManager) prime.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(1);
            // The text names the 60 minutes that were passed when the alarm was scheduled.
            assertTrue(shadowOf(notification).getContentText().toString().startsWith("Your 60 minutes of free internet access"));

            notification.contentIntent.send();
            // The content intent starts an activity asynchronously, so the test polls until the
            // app has recorded at least one activity it reached.
            assertTrue(app.runUntil(() -> !app.reached().isEmpty(), AppStart.TIMEOUT_MS));
            assertEquals(SplashActivity.class.getSimpleName(), app.reached().get(0));
        }
    }
}
