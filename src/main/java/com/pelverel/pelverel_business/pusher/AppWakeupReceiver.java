/*
 * Broadcast receiver, logged under an AlarmManager tag, that starts MyService only when the stored
 * state marks the user online and the device has internet connectivity. In every other case the
 * broadcast is just logged and ignored.
 */
package com.pelverel.pelverel_business.pusher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;

public class AppWakeupReceiver extends BroadcastReceiver {

    LogStore logger;
    @Override
    public void onReceive(Context context, Intent intent) {

        logger.printLog("AlarmManager","e","Receiver" );

        if(SharedPreferenceManager.isOnline(context) && Utils.isConnectingToInternet(context))
        {
            logger.printLog("AlarmManager","e","Receiver starts service" );
            Intent mIntent = new Intent(context,MyService.class);

            context.startService(mIntent);
        }
    }


}
