/*
 * Static and instance helpers for the Android app. They parse Volley error bodies into JSON and
 * pick out a message, rebuild a MechanicDetail from the stored login response while saving role
 * flags, send ack and pong requests on the shared Volley queue and ignore the replies, convert
 * between epoch times and date strings, and build alert, GPS, permission and update dialogs.
 * Instance methods read the static context field that getInstance sets, so getInstance(ctx) must
 * run before deviceJson, reportJson or getDeviceResolution. A common error path is volleyError,
 * then volleyErrorMessage or volleyAuthErrorMessage, then alertDialog, which shows nothing for "".
 */
package com.pelverel.pelverel_business.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.MechanicDetail;
import com.pelverel.pelverel_business.mechanic.locationToServer.LocationAlarmManager;
import com.pelverel.pelverel_business.pusher.WakeupAlarmManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Shared by every caller of the singleton. Each getInstance call overwrites it, and
     * deviceJson, reportJson and getDeviceResolution read it.
     */
    public static Context context;
    public static Utils instance = null;
    private String TAG="UTILS";
    LogStore logger ;

    /**
     * The Utils object is created once and then reused, but the context is replaced on every call.
     * Instance methods therefore use whichever context was passed most recently.
     */
    public static Utils getInstance(Context ctx) {
        context = ctx;
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    /**
     * Decodes the error's response bytes as UTF-8 and parses them as one JSON object. Any failure
     * returns null: bad encoding, a body that is not a JSON object, or a missing networkResponse,
     * which the generic catch absorbs. A null result still works with volleyErrorMessage, which
     * then returns "".
     */
    public static JSONObject volleyError(VolleyError error) {
        JSONObject response = null;
        try {
            String responseBody = new String(error.networkResponse.data, "utf-8");
            response = new JSONObject(responseBody);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Builds a new WakeupAlarmManager on each call. true schedules the alarm and false cancels it.
     */
    public static void setOrUnsetWakeupAlarm(Context context, boolean setAlarm) {
        WakeupAlarmManager alarmManager = new WakeupAlarmManager(context);
        if (setAlarm) {
            alarmManager.setAlarm();
        } else {
            alarmManager.unsetAlarm();
        }
    }

    /**
     * Follows the same pattern as setOrUnsetWakeupAlarm, but uses the location-upload alarm.
     */
    public static void setOrUnsetLocationUpdate(Context context, boolean setAlarm) {
        LocationAlarmManager alarmManager = new LocationAlarmManager(context);
        if (setAlarm) {
            alarmManager.setAlarm();
        } else {
            alarmManager.unsetAlarm();
        }
    }



    /**
     * Reads the body only when "status" is false or absent, since optBoolean defaults to false. It
     * walks the keys of "errors" in the order keys() yields them and returns the "message" of the
     * first element of the first value that is a JSON array. For
     * {"status":false,"errors":{"email":[{"message":"taken"}]}} it returns "taken". It returns ""
     * when status is true or errors is missing, and when an exception occurs, such as a null
     * response or an array whose first element is not an object.
     */
    public static String volleyErrorMessage(JSONObject response) {
        try {
            if (!response.optBoolean("status")) {
                JSONObject errors = response.optJSONObject("errors");
                if (errors != null) {
                    Iterator<String> keys = errors.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONArray fieldErrors = errors.optJSONArray(key);
                        if (fieldErrors != null) {
                            return fieldErrors.optJSONObject(0).optString("message");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the same status rule, but "authentication" must be an object, not an array.
     * {"status":false,"errors":{"authentication":{"message":"expired"}}} returns "expired". Every
     * other shape returns "".
     */
    public static String volleyAuthErrorMessage(JSONObject response) {
        try {
            if (!response.optBoolean("status")) {
                JSONObject errors = response.optJSONObject("errors");
                if (errors != null) {
                    if (errors.optJSONObject("authentication") != null)
                        return errors.optJSONObject("authentication").optString("message");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns null when no login response is stored. Otherwise it fills a new MechanicDetail from
     * the stored JSON. As a side effect, it writes the workshop-owner and mobile-mechanic flags
     * through SharedPreferenceManager.
     */
    public static MechanicDetail mechanicDetailBeanSet(Context context) {
        String httpResponse = SharedPreferenceManager.getLoginResponse(context);
        Log.e("Utils", httpResponse);
        MechanicDetail mechanicDetail = new MechanicDetail();
        if (httpResponse.equals(""))
            mechanicDetail = null;
        else {
            JSONObject response = null;
            try {
                response = new JSONObject(httpResponse);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            mechanicDetail.setmName(response.optString("name"));
            mechanicDetail.setmEmail(response.optString("email"));
            // The phone number is the prefix and the number joined with no separator, for example
            // "+91" and "9876543210" give "+919876543210".
            mechanicDetail.setmNumber(response.optString("mobile_prefix") + response.optString("mobile"));
            mechanicDetail.setmToken(response.optString("token"));
            mechanicDetail.setmPicUri(response.optString("picture"));

            JSONArray rolesArrObj = response.optJSONArray("roles");
            // Only the first role decides the branch. Any role name other than "mechanic" is
            // treated as a workshop owner.
            String roleName = rolesArrObj.optJSONObject(0).optString("name");
            if (roleName.equals("mechanic")) {
                SharedPreferenceManager.saveWorkshopOwner(context, false);
                mechanicDetail.setIsWorkshopOwner(0);

                // When "type" is absent, the stored mobile flag is left as it was. A type value of
                // 1 saves false. Any other value saves true, including a missing inner "type" that
                // optInt reads as 0.
                if (response.optJSONObject("type") != null) {
                    if (response.optJSONObject("type").optInt("type") == 1) {
                        SharedPreferenceManager.saveMobileMechanic(context, false);
                    } else {
                        SharedPreferenceManager.saveMobileMechanic(context, true);
                    }
                }
            } else {
                mechanicDetail.setIsWorkshopOwner(1);
                SharedPreferenceManager.saveWorkshopOwner(context, true);
            }

            // A mechanic's own address is used when present. Otherwise the workshop's address is
            // used, and the workshop name goes first. With name "Acme" and line1 "5 Main St", the
            // result starts "Acme, 5 Main St", then adds line2, "City, State" and the country on
            // separate lines.
            JSONObject addressObj = response.optJSONObject("address");
            String address = "";
            if (addressObj == null) {
                addressObj = response.optJSONObject("workshop").optJSONObject("address");
                address = response.optJSONObject("workshop").optString("name");
            }
            if (address.equalsIgnoreCase(""))
                address = address + addressObj.optString("line1");
            else
                address = address + ", " + addressObj.optString("line1");
            address = address + "\n" + addressObj.optString("line2");
            address = address + "\n" + addressObj.optJSONObject("city").optString("name");
            address = address + ", " + addressObj.optJSONObject("state").optString("name");
            address = address + "\n" + addressObj.optJSONObject("country").optString("name");
            // org.json's optString turns JSON null into the text "null", so this blanks such
            // fields. The commas and line breaks around them stay, and any "null" inside real text
            // is removed as well.
            address = address.replaceAll("null", "");
            mechanicDetail.setmAddress(address);

        }
        return mechanicDetail;
    }


    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED. It returns
     * false when the service is unavailable, when the list is null or empty, or when nothing is
     * connected.
     */
    public static boolean isConnectingToInternet(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null) {

            NetworkInfo[] info = connectivity.getAllNetworkInfo();

            if (info != null) {

                for (int i = 0; i < info.length; i++) {

                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {

                        return true;

                    }

                }

            }

        }

        return false;
    }

    /**
     * Strings shorter than 10 characters fail before the pattern runs, so "12345" is rejected even
     * though Patterns.PHONE would accept it. phone must not be null.
     */
    public static boolean isValidMobile(String phone) {
        if (phone.length() < 10)
            return false;
        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Null and empty input return false without running the pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target))
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Sets a 30 s timeout with zero retries, so there is one attempt. The backoff multiplier has
     * no effect here.
     */
    public static void retryPolicy(JsonObjectRequest mJsonObjectRequest) {
        mJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
    }

    public static void retryPolicy(JsonArrayRequest mJsonArrayRequest) {
        mJsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
    }

    /**
     * Epoch milliseconds do not depend on the time zone. The UTC calendar gives the same value as
     * the current system time in ms.
     */
    public static long getUnix() {
        Calendar calendar = Calendar
                .getInstance(TimeZone.getTimeZone("UTC"));
        long time = calendar.getTimeInMillis();
        return time;
    }

    /**
     * Thirteen labels at indexes 0 to 12, so their order is significant. This list differs from
     * statusListOwner only at index 2 ("In progress" here, "On the way" there) and index 8 ("In
     * progress" here, "Arrived" there).
     */
    public static List<String> statusList() {
        List<String> statusList = new ArrayList<>();
        statusList.add("Request Pending");
        statusList.add("Mechanics notified");
        statusList.add("In progress");
        statusList.add("Cancelled by customer");
        statusList.add("Cancelled by mechanic");
        statusList.add("Not available");
        statusList.add("Receipt Generated");
        statusList.add("Service Closed");
        statusList.add("In progress");
        statusList.add("Dispute Raised");
        statusList.add("OTP Verification Pending");
        statusList.add("Cancelled by workshop");
        statusList.add("Request Accepted by Support");
        return statusList;
    }

    /**
     * Owner variant with the same length and order as statusList. Only indexes 2 and 8 carry
     * different labels.
     */
    public static List<String> statusListOwner() {
        List<String> statusList = new ArrayList<>();
        statusList.add("Request Pending");
        statusList.add("Mechanics notified");
        statusList.add("On the way");
        statusList.add("Cancelled by customer");
        statusList.add("Cancelled by mechanic");
        statusList.add("Not available");
        statusList.add("Receipt Generated");
        statusList.add("Service Closed");
        statusList.add("Arrived");
        statusList.add("Dispute Raised");
        statusList.add("OTP Verification Pending");
        statusList.add("Cancelled by workshop");
        statusList.add("Request Accepted by Support");
        return statusList;
    }

    /**
     * On the main thread, Picasso loads asynchronously and calls back later. On any other thread,
     * get() blocks until the bitmap arrives, then the bitmap is set directly and the callback
     * fires at once. An IOException goes to onError. callback may be null in either branch.
     */
    public static void into(RequestCreator requestCreator, final ImageView imageView, final Callback callback) {
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        if (mainThread) {
            requestCreator.into(imageView, callback);
        } else {
            try {

                Bitmap bitmap = requestCreator.get();
                imageView.setImageBitmap(bitmap);
                if (callback != null) {
                    callback.onSuccess();
                }
            } catch (IOException e) {
                if (callback != null) {
                    callback.onError();
                }
            }
        }
    }

    /**
     * Starts a thread that creates its own Looper and posts one delayed runnable, then runs the
     * loop. The runnable quits that Looper, so loop() returns and the thread ends about ttl
     * seconds later. For example, ttl 30 keeps the thread alive for 30000 ms. Nothing else is
     * posted to this handler here.
     */
    public static void saveServiceFalse(final Context context, final int ttl) {

        Thread thread = new Thread() {

            @Override
            public void run() {

                // Looper.prepare must come before new Handler(), because the Handler binds to the
                // current thread's Looper and throws if there is none.
                Looper.prepare();

                final Handler handler = new Handler();

                Runnable callback = new Runnable() {
                    public void run() {
                        handler.removeCallbacks(this);
                        Looper.myLooper().quit();
                    }
                };
                // ttl * 1000 is computed as an int, so ttl must stay below 2147484 to avoid
                // overflow.
                handler.postDelayed(callback, ttl * 1000);//millis*seconds

                Looper.loop();

            }
        };
        thread.start();

    }


    /**
     * POSTs with an empty body, flagged by the PELVEREL-API-EMPTY-BODY header. Both the result and
     * any error are ignored. Two retries allow up to three attempts of 30 s each, since the
     * multiplier of 1.0 keeps the timeout fixed. It goes on the app's one request queue.
     */
    public static void ackApiCall(Context context, String id) {
        // The id is inserted into the path exactly as given.
        String url = Constants.BASE_URL + "provider/requests/" + id + "/ack";
        // The token is read once here and captured by getHeaders. A token that changes later does
        // not affect this request's headers.
        final String token = SharedPreferenceManager.getToken(context);
        RequestQueue mRequestQueue = VolleyUtils.getInstance(context).getRequestQueue();
        JsonObjectRequest ackCall = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("PELVEREL-API-TOKEN", token);
                headers.put("Content-Type", "application/json");
                headers.put("PELVEREL-API-EMPTY-BODY", "true");
                return headers;
            }


        };

        ackCall.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 1.0f));
        mRequestQueue.add(ackCall);
    }

    /**
     * Sends a GET with the token header and ignores both the result and any error. Three retries
     * with a multiplier of 1.0 allow up to four attempts of 30 s each.
     */
    public static void pongCall(Context context, String id) {
        String url = Constants.BASE_URL + "provider/pong/" + id;
        final String token = SharedPreferenceManager.getToken(context);
        RequestQueue mRequestQueue = VolleyUtils.getInstance(context).getRequestQueue();
        JsonObjectRequest pongCall = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("PELVEREL-API-TOKEN", token);
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        pongCall.setRetryPolicy(new DefaultRetryPolicy(30000, 3, 1.0f));
        mRequestQueue.add(pongCall);
    }

    /**
     * With a null activity the check is skipped and true is returned. On a non-SUCCESS result, a
     * user-resolvable error shows Play Services' own dialog with request code 1000, and any other
     * error finishes the activity. Both of those paths return false.
     */
    public boolean isGooglePlayServicesAvailable(final Activity mActivity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (mActivity != null) {
            int result = googleAPI.isGooglePlayServicesAvailable(mActivity);
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(mActivity, result, 1000).show();
                } else {
                    mActivity.finish();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites the stored login JSON with a new "picture", so a later mechanicDetailBeanSet sees
     * it. putOpt ignores a null value, so a null mPicUri keeps the old picture. When nothing is
     * stored, nothing is written.
     */
    public void saveUserImage(Context context, String mPicUri) {

        String httpResponse = SharedPreferenceManager.getLoginResponse(context);
        if (!httpResponse.equals("")) {
            JSONObject response = null;
            try {
                response = new JSONObject(httpResponse);
                response.putOpt("picture", mPicUri);
                SharedPreferenceManager.updateLoginResponse(context, response.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The window features are requested before the dialog is shown, because they cannot be added
     * once its content exists. The title and message are fixed, and back cannot dismiss the
     * dialog.
     */
    public ProgressDialog CustomLoader(Activity mActivity) {
        ProgressDialog mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        mProgressDialog.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        mProgressDialog.getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        mProgressDialog.setTitle("Please wait..");
        mProgressDialog.setMessage("Loading Map....");
        mProgressDialog.setCancelable(false);
        return mProgressDialog;
    }

    /**
     * Appends four dots to the message, so "Saving" is shown as "Saving....". The dialog cannot be
     * cancelled. It is returned unshown.
     */
    public ProgressDialog getProgressDialog(Activity activity, String message) {
        final ProgressDialog mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(message + "....");
        mProgressDialog.setCancelable(false);
        return mProgressDialog;
    }

    /**
     * The status code stays -1 when the error has no response or no body. The JSON gathers the
     * url, request body, status, the error's text, the current epoch ms and the device's
     * ANDROID_ID, which is read through the static context.
     */
    public void reportJson(String requestBody, String url, VolleyError error) {

        JSONObject reportJson = new JSONObject();
        int statusCode = -1;
        try {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                statusCode = error.networkResponse.statusCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            reportJson.putOpt("url", url);
            reportJson.putOpt("request_body", requestBody);
            reportJson.putOpt("status", statusCode);
            reportJson.putOpt("response", error.toString());
            reportJson.putOpt("unix", getUnix());
            reportJson.putOpt("uid", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty message shows nothing. The transparent window background lets the custom layout
     * define the visible shape. The OK button only dismisses the dialog.
     */
    public void alertDialog(Activity mActivity, String title, String errorMessage) {
        if (errorMessage.equals(""))
            return;
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_alert_layout);

        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView message = (TextView) dialog.findViewById(R.id.alert_text);
        TextView ok = (TextView) dialog.findViewById(R.id.OK);
        message.setTypeface(MyApplication.getTypeFace());
        ok.setTypeface(MyApplication.getTypeFace());
        message.setText(errorMessage);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * getDimension returns pixels already scaled for the device's density. The result is that
     * value divided by 3, for example 1080 px gives 360.0.
     */
    public double getDeviceResolution() {
        float screenSize = context.getResources().getDimension(R.dimen.screen_size);
        return screenSize / 3;

    }

    /**
     * Only the instant comes from the UTC calendar. The formatter keeps the device's default time
     * zone, so the text shows local wall-clock time in yyyy-MM-dd HH:mm:ss form.
     */
    public String getDate(long timestamp) {

        Calendar calendar = Calendar
                .getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        calendar.setTimeInMillis(timestamp);
        String date = formatter.format(calendar.getTime());
        return date;
    }

    /**
     * The input is read as UTC and written in the device's default zone and locale, using an
     * abbreviated month and a 12-hour clock with AM/PM. Unparseable input returns null.
     */
    public String parseDate(String time) {
        String inputPattern = "yyyy-MM-dd HH:mm:ss";
        String outputPattern = "MMM dd,yyyy  hh:mm a";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        String str = null;
        try {
            date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }


    /**
     * time is in seconds and is multiplied by 1000. The formatter uses the default zone, so the
     * output is local time despite the UTC calendar. This pattern puts a space after the comma,
     * unlike parseDate.
     */
    public String parseDateUnix(long time) {
        Calendar calendar = Calendar
                .getInstance(TimeZone.getTimeZone("UTC"));
        String outputPattern = "MMM dd, yyyy  hh:mm a";
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        calendar.setTimeInMillis(time * 1000);
        String str = outputFormat.format(calendar.getTimeInMillis());
        return str;
    }

    /**
     * time is in seconds. Both parts are read from one calendar in the default zone, giving text
     * of the form "MMM dd, yyyy at h:mm a" with no leading zero on the hour.
     */
    public String parseDateUnixAt(long time) {

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time * 1000);
        String date = android.text.format.DateFormat.format("MMM dd, yyyy", cal).toString() + " at " + android.text.format.DateFormat.format("h:mm a", cal);

        return date;
    }

    /**
     * The string is parsed as UTC. On a ParseException, calendar1 keeps its creation time, so the
     * current time is returned.
     */
    public long getUTCTimeStamp(String str) {

        Calendar calendar = Calendar
                .getInstance(TimeZone.getTimeZone("UTC"));

        Calendar calendar1 = Calendar
                .getInstance(TimeZone.getTimeZone("UTC"));

        String inputPattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = inputFormat.parse(str);

            // calendar1 being in UTC does not change getTimeInMillis. The parsed instant is
            // returned unchanged.
            calendar1.setTime(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar1.getTimeInMillis();
    }

    /**
     * Returns the milliseconds left until time (in ms) plus ttl seconds. For time = now - 10000
     * and ttl = 30, the result is 30000 - 10000 = 20000. Once that moment has passed, the result
     * is negative.
     */
    public long getStartTime(long time, int ttl) {
        Calendar calendar = Calendar
                .getInstance(TimeZone.getTimeZone("UTC"));
        long start_time = (ttl * 1000 + time - calendar.getTimeInMillis());
        logger.printLog(TAG,"e",time+"  current :"+calendar.getTimeInMillis()+"   ttl : "+ttl+"  start time :"+start_time);
        return start_time;
    }

    /**
     * Picasso keeps only a weak reference to a Target, so the caller must hold the returned object
     * until loading finishes. Failure and placeholder events leave the view unchanged.
     */
    public Target getTarget(final ImageView iv) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                iv.setImageBitmap(bitmap);

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        return target;

    }

    /**
     * On success, the spinner is hidden and the image is shown. On failure, nothing changes, so
     * the spinner stays visible.
     */
    public Target getTarget(final ImageView iv, final ProgressBar progressBar) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                progressBar.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
                iv.setImageBitmap(bitmap);

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        return target;

    }

    /**
     * Fills the order header views from the request JSON. The first exception stops the work
     * inside the try, for example when "customer" or "service" is missing. Views set after that
     * point keep their old content.
     */
    public void fromReqSetTop(Activity mActivity, View view, JSONObject jsonObject) {

        TextView orderId = (TextView) view.findViewById(R.id.order_detail_service_id);
        ImageView orderImg = (ImageView) view.findViewById(R.id.iv_order_detail_req);
        ImageView userImg = (ImageView) view.findViewById(R.id.order_detail_user_img);
        TextView orderType = (TextView) view.findViewById(R.id.tv_order_detail_req_type);
        TextView userName = (TextView) view.findViewById(R.id.tv_order_detail_user_name);
        TextView costTop = (TextView) view.findViewById(R.id.order_detail_cost);

        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBarUsertop);
        ProgressBar bar1 = (ProgressBar) view.findViewById(R.id.progressBartop);

        orderId.setTypeface(MyApplication.getTypeFace());
        orderType.setTypeface(MyApplication.getTypeFace());
        userName.setTypeface(MyApplication.getTypeFace());
        costTop.setTypeface(MyApplication.getTypeFace());

        try {

            orderId.setText(jsonObject.optString("number"));
            // optInt truncates, so an amount of 12.75 is shown as "12".
            costTop.setText(jsonObject.optInt("amount") + "");
            String name = jsonObject.optJSONObject("customer").optString("name");
            userName.setText(name.toUpperCase());
            orderType.setText(jsonObject.optJSONObject("service").optString("name"));
            String uri = jsonObject.optJSONObject("service").optString("icon_small_url");
            // Picasso rejects an empty path, so blank URLs skip loading.
            if (!uri.equals(""))
                Picasso.with(mActivity).load(uri).into(orderImg);
            // The customer picture loads only when its URL is non-empty, the same rule as the
            // service icon above.
            if (!jsonObject.optJSONObject("customer").optString("picture").equals(""))
                Picasso.with(mActivity).load(jsonObject.optJSONObject("customer").optString("picture")).into(userImg);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds the device descriptor from the static context. The Firebase token can be null before
     * registration finishes, and putOpt then omits "id" instead of writing null.
     */
    public JSONObject deviceJson() {

        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        JSONObject device = new JSONObject();
        try {
            device.putOpt("type", "android");
            device.putOpt("id", FirebaseInstanceId.getInstance().getToken());
            device.putOpt("manufacturer", Build.MANUFACTURER);
            device.putOpt("model", Build.MODEL);
            device.putOpt("os", Build.VERSION.RELEASE);
            device.putOpt("uid", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * The dialog appears only when both the GPS and network location providers are off, and back
     * cannot dismiss it. OK opens the system location settings. Cancel finishes the calling
     * activity.
     */
    public void checkGpsState(final Activity mActivity) {

        LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            final Dialog dialog = new Dialog(mActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);

            dialog.setContentView(R.layout.gps_alert_layout);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView header = (TextView) dialog.findViewById(R.id.gps_alert_header);
            TextView message = (TextView) dialog.findViewById(R.id.gps_alert_text);
            TextView ok = (TextView) dialog.findViewById(R.id.gps_OK);
            TextView cancel = (TextView) dialog.findViewById(R.id.gps_cancel);

            header.setTypeface(MyApplication.getTypeFaceLight(), Typeface.BOLD);
            message.setTypeface(MyApplication.getTypeFace());
            ok.setTypeface(MyApplication.getTypeFace());

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mActivity.startActivity(settingsIntent);
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.finish();
                    dialog.dismiss();
                }
            });

            dialog.show();

        }
    }

    /**
     * When the permission is missing and Android asks for a rationale, only a toast is shown and
     * no request is made. Otherwise it requests ACCESS_FINE_LOCATION with request code 1, and the
     * answer arrives in the activity's onRequestPermissionsResult.
     */
    public void checkPermission(Activity mActivity) {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(mActivity, "Location access required", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    /**
     * The app-update prompt. The dialog cannot be dismissed by back or an outside tap. With
     * forceUpdate the cancel row is hidden, leaving only the store button.
     */
    public static void showUpdatePrompt(final Activity activity, final boolean forceUpdate) {
        final String appPackageName = activity.getPackageName();

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_alert_layout);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView textView = (TextView) dialog.findViewById(R.id.update_alert_text);
        textView.setTypeface(MyApplication.getTypeFace());

        textView = (TextView) dialog.findViewById(R.id.update_heading);
        textView.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);

        RelativeLayout relativeLayout = (RelativeLayout) dialog.findViewById(R.id.update);
        RelativeLayout relativeLayout2 = (RelativeLayout) dialog.findViewById(R.id.update_cancel);
        TextView tv_update = (TextView) dialog.findViewById(R.id.tv_update);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_update_cancel);
        tv_update.setTypeface(MyApplication.getTypeFace());
        tv_cancel.setTypeface(MyApplication.getTypeFace());

        if (forceUpdate)
            relativeLayout2.setVisibility(View.GONE);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: URI opens the Play Store app. When no activity can handle it,
                    // the catch falls back to the store's web page. The dialog stays open in both
                    // cases.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        relativeLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tied to forceUpdate: when forced, the activity is finished, and otherwise only
                // the dialog closes.
                if (forceUpdate) {
                    activity.finish();
                } else
                    dialog.dismiss();
            }
        });

        dialog.show();
    }
}
