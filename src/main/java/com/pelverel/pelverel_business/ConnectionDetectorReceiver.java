/*
 * Reacts to each broadcast it receives by checking connectivity. When connected, it sends a local
 * connectivity broadcast while the splash screen has not finished, then starts MyService if the
 * user is logged in. When offline, it shows a long toast instead.
 */
package com.pelverel.pelverel_business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelverel.pelverel_business.common.SplashActivity;
import com.pelverel.pelverel_business.pusher.MyService;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;

public class ConnectionDetectorReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {

        if (Utils.isConnectingToInternet(context)) {
            // The local broadcast goes out only while SplashActivity.isSplashDone is false; after
            // that, only the service start below runs.
            if (!SplashActivity.isSplashDone)
            {
                try
                {
                    Intent mIntent = new Intent(Constants.BROADCAST_CONNECTIVITY);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // The service start depends only on the stored login flag and runs on every connected
            // broadcast, not just the first.
            boolean flag = SharedPreferenceManager.isLogined(context);
            if (flag)
            {
                Intent service = new Intent(context, MyService.class);
                context.startService(service);
            }
        } else {
            Toast.makeText(context,context.getResources().getString(R.string.no_internet_connectivity),Toast.LENGTH_LONG).show();
        }
    }

}
