/*
 * Starts the app by choosing the first screen: the login screen, or for a stored login the owner's
 * or the mechanic's main screen. When a connection exists it routes at once in onCreate; otherwise
 * it registers a local receiver and routes when a connectivity broadcast arrives. route sets
 * isSplashDone and finishes this activity.
 */
package com.pelverel.pelverel_business.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.workshopOwner.MainActivityWorkshopOwner;

/**
 * The launcher. Routes to the login screen, or for a stored login to the owner's or the
 * mechanic's main screen. Without a connection it waits for ConnectionDetectorReceiver's
 * local broadcast, which is sent only until isSplashDone is set.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Static and shared: ConnectionDetectorReceiver checks it, so once it is true no further
     * connectivity broadcasts come to this screen.
     */
    public static boolean isSplashDone = false;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            route();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setGravity(Gravity.CENTER);
        name.setTypeface(MyApplication.getTypeFace());
        setContentView(name);
        if (Utils.isConnectingToInternet(this)) {
            route();
        } else {
            // Registered only on the offline path; the online path routes at once and never
            // registers.
            LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver,
                    new IntentFilter(Constants.BROADCAST_CONNECTIVITY));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LocalBroadcastManager ignores a receiver it does not hold, so this also runs on the
        // online path, where nothing was registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
    }

    private void route() {
        // A second broadcast after finish() would otherwise start the next screen twice.
        if (isFinishing())
            return;
        // Set before the next screen starts, so the receiver stops sending broadcasts meant for
        // the splash.
        isSplashDone = true;
        Class<?> next = LoginActivity.class;
        // The workshop-owner check is read only for a stored login; without one, the user always
        // goes to LoginActivity.
        if (SharedPreferenceManager.isLogined(this))
            next = SharedPreferenceManager.isWorkShopOwner(this) ? MainActivityWorkshopOwner.class : MainActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
