/*
 * Shows an incoming service request with a countdown and lets the mechanic accept it with their
 * location, cancel it on the server, or close it once time runs out. On view creation it binds the
 * views, builds a high-accuracy location request, connects a GoogleApiClient and fills the
 * customer, vehicle and service details from the "request" argument. Location fixes are written to
 * the static MainActivity.mLocation, which the accept button reads. The countdown length comes
 * from Utils.getStartTime using the request's creation time and ttl. Cancelling sends its own
 * DELETE call, and on success or error it clears the saved request state and returns to view 1.
 */
package com.pelverel.pelverel_business.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.BaseFragment;
import com.pelverel.pelverel_business.mechanic.LocationUpdateService;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.OwnHttpClientStack;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFragment extends BaseFragment implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    ProgressBar progressBar, progressBarUser;
    TextView time, time1, name, car, address, locationDistance,tv_Service;
    View rootView;
    ImageView ic_vehicle, iv_User, iv_Service;
    Button cancel, accept, reqClose;
    LinearLayout ll_reqButton;
    Bundle bundle;
    JSONObject jsonObject;
    /**
     * Countdown tick period in milliseconds, so the label updates once a second.
     */
    private final long interval = 1 * 1000;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    String TAG = "RequestFragment";
    /**
     * Countdown length in milliseconds; it keeps its one-second default if parsing fails before
     * the value from Utils.getStartTime is assigned.
     */
    private long startTime = 1 * 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_request, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the arguments are parsed, because parsing writes into the views setUI
        // looks up.
        setUI(rootView);
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Fixes may arrive as often as every 10 s and are normally requested every 15 s.
        mLocationRequest.setFastestInterval(10 * 1000);
        mLocationRequest.setInterval(15 * 1000);

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // connect() returns before the connection completes, so this check normally fails and
        // onConnected starts the updates instead.
        mGoogleApiClient.connect();
        if (mGoogleApiClient.isConnected())
            requestLocationUpdates();
        try {
            // getLastLocation can throw on a client that is not yet connected; the catch lets the
            // screen load and leaves the previous mLocation in place.
            MainActivity.mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bundle = getArguments();
        if (bundle != null) {
            String response = bundle.getString("request");
            try {
                jsonObject = new JSONObject(response);
                locationDistance.setText(jsonObject.optString("distance"));
                name.setText(jsonObject.optJSONObject("customer").optString("name").toUpperCase());
                address.setText(jsonObject.optJSONObject("location").optString("address"));
                // Builds the vehicle text as make, model, version in brackets, then the
                // registration on a new line. For example, make "A", model "B", version "C" and
                // registration "X1" give "A B (C)\nX1".
                String carDetail = "";
                carDetail += jsonObject.optJSONObject("vehicle").optJSONObject("make").optString("name");
                carDetail += " " + jsonObject.optJSONObject("vehicle").optJSONObject("model").optString("name");
                carDetail += " (" + jsonObject.optJSONObject("vehicle").optJSONObject("version").optString("name") + ")";
                carDetail += "\n" + jsonObject.optJSONObject("vehicle").optString("registration_number");
                car.setText(carDetail);
                tv_Service.setText(jsonObject.optJSONObject("service").optString("name"));
                String uri = jsonObject.optJSONObject("service").optString("icon_small_url");
                // Picasso rejects an empty path, so blank URLs skip loading.
                if (!uri.equals(""))
                    Picasso.with(getActivity()).load(uri).into(iv_Service);
                if (!jsonObject.optJSONObject("customer").optString("picture").equals(""))
                    Picasso.with(getActivity()).load(jsonObject.optJSONObject("customer").optString("picture")).into(iv_User);
                // Segment id 2 shows the bike icon; a missing segment or any other id shows the
                // car icon.
                if (jsonObject.optJSONObject("service").optJSONObject("segment") != null && jsonObject.optJSONObject("service").optJSONObject("segment").optInt("id") == 2) {
                    ic_vehicle.setImageResource(R.drawable.bike_icon_repair);
                } else {
                    ic_vehicle.setImageResource(R.drawable.icon_car_vehicle_list);
                }

                // Replaces the one-second default with a remaining time computed from the
                // request's creation time and ttl.
                startTime = Utils.getInstance(getActivity()).getStartTime(jsonObject.optLong("created_at_system"), jsonObject.optInt("ttl"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Started only when arguments exist. Its callbacks update the views directly.
            new CountDownTimer(startTime, interval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The leading zero keeps two digits below ten seconds. For example, 25400 ms
                    // left shows "00:25 Seconds" and 7300 ms shows "00:07 Seconds".
                    if (millisUntilFinished >= 10000) {
                        time.setText("00:" + millisUntilFinished / 1000 + " Seconds");
                    } else {
                        time.setText("00:0" + millisUntilFinished / 1000 + " Seconds");
                    }
                }

                @Override
                public void onFinish() {
                    // Reverses setUI's starting state: the accept and cancel row and the second
                    // time label are hidden, and the close button is shown.
                    time.setText("Time's up!");
                    time1.setVisibility(View.GONE);
                    ll_reqButton.setVisibility(View.GONE);
                    reqClose.setVisibility(View.VISIBLE);
                }
            }.start();
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRequest(getActivity(), jsonObject.optString("id"));
            }
        });

        reqClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).displayView(1);
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared othersList before the accept call is made.
                Constants.othersList.clear();
                // Accepting needs a known location. The latitude and longitude are sent as strings
                // under "lat" and "lon", and with no fix only a toast is shown.
                if (MainActivity.mLocation != null) {
                    JSONObject jsonLoc = new JSONObject();
                    try {
                        jsonLoc.putOpt("lat", "" + MainActivity.mLocation.getLatitude());
                        jsonLoc.putOpt("lon", "" + MainActivity.mLocation.getLongitude());
                        VolleyUtils.getInstance(getActivity()).acceptRequest(getActivity(), jsonLoc, jsonObject.optString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Unable to fetch your Location", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.getInstance(getActivity()).checkGpsState(getActivity());
        ((MainActivity) getActivity()).handleApplicationActionBar("Confirm Request", false);
    }

    public void acceptAction() {
    }

    /**
     * Removes this listener before disconnecting. The client is built in onViewCreated, so it
     * exists whenever the view was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
    }

    /**
     * Binds the views and applies the app typeface. The request starts with the accept and cancel
     * row visible and the close button hidden, which is the state the timer's onFinish reverses.
     */
    private void setUI(View view) {
        name = (TextView) view.findViewById(R.id.name);
        name.setTypeface(MyApplication.getTypeFace());
        iv_User = (ImageView) view.findViewById(R.id.iv_user);
        ic_vehicle = (ImageView) view.findViewById(R.id.icon_vehicle);
        address = (TextView) view.findViewById(R.id.address);
        address.setTypeface(MyApplication.getTypeFace());
        locationDistance = (TextView) view.findViewById(R.id.locationDistance);
        locationDistance.setTypeface(MyApplication.getTypeFace());
        car = (TextView) view.findViewById(R.id.car);
        car.setTypeface(MyApplication.getTypeFace());
        tv_Service= (TextView) view.findViewById(R.id.service);
        tv_Service.setTypeface(MyApplication.getTypeFace());
        iv_Service = (ImageView)view.findViewById(R.id.iv_service);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBarUser = (ProgressBar) view.findViewById(R.id.progressBarUser);
        time = (TextView) view.findViewById(R.id.time);
        time.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
        time1 = (TextView) view.findViewById(R.id.time1);
        time1.setTypeface(MyApplication.getTypeFace());
        cancel = (Button) view.findViewById(R.id.req_cancel);
        cancel.setTypeface(MyApplication.getTypeFace());
        reqClose = (Button) view.findViewById(R.id.req_close);
        reqClose.setTypeface(MyApplication.getTypeFace());
        accept = (Button) view.findViewById(R.id.req_accept);
        accept.setTypeface(MyApplication.getTypeFace());
        ll_reqButton = (LinearLayout) view.findViewById(R.id.req_llButtons);
        ll_reqButton.setVisibility(View.VISIBLE);
        reqClose.setVisibility(View.GONE);
    }

    /**
     * This is where location updates normally begin, since the connection completes after
     * onViewCreated has returned.
     */
    @Override
    public void onConnected(Bundle bundle) {
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Each fix overwrites the shared static location that the accept button sends.
     */
    @Override
    public void onLocationChanged(Location location) {
        MainActivity.mLocation = location;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * On API 23 and above, the fine location permission is checked at runtime first. Without it a
     * prompt is shown, and updates wait for onRequestPermissionsResult to call back here. In every
     * branch, updates are registered only on a connected client.
     */
    private void requestLocationUpdates() {

        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                checkPermission();
            } else {
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                }
            }
        } else {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }

    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 must match case 1 in onRequestPermissionsResult.
            // Asked by this fragment, so that the result comes back to it.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdates();
                } else {
                    // A denied or dismissed prompt finishes the whole host activity, so this
                    // screen never runs without location access.
                    getActivity().finish();
                }
                return;
            }
        }
    }

    /**
     * Builds a fresh RequestQueue with its own HTTP stack for this single call and sends a DELETE
     * to the accept-request URL with the id appended. The user agent is "packageName/versionCode",
     * falling back to "volley/0" when the package info can't be read.
     */
    void cancelRequest(final Activity mActivity, String id) {
        String url = Constants.URL_ACCEPT_REQUEST + id;
        String userAgent = "volley/0";
        try {
            String packageName = mActivity.getPackageName();
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Wraps an AndroidHttpClient that carries the user agent built above.
        HttpStack httpStack = new OwnHttpClientStack(AndroidHttpClient.newInstance(userAgent));
        RequestQueue requesQueue = Volley.newRequestQueue(mActivity, httpStack);
        JsonObjectRequest cancelReq = new JsonObjectRequest(Request.Method.DELETE, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            hideLoadingIndicator();
                            // Only a true "status" resets the state and leaves the screen. A false
                            // status just hides the loader and keeps the request on screen.
                            if (response.optBoolean("status")) {
                                SharedPreferenceManager.saveEventState(mActivity, "");
                                SharedPreferenceManager.saveReqId(mActivity, "", false);
                                SharedPreferenceManager.saveDisputeRaised(mActivity, false);
                                Intent intent = new Intent(mActivity, LocationUpdateService.class);
                                mActivity.stopService(intent);
                                ((MainActivity) mActivity).displayView(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error response does the same reset as a successful cancel, so the
                        // user leaves the request screen whether or not the server call worked.
                        hideLoadingIndicator();
                        SharedPreferenceManager.saveEventState(mActivity, "");
                        SharedPreferenceManager.saveReqId(mActivity, "", false);
                        SharedPreferenceManager.saveDisputeRaised(mActivity, false);
                        Intent intent = new Intent(mActivity, LocationUpdateService.class);
                        mActivity.stopService(intent);
                        ((MainActivity) mActivity).displayView(1);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Every cancel call sends the shared header token under this header name.
                headers.put("PELVEREL-API-TOKEN", Constants.headerToken);
                return headers;
            }
        };
        // Retry settings come from Utils before the request is queued.
        Utils.retryPolicy(cancelReq);
        requesQueue.add(cancelReq);
        // Shown after queueing; both the success and error listeners hide it again.
        showLoadingIndicator("Cancel Request..");
    }

}
