/*
 * Schedules and cancels a repeating, inexact wake-up alarm that broadcasts to a receiver class
 * every interval milliseconds of elapsed time. The public constructor targets AppWakeupReceiver
 * every fifteen minutes, and subclasses pass their own receiver and interval through the protected
 * one.
 */
package com.pelverel.pelverel_business.pusher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Repeating alarm that wakes AppWakeupReceiver, which restarts MyService while the user is online.
 */
public class WakeupAlarmManager {

    private final Context context;
    private final Class<?> receiver;
    private final long interval;

    public WakeupAlarmManager(Context context) {
        this(context, AppWakeupReceiver.class, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
    }

    protected WakeupAlarmManager(Context context, Class<?> receiver, long interval) {
        this.context = context;
        this.receiver = receiver;
        this.interval = interval;
    }

    /**
     * Each call uses the same receiver and request code 0, so unsetAlarm matches the PendingIntent
     * that setAlarm registered, while managers with different receivers don't clash.
     */
    private PendingIntent pendingIntent() {
        Intent intent = new Intent(context, receiver);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void setAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first fire is one interval from now, and a repeat call replaces the earlier alarm.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent());
    }

    public void unsetAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent());
    }
}
