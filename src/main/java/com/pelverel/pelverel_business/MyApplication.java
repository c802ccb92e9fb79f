package com.pelverel.pelverel_business;

import android.app.Application;
import android.graphics.Typeface;

import com.google.firebase.FirebaseApp;
import com.pelverel.pelverel_business.utility.Constants;

/**
 * Holds the app fonts and whether an activity that reports to it is in the foreground.
 */
public class MyApplication extends Application {

    private static Typeface typeFace;
    private static Typeface typeFaceLight;
    // Read from the Pusher thread, written on the main thread.
    private static volatile boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        // FirebaseInitProvider does this on a device; a host that starts no providers needs it here.
        FirebaseApp.initializeApp(this);
        typeFace = Typeface.createFromAsset(getAssets(), Constants.LATOREGULAR);
        typeFaceLight = Typeface.createFromAsset(getAssets(), Constants.LATOLIGHT);
    }

    public static Typeface getTypeFace() {
        return typeFace;
    }

    public static Typeface getTypeFaceLight() {
        return typeFaceLight;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
