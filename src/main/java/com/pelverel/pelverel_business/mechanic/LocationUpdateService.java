/*
 * Keeps the server informed of where the device is for as long as the service runs. onCreate
 * builds one listener, sends GetLocation's last fix at once if there is one, then registers the
 * listener with the GPS and network providers; onDestroy detaches it again. Every fix, from either
 * path, goes through postLocation, which sends a JSON POST with the stored API token on the shared
 * Volley queue and only logs the answer. The service is started and stopped rather than bound.
 */
package com.pelverel.pelverel_business.mechanic;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the device's position to provider/location while a job is active: started when a request
 * is accepted or resumed, stopped when it is cancelled or its payment-done screen goes home. The
 * last known fix goes out at once, then every fix the GPS and network providers deliver.
 */
public class LocationUpdateService extends Service {

    static String TAG = "LocationUpdateService";
    LogStore logger;
    LocationManager mLocationManager;
    LocationListener mLocationListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a field so onDestroy can remove the same listener from the same manager.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes from both providers arrive here, so one move can be posted twice, once per
                // provider.
                postLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        Location location = new GetLocation(this).getMyLocation();
        if (location != null) {
            // A null last fix is skipped; the first post then waits for the first provider update.
            postLocation(location);
        }
        // A failure while registering is only printed: the service keeps running, having posted at
        // most the last known fix.
        try {
            // Without fine-location permission no updates are requested at all; the service still
            // runs.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Same pace as the request screen's updates: at most one fix every 15 s.
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    // A provider that is switched off is skipped; if both are off, nothing beyond
                    // the first fix is posted.
                    if (mLocationManager.isProviderEnabled(provider)) {
                        // A minimum distance of 0 means even a fix with no movement is delivered,
                        // so only the 15000 ms interval limits the rate.
                        mLocationManager.requestLocationUpdates(provider, 15 * 1000, 0, mLocationListener);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener from every provider it was registered with; without it, fixes
        // would keep being posted after the service stops.
        mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so callers control the service only with startService
        // and stopService.
        return null;
    }

    /**
     * Sends the coordinates as strings, as MobileMechanicLocationUpdateIntentService does.
     */
    private void postLocation(Location location) {
        logger.printLog(TAG, "e", "" + location);
        // The token is read again for each post, so each post uses the token stored at that
        // moment.
        final String headerToken = SharedPreferenceManager.getToken(this);
        JSONObject jsonParams = new JSONObject();
        try {
            // "" + double sends the number as text, for example 12.5 becomes "12.5", not a JSON
            // number.
            jsonParams.putOpt("lat", "" + location.getLatitude());
            jsonParams.putOpt("lon", "" + location.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON object is sent as the POST body; both the success and error listeners only log.
        JsonObjectRequest postLocation = new JsonObjectRequest(Request.Method.POST, Constants.BASE_URL + "provider/location", jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        logger.printLog(TAG, "e", response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.printLog(TAG, "e", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Built at send time from the token captured above.
                headers.put("PELVEREL-API-TOKEN", headerToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        Utils.retryPolicy(postLocation);
        // Queued on the one queue VolleyUtils returns for this context; nothing waits for the
        // answer.
        VolleyUtils.getInstance(this).addToRequestQueue(postLocation);
    }
}
