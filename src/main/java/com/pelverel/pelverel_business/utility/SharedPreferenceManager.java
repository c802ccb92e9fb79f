/*
 * Stores the app's login, request, notification, connection and settings state as key/value pairs
 * in Android SharedPreferences. Nearly every key lives in one private file named by
 * LoginPREFERENCES, reached through the typed setPreference overloads and the get...Preference
 * readers. The named save/get/is methods are thin wrappers that pair a fixed key with a value type
 * and a default. Only the user name pair uses a second file, USERPREFERENCES. The saved login
 * response JSON is the source from which the token and mechanic id are later parsed. Writes use
 * apply, except the full clear, which uses commit.
 */
package com.pelverel.pelverel_business.utility;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; each call looks the preference file up again from the given Context instead
 * of caching it.
 */
public class SharedPreferenceManager {

    /**
     * Name of the main preference file that every generic reader and writer below opens.
     */
    public static String LoginPREFERENCES = "com.pelverel.business.LoginPREFERENCES";
    /**
     * Name of a separate file that holds only the user name; clearAllSharedPref does not empty it,
     * so the name survives a clear of the main file.
     */
    public static String USERPREFERENCES = "com.pelverel.business.user.name." + "LoginPREFERENCES";
    /**
     * Key used in both files: getLoginId reads it from the main file, while
     * getUserNameStringPreference reads it from the user file, so the two stored values are
     * independent.
     */
    public static String LoginId = "com.pelverel.business.loginId";
    public static String LoginPassword = "com.pelverel.business.loginPassword";
    private static final String SETTINGS_RESPONSE = "com.pelverel.business.settings.response";
    public static String notifState = "com.pelverel.business.notification.mState";
    public static String notifId = "com.pelverel.business.notification.id";
    public static String requestData = "com.pelverel.business.request.data";
    public static String requestId = "com.pelverel.business.request.current.id";
    public static String workshopOwner = "com.pelverel.owner";
    public static String mobileMechanic = "com.pelverel.mechanic.type.mobile";
    /**
     * Each key is written with one value type. Reading a key with a getter of another type makes
     * SharedPreferences throw ClassCastException, so a key's getter must match its setter.
     */
    public static String isOnline = "com.pelverel.business.isOnline";
    public static String isLogined = "com.pelverel.business.islogined";
    public static String isEvent = "com.pelverel.business.isEvent";
    public static String isService = "com.pelverel.business.is.service.event";
    public static String EventState = "com.pelverel.business.eventstate";
    public static String CANCELLED = "com.pelverel.business.request.cancelled";
    public static String SERVICE_START = "com.pelverel.business.service.connection";
    public static String PUSHER_CONNECTION = "com.pelverel.business.pusher.connection";
    public static String isDisputeRaised = "com.pelverel-business.dispute";
    public static String lastLocJson = "com.pelverel-business.LocJson";
    public static String LoginResponse = "com.pelverel.business.loginResponse";


    /**
     * The PUSHER_* keys are written together by setPusherConfig; PORT is stored as an int and
     * ENCRYPTED as a boolean, so they must be read with getIntPreference and getBooleanPreference.
     */
    public static String PUSHER_KEY = "com.pelverel.business.pusher";

    public static String PUSHER_PORT = "com.pelverel.business.port";

    public static String PUSHER_HOST = "com.pelverel.business.host";

    public static String PUSHER_ENCRYPTED = "com.pelverel.business.ENCRYPTION";

    public static String PUSHER_CLUSTER = "com.pelverel.business.cluster";

    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so a read in
     * the same process right after this call already sees the value. Passing null as user_data
     * removes the key.
     */
    public static void setPreference(Context mlocalcontext, String key, String user_data) {
        SharedPreferences pref = mlocalcontext.getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, user_data);
        editor.apply();
    }

    /**
     * Writes under LoginId in the USERPREFERENCES file, not in the main file that saveLoginDetails
     * writes to.
     */
    public static void setUserNamePreference(Context context, String value) {
        SharedPreferences pref = context.getSharedPreferences(USERPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(LoginId, value);
        editor.apply();
    }

    /**
     * Returns "" when no user name has been saved.
     */
    public static String getUserNameStringPreference(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(USERPREFERENCES, Context.MODE_PRIVATE);
        return pref.getString(LoginId, "");
    }

    public static void setPreference(Context mlocalcontext, String key, boolean user_data) {
        SharedPreferences pref = mlocalcontext.getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, user_data);
        editor.apply();
    }

    public static void setPreference(Context mlocalcontext, String key, int user_data) {
        SharedPreferences pref = mlocalcontext.getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, user_data);
        editor.apply();
    }

    /**
     * Deletes the key from the main file only; removing a key that is absent has no effect.
     */
    public static void removePreference(Context mlocalcontext, String key) {
        SharedPreferences pref = mlocalcontext.getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }


    /**
     * default_value is returned only when the key is absent.
     */
    public static String getStringPreference(Context mlocalcontext, String key, String default_value) {
        SharedPreferences pref = mlocalcontext.getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        return pref.getString(key, default_value);
    }

    /**
     * default_value is a boxed Boolean that is unboxed when passed on, so passing null throws
     * NullPointerException.
     */
    public static boolean getBooleanPreference(Context mlocalcontext, String key, Boolean default_value) {
        SharedPreferences pref = mlocalcontext.getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        return pref.getBoolean(key, default_value);
    }


    /**
     * Reads only keys that were written as int, such as notifId and PUSHER_PORT.
     */
    public static int getIntPreference(Context mlocalcontext, String key, int default_value) {
        SharedPreferences pref = mlocalcontext.getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        return pref.getInt(key, default_value);
    }


    /**
     * commit blocks until the empty file is written, so the clear is on disk before this returns;
     * the user name file is untouched.
     */
    public static void clearAllSharedPref(Context mlocalcontext) {
        SharedPreferences pref = mlocalcontext.getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Records a login as four separate apply writes: the id, an empty password, the raw response
     * JSON that getToken and getMechanicId later parse, and the logged-in flag.
     */
    public static void saveLoginDetails(Context context, String userIdStr, String userPasswordStr, String response) {
        setPreference(context, SharedPreferenceManager.LoginId, userIdStr);
        // The password is not kept on the device; later calls are signed with the token in response.
        setPreference(context, SharedPreferenceManager.LoginPassword, "");
        setPreference(context, SharedPreferenceManager.LoginResponse, response);
        setPreference(context, isLogined, true);
    }

    public static void saveService(Context context, boolean isTrue) {
        setPreference(context, isService, isTrue);
    }

    /**
     * The caller chooses the value returned when the flag was never saved.
     */
    public static boolean isService(Context context, boolean isDefau) {
        return getBooleanPreference(context, isService, isDefau);
    }

    public static boolean isLogined(Context context) {
        return getBooleanPreference(context, isLogined, false);
    }

    /**
     * Stores the current request id and whether it is an event; getReqId and isEvent read the two
     * values back.
     */
    public static void saveReqId(Context context, String reqId, boolean isEvent) {
        setPreference(context, requestId, reqId);
        setPreference(context, SharedPreferenceManager.isEvent, isEvent);
    }

    public static String getReqId(Context context) {
        return getStringPreference(context, requestId, "");
    }

    public static void saveEventState(Context context, String status) {
        setPreference(context, EventState, status);
    }

    public static void saveWorkshopOwner(Context context, boolean isOwner) {
        setPreference(context, workshopOwner, isOwner);
    }

    public static boolean isWorkShopOwner(Context context) {
        return getBooleanPreference(context, workshopOwner, false);
    }

    public static void saveMobileMechanic(Context context, boolean isMobileMecahnic) {
        setPreference(context, mobileMechanic, isMobileMecahnic);
    }

    public static boolean isMobileMechanic(Context context) {
        return getBooleanPreference(context, mobileMechanic, false);
    }

    public static String getEventState(Context context) {
        return getStringPreference(context, EventState, "");
    }

    public static boolean isEvent(Context context) {
        return getBooleanPreference(context, isEvent, false);
    }

    /**
     * Reports the last flag stored by saveOnlineStatus, or false if none was stored.
     */
    public static boolean isOnline(Context context) {
        return getBooleanPreference(context, isOnline, false);
    }

    public static boolean isServiceRunning(Context context) {
        return getBooleanPreference(context, SERVICE_START, false);
    }

    public static void saveServiceState(Context context, boolean isRunning) {
        setPreference(context, SERVICE_START, isRunning);
    }

    public static boolean isDisputeRaised(Context context) {
        return getBooleanPreference(context, isDisputeRaised, false);
    }

    public static void saveDisputeRaised(Context context, boolean isRaised) {
        setPreference(context, isDisputeRaised, isRaised);
    }

    /**
     * Reports only the last value stored by setPusherState; it does not check a live connection.
     */
    public static boolean isPusherConnected(Context context) {
        return getBooleanPreference(context, PUSHER_CONNECTION, false);
    }

    public static void setPusherState(Context context, boolean isConnected) {
        setPreference(context, PUSHER_CONNECTION, isConnected);
    }

    public static void saveOnlineStatus(Context context, boolean online) {
        setPreference(context, isOnline, online);
    }

    /**
     * Returns null when no response is stored or the stored text is not valid JSON, because the
     * default "" makes the JSONObject constructor throw, and the exception is caught and printed.
     * If the JSON parses but has no "token", optString yields "" instead of null.
     */
    public static String getToken(Context context) {
        String token = null;
        String responseStr = getStringPreference(context, LoginResponse, "");
        try {
            JSONObject responseObj = new JSONObject(responseStr);
            token = responseObj.optString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * -1 is returned only when parsing fails, for example before login, when the response defaults
     * to "". If the JSON parses but has no numeric "id", optInt returns 0, so callers can get
     * either 0 or -1 when no id is available.
     */
    public static int getMechanicId(Context context) {
        int mechanicId = -1;
        String responseStr = getStringPreference(context, LoginResponse, "");
        try {
            JSONObject responseObj = new JSONObject(responseStr);
            mechanicId = responseObj.optInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mechanicId;
    }

    /**
     * Replaces the whole stored response, so updatedData must still carry the "token" and "id"
     * fields for getToken and getMechanicId to keep returning them.
     */
    public static void updateLoginResponse(Context context, String updatedData) {
        setPreference(context, LoginResponse, updatedData);
    }

    public static String getLoginResponse(Context context) {
        return getStringPreference(context, LoginResponse, "");
    }

    public static void saveLastLocJson(Context context, String locStr) {
        setPreference(context, lastLocJson, locStr);
    }

    public static String getLastLocJson(Context context) {
        return getStringPreference(context, lastLocJson, "");
    }

    public static void saveNotifState(Context context, boolean isDisplayed) {
        setPreference(context, notifState, isDisplayed);
    }

    public static void saveRequestData(Context context, String data) {
        setPreference(context, requestData, data);
    }

    public static void saveNotifId(Context context, int notifIdInt) {
        setPreference(context, notifId, notifIdInt);
    }

    public static boolean getNotifState(Context context) {
        return getBooleanPreference(context, notifState, false);
    }

    /**
     * Returns -1 when no notification id has been saved.
     */
    public static int getNotifId(Context context) {
        return getIntPreference(context, notifId, -1);
    }

    public static String getRequestData(Context context) {
        return getStringPreference(context, requestData, "");
    }

    /**
     * Writes the request data, the notification-shown flag and the notification id under the same
     * keys that saveRequestData, saveNotifState and saveNotifId use.
     */
    public static void saveRequestDetails(Context context, String data, boolean isDisplayed, int notifIdInt) {
        setPreference(context, requestData, data);
        setPreference(context, notifState, isDisplayed);
        setPreference(context, notifId, notifIdInt);
    }

    /**
     * Returns "" when no cancelled request id has been stored.
     */
    public static String getCancelledReqId(Context context) {
        return getStringPreference(context, CANCELLED, "");
    }

    public static void saveCancelledReqId(Context context, String requestIdStrValue) {
        setPreference(context, CANCELLED, requestIdStrValue);
    }

    public static String getLoginId(Context context) {
        return getStringPreference(context, LoginId, "");
    }

    /**
     * saveLoginDetails writes "" under this key, so after a login this returns "".
     */
    public static String getLoginPassword(Context context) {
        return getStringPreference(context, LoginPassword, "");
    }

    /**
     * Writes the five connection settings under the PUSHER_* keys, each with the typed setter that
     * matches its value.
     */
    public static void setPusherConfig(Context context, String keyStr, String host, int port, boolean isEncrypted, String cluster) {
        setPreference(context, PUSHER_KEY, keyStr);
        setPreference(context, PUSHER_HOST, host);
        setPreference(context, PUSHER_PORT, port);
        setPreference(context, PUSHER_ENCRYPTED, isEncrypted);
        setPreference(context, PUSHER_CLUSTER, cluster);
    }

    /**
     * The settings response is kept as raw text; "" is returned when nothing has been saved.
     */
    public static String getSettingsResponse(Context context) {
        return getStringPreference(context, SETTINGS_RESPONSE, "");
    }

    public static void saveSettingsResponse(Context context, String response) {
        setPreference(context, SETTINGS_RESPONSE, response);
    }


}
