package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obbeno.primeapp.app.ObbenoPrime;

/**
 * Schedules and cancels the notification alarms that NotificationAlarmReceiver posts. An alarm is a
 * broadcast of the given action to this app's package.
 */
public class NotificationAlarms {

    private static final NotificationAlarms instance = new NotificationAlarms();

    public static NotificationAlarms getInstance() {
        return instance;
    }

    /** Fires the action's broadcast after the given number of minutes. */
    public static void scheduleAlarm(int minutes, String action) {
        alarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60000L, pendingIntent(action));
    }

    public static void cancelAlarm(String action) {
        alarmManager().cancel(pendingIntent(action));
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) ObbenoPrime.getInstance().getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(String action) {
        Context context = ObbenoPrime.getInstance();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
