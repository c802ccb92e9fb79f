/*
 * Reacts to connectivity-change broadcasts. When the network is up, it POSTs the device JSON to
 * the online-status endpoint through the Volley queue. On a reply whose online field is 1, it
 * records the online status, starts MyService and sets the wakeup alarm. When the network is down,
 * it stops MyService and cancels that alarm. The request is asynchronous, so the start happens
 * later in the response callback, while the stop happens at once.
 */
package com.pelverel.pelverel_business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.pelverel_business.pusher.MyService;
import com.pelverel.pelverel_business.pusher.WakeupAlarmManager;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Only the connectivity-change action triggers the online check; any other action falls
        // through to the boot check below.
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
        {
            if (Utils.isConnectingToInternet(context)) {
                try {
                    // The queue is fetched through VolleyUtils.getInstance rather than created
                    // here; the request is added to it at the end.
                    RequestQueue mRequestQueue = VolleyUtils.getInstance(context).getRequestQueue();

                    /*************SET Request header data************************/
                    final String token = SharedPreferenceManager.getToken(context);

                    /********** Set Request Param Data ***********/
                    JSONObject param = new JSONObject();
                    // putOpt skips the key when deviceJson() returns null, leaving an empty body;
                    // its JSONException is the one caught below.
                    param.putOpt("device", Utils.getInstance(context).deviceJson());

                    final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.URL_CHECK_ONLINE_STATUS, param, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try
                            {
                                // optInt returns 0 when online is missing or not a number, so only
                                // an explicit 1 starts the service; any other value leaves the
                                // stored status and the service as they were.
                                if (response.optInt("online") == 1) {
                                    // MyService and AppWakeupReceiver connect only on this flag.
                                    SharedPreferenceManager.saveOnlineStatus(context, true);
                                    Intent mIntent = new Intent(context,MyService.class);
                                    context.startService(mIntent);
                                    WakeupAlarmManager alarmManager = new WakeupAlarmManager(context);
                                    alarmManager.setAlarm();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        // Network and server errors are dropped: nothing is logged, nothing is
                        // retried and the service is not started.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }}) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // The token was read once before queuing and is captured here, so a
                            // token saved while the request is pending is not sent.
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("PELVEREL-API-TOKEN", token);
                            headers.put("Content-Type", "application/json");
                            headers.put("APP-PLATFORM", "android");
                            headers.put("APP-VERSION", "28");
                            return headers;
                        }
                    };

                    // A 30000 ms timeout with 0 retries means one attempt that gives up after 30
                    // seconds; the backoff multiplier has no effect when there are no retries.
                    int socketTimeout = 30000;
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    jsonObjectRequest.setRetryPolicy(policy);

                    mRequestQueue.add(jsonObjectRequest);
                } catch (JSONException e) {
                    // Only building the JSON body throws this checked exception; in that case the
                    // request is never queued.
                    e.printStackTrace();
                }
            } else {
                // Offline: the service is stopped and the alarm unset right away, and the saved
                // online status is left unchanged.
                Intent mIntent = new Intent(context,MyService.class);
                context.stopService(mIntent);

                WakeupAlarmManager alarmManager = new WakeupAlarmManager(context);
                alarmManager.unsetAlarm();
            }

        }
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
        }
    }

}
