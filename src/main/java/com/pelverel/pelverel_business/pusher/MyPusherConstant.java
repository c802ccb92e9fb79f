/*
 * Keeps Pusher connection settings in static fields shared across the app, backed by the login
 * SharedPreferences. setPusherConstant loads the fields from preferences, falling back to the
 * string "null", port 0 and no encryption, and it builds the auth URL from BASE_URL. The fields
 * start unset, so it must run before they are read. setPusherConfig writes new settings to
 * preferences and then copies them into the fields. isPusherConfigChanged compares incoming
 * settings with the stored ones.
 */
package com.pelverel.pelverel_business.pusher;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;

public class MyPusherConstant {

    public static String PUSHER_APP_KEY;
    public static boolean PUSHER_ENCRYPTION;
    public static String PUSHER_HOST;
    public static int PUSHER_PORT;
    public static String PUSHER_CLUSTER;
    public static String PUSHER_AUTH_URL;

    public MyPusherConstant() {
    }

    public static void setPusherConstant(Context context)
    {
        PUSHER_APP_KEY = SharedPreferenceManager.getStringPreference(context,SharedPreferenceManager.PUSHER_KEY,"null");
        PUSHER_ENCRYPTION = SharedPreferenceManager.getBooleanPreference(context,SharedPreferenceManager.PUSHER_ENCRYPTED,false);
        PUSHER_PORT = SharedPreferenceManager.getIntPreference(context,SharedPreferenceManager.PUSHER_PORT,0);
        PUSHER_HOST = SharedPreferenceManager.getStringPreference(context,SharedPreferenceManager.PUSHER_HOST,"null");
        PUSHER_CLUSTER = SharedPreferenceManager.getStringPreference(context,SharedPreferenceManager.PUSHER_CLUSTER,"null");
        // The auth URL is not stored in preferences. It is rebuilt from BASE_URL here, and
        // setLocalConfig leaves it unchanged.
        PUSHER_AUTH_URL = Constants.BASE_URL+"pusher/auth";
    }
    public static void setPusherConfig(Context context,String key,String host,int port,boolean enc,String cluster)
    {
        SharedPreferenceManager.setPusherConfig(context,key,host,port,enc,cluster);
        // Preferences are written before the fields, so after this call the stored and in-memory
        // settings match.
        setLocalConfig(key,host,port,enc,cluster);
    }
    static void setLocalConfig(String key,String host,int port,boolean enc,String cluster)
    {
        PUSHER_APP_KEY = key;
        PUSHER_ENCRYPTION = enc;
        PUSHER_PORT = port;
        PUSHER_HOST = host;
        PUSHER_CLUSTER = cluster;
    }

    public boolean isPusherConfigChanged(Context context,String key,String host,int port,boolean enc,String cluster)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences(SharedPreferenceManager.LoginPREFERENCES,Context.MODE_PRIVATE);

        // Reads the LoginPREFERENCES file with the same defaults that setPusherConstant uses. Any
        // one difference returns true, so equal key, host and cluster with port 443 against a
        // stored 80 count as changed.
        if(!key.equals(sharedpreferences.getString(SharedPreferenceManager.PUSHER_KEY,"null"))
                || !host.equals(sharedpreferences.getString(SharedPreferenceManager.PUSHER_HOST,"null"))
                ||  port !=  sharedpreferences.getInt(SharedPreferenceManager.PUSHER_PORT,0)
                ||  enc !=  sharedpreferences.getBoolean(SharedPreferenceManager.PUSHER_ENCRYPTED,false)
                ||  !cluster.equals(sharedpreferences.getString(SharedPreferenceManager.PUSHER_CLUSTER,"null")))
            return true;
        else
            return false;

    }
}
