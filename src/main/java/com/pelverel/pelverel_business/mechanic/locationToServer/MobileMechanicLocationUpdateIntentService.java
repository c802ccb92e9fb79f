/*
 * Background worker that reads the device's last-known location once per start and posts it to the
 * server as JSON. onHandleIntent asks GetLocation for a fix. If there is none, it only logs.
 * Otherwise it passes the fix to deliverResultToServer. That method builds a POST body with lat
 * and lon, adds the stored token header, applies the shared retry policy and queues the request on
 * the app-wide Volley queue. The network call therefore completes asynchronously, after
 * onHandleIntent has returned.
 */
package com.pelverel.pelverel_business.mechanic.locationToServer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.mechanic.GetLocation;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileMechanicLocationUpdateIntentService extends IntentService {

    static String TAG = "MobileMechanicLocationUpdateIntentService";
    Location mLastLocation;
    LogStore logger;
    public MobileMechanicLocationUpdateIntentService() {
        // TAG also names the worker thread that IntentService creates for onHandleIntent.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        logger.printLog(TAG,"e","onHandleIntent");
        GetLocation gps     = new GetLocation(this);

            // Only cached fixes are read and no location updates are requested, so the result may
            // be stale or null.
            mLastLocation  = gps.getMyLocation();
        /*from Current Location finding*/
        if(mLastLocation != null)
        {
            logger.printLog(TAG,"e",""+mLastLocation.toString());
            // The service itself is passed as the context for the token lookup and for the request
            // queue.
            deliverResultToServer(this,mLastLocation);
        }
        else
        {
            logger.printLog(TAG,"e","null location not found");
        }
    }
    /**
     * Sends the coordinates to BASE_URL + "provider/location", with the saved token in the
     * PELVEREL-API-TOKEN header.
     */
    private void deliverResultToServer(Context context,Location location)
    {
        // The token is read once here and captured by getHeaders below, so every send of this
        // request, including retries, uses this value.
        String headerToken = SharedPreferenceManager.getToken(context);

        String URL = Constants.BASE_URL + "provider/location";
        JSONObject jsonParams = new JSONObject();
        try {
            // Coordinates are sent as decimal strings rather than JSON numbers, so a latitude of
            // 12.5 becomes "12.5".
            jsonParams.putOpt("lat", "" + location.getLatitude());
            jsonParams.putOpt("lon", "" + location.getLongitude());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest postLocation = new JsonObjectRequest(Request.Method.POST, URL, jsonParams, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                logger.printLog(TAG,"e",response.toString());
                // The service is stopped once the server answers. The error listener below does
                // not call stopSelf.
                stopSelf();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.printLog(TAG,"e",error.toString());
                try {
                    int statusCode;
                   NetworkResponse response = error.networkResponse;
                    // networkResponse is null when no HTTP reply arrived, as with a timeout, so a
                    // status code is logged only for replies that carry a body.
                    if(null != response && null != response.data){
                       statusCode = response.statusCode;
                        logger.printLog(TAG,"e","status code ::"+statusCode);
                    }

                }catch (Exception e){e.printStackTrace();}

            }
        })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Headers are built fresh on each send and fix the Content-Type as JSON to match
                // the JSONObject body.
                headers.put("PELVEREL-API-TOKEN", headerToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Retry settings are attached before the request is queued, so the queue dispatches it
        // with them in place.
        Utils.retryPolicy(postLocation);
        VolleyUtils.getInstance(context).addToRequestQueue(postLocation);
    }
}
