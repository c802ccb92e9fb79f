/*
 * Broadcast receiver that logs and then starts MobileMechanicLocationUpdateIntentService on any
 * broadcast, without checking the intent's action. That service reads the device location and
 * posts it to the server.
 */
package com.pelverel.pelverel_business.mechanic.locationToServer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelverel.pelverel_business.LogStore;

public class LocationWakeupReceiver extends BroadcastReceiver{
    LogStore logger;
    String TAG = "LocationWakeupReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {

        logger.printLog(TAG,"e","Receiver to start update intent service" );
        Intent mIntent = new Intent(context,MobileMechanicLocationUpdateIntentService.class);
        context.startService(mIntent);

    }
}
