package com.pelverel.pelverel_business.mechanic.locationToServer;

import android.app.AlarmManager;
import android.content.Context;

import com.pelverel.pelverel_business.pusher.WakeupAlarmManager;

/**
 * Repeating alarm that wakes LocationWakeupReceiver, which uploads the mobile mechanic's location.
 */
public class LocationAlarmManager extends WakeupAlarmManager {

    public LocationAlarmManager(Context context) {
        super(context, LocationWakeupReceiver.class, AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3);
    }
}
