/*
 * Every alarm here uses RTC_WAKEUP at the current wall-clock time plus a delay. Each alarm targets
 * one of three receivers through one PendingIntent per receiver class, so arming a receiver again
 * replaces its pending alarm. cancelAlarm cancels all three, whichever mode started them.
 */
package net.lanvefen.android.subwayforseoul.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.lanvefen.android.subwayforseoul.receiver.AlarmExactReceiver;
import net.lanvefen.android.subwayforseoul.receiver.AlarmKillReceiver;
import net.lanvefen.android.subwayforseoul.receiver.AlarmReceiver;

/**
 * Arms the alarms that drive StationPositionService. Where exact alarms are allowed, polling is a
 * chain of one-shot exact alarms to AlarmExactReceiver, which arms the next; elsewhere one
 * repeating alarm to AlarmReceiver. The kill alarm goes to AlarmKillReceiver.
 */
public class AlarmScheduler {

    /**
     * The request code is always 0 and there are no extras, so the receiver class alone tells the
     * PendingIntents apart. FLAG_UPDATE_CURRENT reuses the existing one for that class.
     */
    private static PendingIntent broadcast(Context context, Class<?> receiver) {
        Intent intent = new Intent(context, receiver);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean canScheduleExact(AlarmManager alarmManager) {
        // Before Android 12 exact alarms need no permission, so the result is true. The short
        // circuit also keeps canScheduleExactAlarms, which exists only from Android 12, from being
        // called on older systems.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
    }

    private static void setExact(Context context, long delayMs, Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time to match RTC_WAKEUP. For example, a delay of 60000 fires one minute from
        // now.
        long triggerAt = System.currentTimeMillis() + delayMs;
        if (canScheduleExact(alarmManager)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast(context, receiver));
        } else {
            // Without exact-alarm permission the system may deliver this one-shot alarm late.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast(context, receiver));
        }
    }

    public static void startAlarm(Context context, long intervalMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (canScheduleExact(alarmManager)) {
            setExact(context, intervalMs, AlarmExactReceiver.class);
        } else {
            // Fires first after intervalMs, then repeats at that interval. With 30000 it fires at
            // 30 s, 60 s, 90 s and so on, until cancelAlarm.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs, intervalMs, broadcast(context, AlarmReceiver.class));
        }
    }

    public static void scheduleNext(Context context, long intervalMs) {
        // Arms only the next link of the exact chain, one intervalMs from now.
        setExact(context, intervalMs, AlarmExactReceiver.class);
    }

    public static void scheduleKill(Context context, long delayMs) {
        setExact(context, delayMs, AlarmKillReceiver.class);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels all three receivers, since the caller may not know which mode or kill alarm is
        // pending.
        alarmManager.cancel(broadcast(context, AlarmExactReceiver.class));
        alarmManager.cancel(broadcast(context, AlarmReceiver.class));
        alarmManager.cancel(broadcast(context, AlarmKillReceiver.class));
    }
}
